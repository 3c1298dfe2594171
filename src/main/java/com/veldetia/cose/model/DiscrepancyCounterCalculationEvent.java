/*
 * Holds the parameters and results of discrepancy counter calculations. Each constructor fills one
 * group of inputs (change maps with a composite parent and children, a parent and children only, a
 * subject and target object, or a single transition value) and leaves the others null, so a
 * handler must read the group that matches how the event was built. Handlers return child counts
 * through the two Integer result fields. The nested transition value records one status change of
 * a versioned object on a branch.
 */
package com.veldetia.cose.model;

import java.util.List;
import java.util.Map;

/**
 * Event object corresponding to a request to calculate discrepancy counters.
 */
public class DiscrepancyCounterCalculationEvent {
    
    /**
     * Keyed by string; only the values are used here, summed by the change-value getters.
     */
    private Map<String, ChangeValueInstance> branchContainsDiscrepantChanges = null;
    private Map<String, ChangeValueInstance> branchContainsStaleChanges = null;
    private DomainObject compositeParent = null;
    private List<DomainObject> compositeChildren = null;
    private DiscrepancyCounterTransitionValue transitionValue = null;
    private DomainObject subjectDomainObject = null;
    private DomainObject targetDomainObject = null;
    
    /**
     * Integer rather than int, so an unset result (null) can be told apart from a count of zero.
     */
    private Integer discrepantChildCountResult = null;
    private Integer staleChildCountResult = null;
    
    
    /**
     * The only constructor that sets the change maps; on events built any other way the two sum
     * getters throw NullPointerException.
     */
    public DiscrepancyCounterCalculationEvent(Map<String, ChangeValueInstance> branchContainsDiscrepantChanges,
            Map<String, ChangeValueInstance> branchContainsStaleChanges, DomainObject compositeParent, List<DomainObject> compositeChildren) {
        this.branchContainsDiscrepantChanges = branchContainsDiscrepantChanges;
        this.branchContainsStaleChanges = branchContainsStaleChanges;
        this.compositeParent = compositeParent;
        this.compositeChildren = compositeChildren;
    }
    
    public DiscrepancyCounterCalculationEvent(DomainObject compositeParent, List<DomainObject> compositeChildren) {
        this.compositeParent = compositeParent;
        this.compositeChildren = compositeChildren;
    }
    
    public DiscrepancyCounterCalculationEvent(DomainObject subjectDomainObject, DomainObject targetDomainObject) {
        this.subjectDomainObject = subjectDomainObject;
        this.targetDomainObject = targetDomainObject;
    }
    
    public DiscrepancyCounterCalculationEvent(DiscrepancyCounterTransitionValue transitionValue) {
        this.transitionValue = transitionValue;
    }
    
    public Map<String, ChangeValueInstance> getBranchContainsDiscrepantChanges() {
        return branchContainsDiscrepantChanges;
    }
    
    public Map<String, ChangeValueInstance> getBranchContainsStaleChanges() {
        return branchContainsStaleChanges;
    }
    
    /**
     * Sums getChangeValue over all map values, and an empty map gives 0; for example, values 2, 1
     * and 3 give 6.
     */
    public int getBranchContainsDiscrepantChangeValue() {
        int changeValue = 0;
        for (ChangeValueInstance cv : branchContainsDiscrepantChanges.values()) {
            changeValue += cv.getChangeValue();
        }
        return changeValue;
    }
    
    /**
     * The same summation over the stale-change map.
     */
    public int getBranchContainsStaleChangeValue() {
        int changeValue = 0;
        for (ChangeValueInstance cv : branchContainsStaleChanges.values()) {
            changeValue += cv.getChangeValue();
        }
        return changeValue;
    }
    
    public DomainObject getCompositeParent() {
        return compositeParent;
    }
    
    public List<DomainObject> getCompositeChildren() {
        return compositeChildren;
    }
    
    public DiscrepancyCounterTransitionValue getTransitionValue() {
        return transitionValue;
    }
    
    public DomainObject getSubjectDomainObject() {
        return subjectDomainObject;
    }
    
    public DomainObject getTargetDomainObject() {
        return targetDomainObject;
    }

    public Integer getDiscrepantChildCountResult() {
        return discrepantChildCountResult;
    }

    public void setDiscrepantChildCountResult(Integer discrepantChildCountResult) {
        this.discrepantChildCountResult = discrepantChildCountResult;
    }

    public Integer getStaleChildCountResult() {
        return staleChildCountResult;
    }

    public void setStaleChildCountResult(Integer staleChildCountResult) {
        this.staleChildCountResult = staleChildCountResult;
    }
    
    /**
     * Has no setters, so it only ever holds the values given to its constructor.
     */
    public static class DiscrepancyCounterTransitionValue {
        private DiscrepancyCounterCalculator.StatusType statusType;
        private VersionedDomainObject domainObject;
        private Long branchId;
        /**
         * Typed as Object; nothing here checks them against statusType.
         */
        private Object oldVal;
        private Object newVal;

        public DiscrepancyCounterTransitionValue(DiscrepancyCounterCalculator.StatusType statusType, VersionedDomainObject domainObject, Long branchId, Object oldVal, Object newVal) {
            this.statusType = statusType;
            this.domainObject = domainObject;
            this.branchId = branchId;
            this.oldVal = oldVal;
            this.newVal = newVal;
        }

        public DiscrepancyCounterCalculator.StatusType getStatusType() {
            return statusType;
        }

        public VersionedDomainObject getDomainObject() {
            return domainObject;
        }

        public Long getBranchId() {
            return branchId;
        }

        public Object getOldVal() {
            return oldVal;
        }

        public Object getNewVal() {
            return newVal;
        }
    }
}
