/*
 * Tracks, for each branch, how many composite children of a versioned parent are discrepant or
 * stale, in response to calculation events. onAddTransitionValues records one old/new status pair
 * per branch on a child's revision key. onCalculate turns those pairs into +1, -1 or 0 change
 * values, adjusted by the relations the parent is adding or removing, and sums them per branch in
 * the event's maps. onResetTransitionValues clears the recorded pairs. onInitializeCounterValues
 * and onRecalculateCounterValues instead count children from their current or scheduled statuses;
 * the first stores the counts and sets revision-key flags that make later onCalculate calls on
 * that parent return at once.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.model.ChangeValueInstance;
import com.veldetia.cose.model.DiscrepancyCounterCalculationEvent;
import com.veldetia.cose.model.DiscrepancyCounterCalculator;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.StaleStatus;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.SessionConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.event.EventSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Event callback class for evaluating and setting counter values for version objects.
 * <p>
 * This class handles event callbacks for discrepancy and stale status transitions in a {@link VersionedHibernateEntity}.
 * Initialisation and recalculation of the counter values is done in this class as well.
 */
public class HibernateDiscrepancyCounterCalculator implements DiscrepancyCounterCalculator {
    private final static Logger LOGGER = LoggerFactory.getLogger(HibernateDiscrepancyCounterCalculator.class);

    private final EventSource session;
    private final SessionConfiguration sessionConfiguration;
    /**
     * Used here only to reach the branch manager, which supplies open versions of deleted children
     * when they have no recorded stale transitions.
     */
    private final HibernateDomainManager domainManager;

    /**
     * Stores the three collaborators as given, with no checks.
     */
    public HibernateDiscrepancyCounterCalculator(final EventSource session, final SessionConfiguration sessionConfiguration, final HibernateDomainManager domainManager) {
        this.session = session;
        this.sessionConfiguration = sessionConfiguration;
        this.domainManager = domainManager;
    }

    /**
     * Results build up in the event's per-branch maps, so the totals keep growing if one event is
     * reused for several parents.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCalculate(final DiscrepancyCounterCalculationEvent event) {
        // calculate discrepancy change values from composite children for composite parent based on discrepancy status transitions
        calculateChangeValuesFromCompositionChildren(event);
    }

    /**
     * Records the single transition carried by event.getTransitionValue() on that domain object's
     * revision key; onCalculate reads these entries later.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onAddTransitionValues(final DiscrepancyCounterCalculationEvent event) {
        // add discrepancy status transitions values for a domain object
        addDomainObjectTransitionValue(event);
    }

    /**
     * Once cleared, a child's change-value iterators are empty, so onCalculate adds nothing for it
     * until new transitions are recorded.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onResetTransitionValues(final DiscrepancyCounterCalculationEvent event) {
        // reset discrepancy status transitions values
        resetTransitionValuesForCompositeChildren(event);
    }

    /**
     * Passing true writes the counts to the subject entity and sets both initialised flags.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onInitializeCounterValues(final DiscrepancyCounterCalculationEvent event) {
        // calculate counter values and store them on the entity
        initialiseCounterValues(event, true);
    }

    /**
     * Passing false leaves the entity alone and puts the counts on the event instead.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onRecalculateCounterValues(final DiscrepancyCounterCalculationEvent event) {
        // recalculate counter values and store them in the event
        initialiseCounterValues(event, false);
    }

    @SuppressWarnings("unchecked")
    private void calculateChangeValuesFromCompositionChildren(final DiscrepancyCounterCalculationEvent event) {
        // The composite parent's entity must be a VersionedHibernateEntity, or this cast throws
        // ClassCastException.
        VersionedHibernateEntity entity = (VersionedHibernateEntity) event.getCompositeParent().getEntity();
        LOGGER.debug("=== Starting Calculate Change Values for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());

        // initialiseCounterValues counts children straight from their statuses and sets these
        // flags. Adding transition-based change values on top of such counts would count the same
        // children twice.
        if (entity.getRevisionKey().getCounterInitialised() || entity.getRevisionKey().getCounterInitialisedOnForkBranch()) {
            LOGGER.debug("=== Return abruptly from Calculate Change Values for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());
            return;
        }

        for (DomainObject compositeChild : event.getCompositeChildren()) {
            VersionedHibernateEntity childEntity = (VersionedHibernateEntity) compositeChild.getEntity();
            LOGGER.debug("Iterating child Entity={}, RevisionKey={}", childEntity.getClass(), childEntity.getRevisionKey());
            
            int childDiscrepantChangeValue = 0;
            // check if any local discrepancy status transition values available
            Iterator<Long> iterLd = getDomainObjectChangeValueIterator(StatusType.LOCAL_DISCREPANCY_STATUS, (VersionedDomainObject) compositeChild);
            while (iterLd.hasNext()) {
                Long branchId = iterLd.next();
                // get local discrepancy status transitions value
                childDiscrepantChangeValue = getDomainObjectChangeValue(StatusType.LOCAL_DISCREPANCY_STATUS, branchId, (VersionedDomainObject) compositeChild);
                // no change value from the transition, derive it from the relations added to or removed from the parent
                if (childDiscrepantChangeValue == 0 && (!childEntity.getRevisionKey().isUndeleting() || (childEntity.getRevisionKey().isUndeleting() && childEntity.isDeleted()))) {
                    // The parent's metadata lists every composite child relation by name. A child
                    // found in several relations is counted once for each of them.
                    for (String childRelationName : entity.getEntityMetaData().getCompositeChildRelations()) {
                        Set<? extends InventoryEntity> childRelationToAdd = entity.getRelationToAdd(childRelationName);
                        Set<? extends InventoryEntity> childRelationToRemove = entity.getRelationToRemove(childRelationName);
                        // handle local discrepancy status from "clean" to others
                        if (childRelationToAdd != null && childRelationToAdd.contains(compositeChild.getEntity()) && !cleanNode(((VersionedDomainObject) compositeChild)) && !((VersionedDomainObject) compositeChild).isDeleted()) {
                            childDiscrepantChangeValue += 1;
                            // This continue moves on to the next relation name, so a child being
                            // added is not also checked against that relation's remove set.
                            continue;
                            // handle local discrepancy status from others to "clean"
                        } else if (childRelationToRemove != null && childRelationToRemove.contains(compositeChild.getEntity()) &&
                                !restoredAsOrphan(entity, childEntity)) {

                            // A child being removed lowers the count, unless the parent includes
                            // deleted objects and the child is being restored from deletion while
                            // not deleted.
                            childDiscrepantChangeValue -= 1;
                        }
                    }
                }
                // handle case when local discrepancy status had deleted value in transition and reverted to a "clean" state (this implies a "clean" isDeleted child)
                if (childEntity.getRevisionKey().isUndeleting()) {
                    // branchId came from this same map's key set, so an entry exists for it.
                    PropertyUpdateAction.Values values = childEntity.getRevisionKey().getLocalDiscrepancyStatusTransitionValues().get(branchId);

                    if (values.getOldValue().equals(DomainObjectDiscrepancyStatus.DELETED) && (values.getNewValue().equals(DomainObjectDiscrepancyStatus.CLEAN))) {
                        //parent has to be "clean" as well
                        if (cleanNode(entity.getDomainObject())) {
                            for (String childRelationName : entity.getEntityMetaData().getCompositeChildRelations()) {
                                Set<? extends InventoryEntity> childRelationToAdd = entity.getRelationToAdd(childRelationName);
                                if (childRelationToAdd != null && childRelationToAdd.contains(compositeChild.getEntity())) {
                                    childDiscrepantChangeValue += 1;
                                }
                            }
                        }
                        // handle case when local discrepancy status had deleted value in transition and reverted to a state other than "clean" (this implies a not "clean" isDeleted child)
                    } else if (values.getOldValue().equals(DomainObjectDiscrepancyStatus.DELETED) && !(values.getNewValue().equals(DomainObjectDiscrepancyStatus.CLEAN))) {
                        for (String childRelationName : entity.getEntityMetaData().getCompositeChildRelations()) {
                            Set<? extends InventoryEntity> childRelationToAdd = entity.getRelationToAdd(childRelationName);
                            if (childRelationToAdd != null && (!childRelationToAdd.contains(compositeChild.getEntity()))) {
                                childDiscrepantChangeValue += 1;
                            }
                        }
                    }
                }
                LOGGER.debug("Found discrepant Change Value {} for branch={}", childDiscrepantChangeValue, branchId);

                // check if change value already set in event for this load
                ChangeValueInstance discrepantChangeValue = event.getBranchContainsDiscrepantChanges().get(branchId.toString());
                if (discrepantChangeValue == null) {
                    List<VersionedDomainObject> childs = new ArrayList<VersionedDomainObject>();
                    childs.add((VersionedDomainObject) compositeChild);
                    discrepantChangeValue = new ChangeValueInstance(childDiscrepantChangeValue, childs);
                } else {
                    int changeVal = discrepantChangeValue.getChangeValue() + childDiscrepantChangeValue;
                    discrepantChangeValue.setChangeValue(changeVal);
                    discrepantChangeValue.getDomainObjects().add((VersionedDomainObject) compositeChild);
                }
                // The put is needed for a newly created instance. For an existing one it only
                // stores the same reference again.
                event.getBranchContainsDiscrepantChanges().put(branchId.toString(), discrepantChangeValue);
            }
            // check if any stale status transition values available
            int childStaleChangeValue = 0;
            // Stale values come from the recorded transitions alone, with no relation-based
            // adjustment. Example: NOT_STALE to STALE gives +1.
            Iterator<Long> iterStale = getDomainObjectChangeValueIterator(StatusType.STALE_STATUS, (VersionedDomainObject) compositeChild);
            while (iterStale.hasNext()) {
                Long branchId = iterStale.next();
                // get stale status transitions value
                childStaleChangeValue = getDomainObjectChangeValue(StatusType.STALE_STATUS, branchId, (VersionedDomainObject) compositeChild);
                LOGGER.debug("Found stale Change Value {} for branch={}", childStaleChangeValue, branchId);

                // check if change value already set in event for this load
                ChangeValueInstance staleChangeValue = event.getBranchContainsStaleChanges().get(branchId.toString());
                if (staleChangeValue == null) {
                    List<VersionedDomainObject> childs = new ArrayList<VersionedDomainObject>();
                    childs.add((VersionedDomainObject) compositeChild);
                    staleChangeValue = new ChangeValueInstance(childStaleChangeValue, childs);
                } else {
                    int changeVal = staleChangeValue.getChangeValue() + childStaleChangeValue;
                    staleChangeValue.setChangeValue(changeVal);
                    staleChangeValue.getDomainObjects().add((VersionedDomainObject) compositeChild);
                }
                event.getBranchContainsStaleChanges().put(branchId.toString(), staleChangeValue);
            }
        }

        LOGGER.debug("=== Finished Calculate Change Values for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());
    }


    @SuppressWarnings("unchecked")
    private void addDomainObjectTransitionValue(final DiscrepancyCounterCalculationEvent event) {
        DiscrepancyCounterCalculationEvent.DiscrepancyCounterTransitionValue transitionValue = event.getTransitionValue();
        StatusType statusType = transitionValue.getStatusType();
        VersionedDomainObject domainObject = transitionValue.getDomainObject();
        VersionedHibernateEntity entity = (VersionedHibernateEntity) domainObject.getEntity();
        Long branchId = transitionValue.getBranchId();
        Object oldVal = transitionValue.getOldVal();
        Object newVal = transitionValue.getNewVal();

        LOGGER.debug("=== Starting Add Domain Object Transition Values for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());
        VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);

        // The stored pair keeps the order given: old value first, then new value.
        PropertyUpdateAction.Values value = new PropertyUpdateAction.Values(oldVal, newVal);
        // A branch with no entry always gets one, even an unchanged pair such as CLEAN to CLEAN.
        // An existing entry is replaced only by a pair whose values differ, so no-op transitions
        // never overwrite a real one. oldVal must be non-null whenever an entry already exists.
        if (statusType == StatusType.LOCAL_DISCREPANCY_STATUS) {
            // check if transition value already exists and store it
            if (versionedHibernateEntity.getRevisionKey().getLocalDiscrepancyStatusTransitionValue(branchId) == null ||
                    (versionedHibernateEntity.getRevisionKey().getLocalDiscrepancyStatusTransitionValue(branchId) != null && !oldVal.equals(newVal))) {
                versionedHibernateEntity.getRevisionKey().addLocalDiscrepancyStatusTransitionValue(branchId, value);
                LOGGER.debug("Added discrepant Transition Values {}", value.toString());

            }
        } else if (statusType == StatusType.STALE_STATUS) {
            // Same store rule as for local discrepancy, applied to the stale transition map.
            if (versionedHibernateEntity.getRevisionKey().getStaleStatusTransitionValue(branchId) == null ||
                    (versionedHibernateEntity.getRevisionKey().getStaleStatusTransitionValue(branchId) != null && !oldVal.equals(newVal))) {
                versionedHibernateEntity.getRevisionKey().addStaleStatusTransitionValue(branchId, value);
                LOGGER.debug("Added stale Transition Values {}", value.toString());
            }
        }

        LOGGER.debug("=== Finished Add Domain Object Transition Values for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());
    }

    @SuppressWarnings("unchecked")
    private void resetTransitionValuesForCompositeChildren(final DiscrepancyCounterCalculationEvent event) {
        // Each child loses both its local-discrepancy and its stale transition entries, for every
        // branch.
        for (DomainObject compositeChild : event.getCompositeChildren()) {
            VersionedHibernateEntity entity = (VersionedHibernateEntity) compositeChild.getEntity();
            LOGGER.debug("=== Starting Reset Domain Object Transition Values for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());
            resetDomainObjectTransitionValues(StatusType.LOCAL_DISCREPANCY_STATUS, (VersionedDomainObject) compositeChild);
            resetDomainObjectTransitionValues(StatusType.STALE_STATUS, (VersionedDomainObject) compositeChild);
            LOGGER.debug("=== Finished Reset Domain Object Transition Values for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());
        }
    }

    //initialises and also recalculates counters.
    //(we do not check any previous counter values!)
    @SuppressWarnings("unchecked")
    private void initialiseCounterValues(final DiscrepancyCounterCalculationEvent event, boolean saveToEntity) {
        InventoryEntity subjectEntity = event.getSubjectDomainObject().getEntity();
        InventoryEntity targetEntity = event.getTargetDomainObject().getEntity();
        // discrepant child count at index 0, stale child count at index 1
        int[] discrepantAndStaleChildCount = new int[]{0, 0};
        VersionedHibernateEntity subjetHibernateEntity = (VersionedHibernateEntity) subjectEntity;
        VersionedHibernateEntity targetHibernateEntity = (VersionedHibernateEntity) targetEntity;
        VersionedHibernateEntity entity = subjetHibernateEntity; //rename only for logging

        LOGGER.debug("=== Starting Initiase Counter Values for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());
        // The subject's children are counted by status. The target's child count, compared with
        // the subject's, gives the number of planned deletions.
        Set<? extends DomainObject> subjectCompositeChildren = subjetHibernateEntity.getDomainObject().getCompositionChildren();
        Set<? extends DomainObject> targetCompositeChildren = targetHibernateEntity.getDomainObject().getCompositionChildren();

        List<String> subjectChildrenIds = new ArrayList<String>();
        LOGGER.debug("Look for discrepant and stale children...");
        int newChild = 0;
        for (DomainObject compositeChild : subjectCompositeChildren) {
            VersionedDomainObject versionedCompositionChild = (VersionedDomainObject) compositeChild;
            VersionedHibernateEntity childEntity = (VersionedHibernateEntity) compositeChild.getEntity();
            LOGGER.debug("Iterating child Entity={}, RevisionKey={}", childEntity.getClass(), childEntity.getRevisionKey());

            DomainObjectDiscrepancyStatus childLocalDiscrepancyStatus = null;

            // A pending scheduled update of localDiscrepancyStatus takes precedence over the
            // child's current value, so a status change that has not yet been written is still
            // counted.
            PropertyUpdateAction.Values scheduledLocalDiscrepancyStatusValue = ((VersionedHibernateEntity) versionedCompositionChild.getEntity()).getRevisionKey().hasScheduledUpdate("localDiscrepancyStatus");
            if (scheduledLocalDiscrepancyStatusValue != null) {
                childLocalDiscrepancyStatus = (DomainObjectDiscrepancyStatus) scheduledLocalDiscrepancyStatusValue.getNewValue();
            } else {
                childLocalDiscrepancyStatus = versionedCompositionChild.getLocalDiscrepancyStatus();
            }
            // Any status other than CLEAN or DELETED counts as discrepant. A NEW child therefore
            // raises both the discrepant count and newChild.
            if ((!childLocalDiscrepancyStatus.equals(DomainObjectDiscrepancyStatus.CLEAN)) && (!childLocalDiscrepancyStatus.equals(DomainObjectDiscrepancyStatus.DELETED))) {
                LOGGER.debug("child is discrepant {}, incrementing Counter Value", childLocalDiscrepancyStatus);
                discrepantAndStaleChildCount[0] += 1;
            }
            if (childLocalDiscrepancyStatus.equals(DomainObjectDiscrepancyStatus.NEW)) {
                newChild++;
            }

            StaleStatus childStaleStatus = null;

            // Same precedence rule for the stale property: a scheduled new value wins over the
            // current stale status.
            PropertyUpdateAction.Values scheduledStaleStatusValue = ((VersionedHibernateEntity) versionedCompositionChild.getEntity()).getRevisionKey().hasScheduledUpdate("stale");
            if (scheduledStaleStatusValue != null) {
                childStaleStatus = (StaleStatus) scheduledStaleStatusValue.getNewValue();
            } else {
                childStaleStatus = versionedCompositionChild.getStaleStatus();
            }
            // Any stale status other than NOT_STALE counts as one stale child.
            if (!childStaleStatus.equals(StaleStatus.NOT_STALE)) {
                LOGGER.debug("child is staled {}, incrementing Counter Value", childStaleStatus);
                discrepantAndStaleChildCount[1] += 1;
            }

            if (!childLocalDiscrepancyStatus.equals(DomainObjectDiscrepancyStatus.NEW)) {
                subjectChildrenIds.add(versionedCompositionChild.getObjectId());
            }
        }
        LOGGER.debug("Look for planned deleted children...");
        //planned deleted status
        int deletedChild = 0;
        // No deletions are counted when subject and target are the same NEW entity. If they are
        // the same entity planned DELETED, every non-deleted target child counts. Otherwise the
        // count is the surplus of target children over non-NEW subject children; for example,
        // target 5 and subject 4 with 1 NEW give 5 - (4 - 1) = 2.
        if (!(subjetHibernateEntity == targetHibernateEntity && subjetHibernateEntity.getLocalDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.NEW))) {
            if (subjetHibernateEntity == targetHibernateEntity && subjetHibernateEntity.getPlannedDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.DELETED)) {
                for (DomainObject targetCompositeChild : targetCompositeChildren) {
                    if (targetCompositeChild instanceof VersionedDomainObject && !((VersionedDomainObject) targetCompositeChild).isDeleted()) {
                        deletedChild++;
                    }
                }
            } else if (targetCompositeChildren.size() > subjectCompositeChildren.size() - newChild) {
                deletedChild = targetCompositeChildren.size() - (subjectCompositeChildren.size() - newChild);
            }
        }
        LOGGER.debug("Found {} planned deleted children, add {} into Counter Value", deletedChild, deletedChild);
        // Planned-deleted children are counted as discrepant.
        discrepantAndStaleChildCount[0] += deletedChild;


        LOGGER.debug("Look for stale status from deleted children...");
        //consider stale status from deleted children.
        Iterator<Long> iter;
        // Stale contributions from deleted children are only sought when at least one deletion was
        // counted. They come from target children whose object id is not among the subject's
        // non-NEW children.
        if (deletedChild > 0) {
            for (DomainObject compositeChild : targetCompositeChildren) {

                if (!subjectChildrenIds.contains(compositeChild.getObjectId())) {
                    // check if any stale status transition values available
                    iter = getDomainObjectChangeValueIterator(StatusType.STALE_STATUS, (VersionedDomainObject) compositeChild);
                    // When transitions exist, only those for the subject branch's object id add
                    // their change value, which can be -1, 0 or +1.
                    if (iter.hasNext()) {
                        while (iter.hasNext()) {
                            Long branchId = iter.next();
                            //only count stale status on the same branch
                            if (branchId.equals(subjetHibernateEntity.getBranch().getObjectId())) {
                                int staleVal = getDomainObjectChangeValue(StatusType.STALE_STATUS, branchId, (VersionedDomainObject) compositeChild);
                                LOGGER.debug("child is possibly staled, add Change Value {} into Counter Value", staleVal);
                                discrepantAndStaleChildCount[1] += staleVal;
                            }
                        }
                    } else {
                        // stale status transition values not available
                        // fetch the available versions for the specific branch
                        List<VersionedDomainObject> forkBranchVersions = domainManager.getBranchManager().getOpenVersions((VersionedDomainObject) compositeChild, true, ((VersionedDomainObject) compositeChild).getBranch());
                        for (VersionedDomainObject forkBranchVersion : forkBranchVersions) {
                            //only account for the version's staleness on the same branch
                            if ((forkBranchVersion.getBranch().getName().equals(subjetHibernateEntity.getBranch().getName()))) {
                                //check stale status
                                if (!forkBranchVersion.getStaleStatus().equals(StaleStatus.NOT_STALE)) {
                                    LOGGER.debug("child is staled {}, incrementing Counter Value", forkBranchVersion.getStaleStatus());
                                    discrepantAndStaleChildCount[1] += 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Both counters are replaced, not adjusted, since earlier counter values are never read.
        if (saveToEntity) {
            subjetHibernateEntity.setDiscrepantChildCount(discrepantAndStaleChildCount[0]);
            subjetHibernateEntity.setStaleChildCount(discrepantAndStaleChildCount[1]);

            // Once set, these flags make calculateChangeValuesFromCompositionChildren return early
            // for this parent revision, so incremental values are not added to the direct counts.
            subjetHibernateEntity.getRevisionKey().setCounterInitialised(true);
            targetHibernateEntity.getRevisionKey().setCounterInitialisedOnForkBranch(true);
        } else {
            // Recalculation reports through the event only; the entity and its initialised flags
            // stay unchanged.
            event.setDiscrepantChildCountResult(discrepantAndStaleChildCount[0]);
            event.setStaleChildCountResult(discrepantAndStaleChildCount[1]);
        }
        LOGGER.debug("Final discrepant Counter Value = {}, stale Counter Value = {}", discrepantAndStaleChildCount[0], discrepantAndStaleChildCount[1]);
        LOGGER.debug("=== Finished Initiase Counter Values for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());
    }

    /**
     * Returns an iterator over a copy of the key set for the chosen status type. It is empty when
     * the map is null or the type is neither local discrepancy nor stale.
     */
    private Iterator<Long> getDomainObjectChangeValueIterator(StatusType statusType, VersionedDomainObject domainObject) {
        VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
        RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();

        Map<java.lang.Long, PropertyUpdateAction.Values> values = null;
        if (statusType == StatusType.LOCAL_DISCREPANCY_STATUS) {
            values = revisionKey.getLocalDiscrepancyStatusTransitionValues();
        } else if (statusType == StatusType.STALE_STATUS) {
            values = revisionKey.getStaleStatusTransitionValues();
        }
        if (values != null) {
            return new ArrayList<Long>(values.keySet()).iterator();
        } else {
            return new ArrayList<Long>().iterator();
        }
    }


    /**
     * Calculates change and returns value for a version for a given status type and a given branch. (In case of going up in hierarchy tree,
     * and having multiple versions of an object - eg. myobject in mb,b1,and b2 we need to know from what branch we check the change value. we do that by branchId)
     *
     * @param statusType the status type to take into consideration.
     * @param branchId   the branch to calculate the value for.
     * @param domainObject      the version to check.
     * @return the change value  for a version for a given status type and a given branch.
     */
    private int getDomainObjectChangeValue(StatusType statusType, Long branchId, VersionedDomainObject domainObject) {
        // Returns 0 when there is no map, no entry for the branch, or an unchanged pair. A change
        // to CLEAN or to NOT_STALE gives -1. A change away from CLEAN or NOT_STALE gives +1.
        // Changes between two non-clean states give 0; for example CLEAN to NEW gives 1, NEW to
        // CLEAN gives -1, and NEW to DELETED gives 0.
        int val = 0;
        VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
        RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();

        Map<java.lang.Long, PropertyUpdateAction.Values> values = null;
        if (statusType == StatusType.LOCAL_DISCREPANCY_STATUS) {
            values = revisionKey.getLocalDiscrepancyStatusTransitionValues();
        }
        if (statusType == StatusType.STALE_STATUS) {
            values = revisionKey.getStaleStatusTransitionValues();
        }

        if (values != null) {
            PropertyUpdateAction.Values value = values.get(branchId);
            if (value != null) {
                if (statusType == StatusType.LOCAL_DISCREPANCY_STATUS) {
                    DomainObjectDiscrepancyStatus origStatus = (DomainObjectDiscrepancyStatus) value.getOldValue();
                    DomainObjectDiscrepancyStatus newStatus = (DomainObjectDiscrepancyStatus) value.getNewValue();
                    // The new status is tested before the old one, so a pair whose new value is
                    // CLEAN always yields -1.
                    if (!origStatus.equals(newStatus)) {
                        //means now clean - went from discrepant
                        if (newStatus.equals(DomainObjectDiscrepancyStatus.CLEAN)) {
                            return -1;
                            //means now discrepant - went from clean
                        } else if (origStatus.equals(DomainObjectDiscrepancyStatus.CLEAN)) {
                            return 1;
                        }
                    }
                } else if (statusType == StatusType.STALE_STATUS) {
                    StaleStatus origStatus = (StaleStatus) value.getOldValue();
                    StaleStatus newStatus = (StaleStatus) value.getNewValue();
                    if (!origStatus.equals(newStatus)) {
                        //means now not stale - went from stale
                        if (newStatus.equals(StaleStatus.NOT_STALE)) {
                            return -1;
                            //means now stale - went from NOT_STALE
                        } else if (origStatus.equals(StaleStatus.NOT_STALE)) {
                            return 1;
                        }
                    }
                }
            }
        }
        return val;
    }

    /**
     * The maps are cleared in place, so anything else holding the same map objects sees them empty
     * too.
     */
    private void resetDomainObjectTransitionValues(StatusType statusType, VersionedDomainObject domainObject) {
        VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
        if (statusType == StatusType.LOCAL_DISCREPANCY_STATUS) {
            if (versionedHibernateEntity.getRevisionKey().getLocalDiscrepancyStatusTransitionValues() != null) {
                // clear any removed children change values
                versionedHibernateEntity.getRevisionKey().getLocalDiscrepancyStatusTransitionValues().clear();
            }
        } else if (statusType == StatusType.STALE_STATUS) {
            if (versionedHibernateEntity.getRevisionKey().getStaleStatusTransitionValues() != null) {
                versionedHibernateEntity.getRevisionKey().getStaleStatusTransitionValues().clear();
            }
        }
    }


    /**
     * A node on the main branch is never treated as clean here, whatever its status is.
     */
    private boolean cleanNode(final VersionedDomainObject domainObject) {
        return !domainObject.getBranch().isMainBranch() &&
                domainObject.getLocalDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.CLEAN);
    }


    private boolean restoredAsOrphan(final VersionedHibernateEntity parent, final VersionedHibernateEntity child) {
        return (parent.getRevisionKey().includeDeleted() && child.isUndeleting() && !child.isDeleted());
    }
}
