/*
 * Propagates discrepancy statuses through the in-memory composition graph and recomputes the
 * planned status that versions on a parent branch should carry. setParentDiscrepancies walks
 * upward from a changed object through its composition parents, copies a new local or planned
 * status onto parents that are still CLEAN, and collects the topmost objects it reaches.
 * recalculateDiscrepancies walks downward from given objects through their composition children.
 * Both walks use setPlannedDiscrepancyOnParentBranch, which needs the BranchManager to list open
 * versions, and report results to the registered listeners as DiscrepancyChangeEvents instead of
 * writing the parent-branch status themselves. StandardPlannedDiscrepancySetter is the listener
 * that applies those statuses.
 */
package com.veldetia.cose.model;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Versioning;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * In-memory propagation of discrepancy statuses along composition relationships
 * and towards the parent branch.
 */
@Deprecated
public class Discrepancies {

    /**
     * May be null at construction; it is checked only when a parent-branch status is first
     * computed, which then throws IllegalArgumentException.
     */
    private final BranchManager branchManager;

    /**
     * Insertion-ordered set: listeners are notified in registration order, and adding the same
     * listener twice has no effect.
     */
    private final Set<DiscrepancyChangeListener> listeners = new LinkedHashSet<DiscrepancyChangeListener>();

    public Discrepancies(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void addDiscrepancyChangeListener(DiscrepancyChangeListener listener) {
        listeners.add(listener);
    }

    public void removeDiscrepancyChangeListener(DiscrepancyChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Propagates a change of discrepancy status of the given object to its composition parents.
     * Clean composition parents take over the given status, and listeners are notified
     * with the version of each changed object on the parent branch.
     *
     * @param domainObject Child domain object whose discrepancy status has changed.
     * @param localDiscrepancyStatus New local discrepancy status for the child domain object
     *      if it changed, otherwise null.
     * @param plannedDiscrepancyStatus New planned discrepancy status for the child domain object
     *      if it changed, otherwise null.
     * @return Objects reached that have no composition parents.
     */
    public List<DomainObject> setParentDiscrepancies(DomainObject domainObject,
            DomainObjectDiscrepancyStatus localDiscrepancyStatus,
            DomainObjectDiscrepancyStatus plannedDiscrepancyStatus) {

        // Stays null for unversioned objects and for versions whose branch has no parent, so the
        // recursive walk below then skips every parent-branch recomputation.
        Branch parentBranch = null;

        if(Versioning.isVersioned(domainObject.getClass())) {
            VersionedDomainObject versionedObject = (VersionedDomainObject) domainObject;
            parentBranch = versionedObject.getBranch().getParentBranch();

            // One-element array used as an out-parameter: the helper clears it and writes a status
            // only when the parent-branch version's planned status would change.
            DomainObjectDiscrepancyStatus[] resultingPlannedDiscrepancyStatus = new DomainObjectDiscrepancyStatus[1];
            // The seed is the object's current local status read from the object itself, not the
            // localDiscrepancyStatus argument.
            VersionedDomainObject versionOnParentBranch =
                   setPlannedDiscrepancyOnParentBranch(versionedObject, parentBranch,
                        versionedObject.getLocalDiscrepancyStatus(),resultingPlannedDiscrepancyStatus);
            if(resultingPlannedDiscrepancyStatus[0] != null && !listeners.isEmpty()) {
                DiscrepancyChangeEvent event = new DiscrepancyChangeEvent(versionedObject, versionOnParentBranch,
                        resultingPlannedDiscrepancyStatus[0]);
                notifyDiscrepancyChange(event);
            }
        }

        List<DomainObject> startingObjects = new ArrayList<DomainObject>();
        // Shared across the whole walk, so an ancestor reachable along several composition paths
        // is updated and reported once.
        Set<DomainObject> antiRecursionSet = new HashSet<DomainObject>();
        try {
            // The object itself is passed as the loop detector: meeting it again as a parent means
            // there is a cycle through the start.
            setParentDiscrepancies(domainObject,
                    localDiscrepancyStatus, plannedDiscrepancyStatus,
                    parentBranch, startingObjects, antiRecursionSet, domainObject);
            return startingObjects;
        } catch(RecursiveLoopException ex) {
            // The repeated object in the message is the one whose composition parent turned out to
            // be the requesting object.
            throw new COSERuntimeException(MessageFormat.format("Cyclic composition relationships in model?  Object found twice following composition parent relationships:\n"
                    + "  Requesting object: {0}\n"
                    + "  Repeated object: {1}",
                            domainObject, ex.repeatedObject), ex);
        }
    }

    /**
     * Depth-first walk up the composition parents: for each parent it may overwrite a CLEAN
     * status, recompute and report the parent-branch status, then recurse into that parent. The
     * same status arguments are applied at every level, not the status each parent ends up with.
     * Parents are recursed into even when nothing changed or they are unversioned, so the walk
     * goes on up to objects without parents.
     */
    private void setParentDiscrepancies(DomainObject domainObject,
            DomainObjectDiscrepancyStatus localDiscrepancyStatus,
            DomainObjectDiscrepancyStatus plannedDiscrepancyStatus,
            Branch parentBranch,
            List<DomainObject> startingObjects, Set<DomainObject> antiRecursionSet, DomainObject loopDetector
    ) throws RecursiveLoopException {

        // skip objects already visited
        if(!antiRecursionSet.add(domainObject)) {
            // Cycles that do not pass through the starting object are cut here without an error;
            // only a return to the start throws.
            return;
        }

        DomainObjectDiscrepancyStatus[] resultingPlannedDiscrepancyStatus = new DomainObjectDiscrepancyStatus[1];

        // Propagate the status to each composition parent; objects without
        // composition parents are collected as starting objects.
        Set<? extends InventoryEntity> compositionParentEntities =
                domainObject.getEntity().getCompositionParents();
        if(compositionParentEntities == null || compositionParentEntities.isEmpty()) {
            // A null or empty parent set marks a top of the composition tree, and such objects are
            // what the public method returns.
            startingObjects.add(domainObject);
        } else {
            boolean discrepancyChange = false;
            for(InventoryEntity compositionParentEntity : compositionParentEntities) {
                DomainObject compositionParent = compositionParentEntity.getDomainObject();

                // Compared by identity with the object that began the walk; the exception names
                // the current object, whose parent that is.
                if(compositionParent == loopDetector) {
                    throw new RecursiveLoopException(domainObject);
                }

                // Update the versioned composition parent's discrepancy status...
                if(localDiscrepancyStatus != null || plannedDiscrepancyStatus != null) {
                    if(Versioning.isVersioned(compositionParent.getClass())) {

                        VersionedDomainObject versionedParent = (VersionedDomainObject) compositionParent;

                        // stop at a deleted composition parent
                        if(versionedParent.getEntity().isDeleted()) {
                            // Returning instead of continuing also skips this object's remaining
                            // parents and everything above the deleted parent.
                            return;
                        }

                        if(localDiscrepancyStatus != null) {
                            // Only a CLEAN status is overwritten, so a discrepancy already on the
                            // parent is not replaced by the child's status.
                            if(DomainObjectDiscrepancyStatus.CLEAN == versionedParent.getLocalDiscrepancyStatus()) {
                                versionedParent.setLocalDiscrepancyStatus(localDiscrepancyStatus);
                                discrepancyChange = true;
                            }
                        }
                        if(plannedDiscrepancyStatus != null) {
                            if(DomainObjectDiscrepancyStatus.CLEAN == versionedParent.getPlannedDiscrepancyStatus()) {
                                versionedParent.setPlannedDiscrepancyStatus(plannedDiscrepancyStatus);
                                discrepancyChange = true;
                            }
                        }

                        // if the version really changed, fire an event...
                        if(discrepancyChange) {
                            VersionedDomainObject versionOnParentBranch = null;
                            // Without a parent branch no version is recounted, and the event
                            // carries no parent-branch version.
                            if(parentBranch != null) {
                                // Update counters for the object in the parent branch
                                versionOnParentBranch =
                                    setPlannedDiscrepancyOnParentBranch(versionedParent,parentBranch,
                                            localDiscrepancyStatus != null ? localDiscrepancyStatus
                                                    : versionedParent.getLocalDiscrepancyStatus(),
                                            resultingPlannedDiscrepancyStatus);

                            }
                            if(!listeners.isEmpty()) {
                                DiscrepancyChangeEvent event = new DiscrepancyChangeEvent(versionedParent, versionOnParentBranch,
                                        resultingPlannedDiscrepancyStatus[0]);
                                notifyDiscrepancyChange(event);
                            }
                        }
                    }
                }
                setParentDiscrepancies(compositionParent,
                        localDiscrepancyStatus, plannedDiscrepancyStatus, parentBranch,
                        startingObjects, antiRecursionSet, loopDetector);
            }
        }
    }

    /**
     * Recalculates the planned discrepancy status on the parent branch for the starting
     * objects and all their composition descendants, notifying listeners for each versioned object.
     */
    public void recalculateDiscrepancies(Branch parentBranch, List<? extends DomainObject> startingObjects) {
        // One visited set for all starting objects, so a descendant shared by two of them is
        // recalculated and reported once, while each start gets its own loop detector.
        Set<DomainObject> antiRecursionSet = new HashSet<DomainObject>();

        for(DomainObject startingObject : startingObjects) {
            try {
                recalculateDiscrepancies(startingObject, parentBranch, antiRecursionSet, startingObject);
            } catch(RecursiveLoopException ex) {
                throw new COSERuntimeException(MessageFormat.format("Cyclic composition relationships in model?  Object found twice following composition child relationships:\n"
                        + "  Requesting object: {0}\n"
                        + "  Repeated object: {1}",
                                startingObject, ex.repeatedObject), ex);
            }
        }
    }

    /**
     * Recomputes and reports the parent-branch status of the object, then recurses depth-first
     * into each composition child.
     */
    private void recalculateDiscrepancies(DomainObject domainObject,
            Branch parentBranch, Set<DomainObject> antiRecursionSet, DomainObject loopDetector
    ) {

        if(!antiRecursionSet.add(domainObject)) {
            return;
        }

        if(Versioning.isVersioned(domainObject.getClass())) {

            VersionedDomainObject versionedObject = (VersionedDomainObject) domainObject;

            DomainObjectDiscrepancyStatus[] resultingPlannedDiscrepancyStatus = new DomainObjectDiscrepancyStatus[1];

            // Seeding with CLEAN builds the result only from the local statuses of open versions
            // on child branches of parentBranch.
            VersionedDomainObject versionOnParentBranch =
                  setPlannedDiscrepancyOnParentBranch(versionedObject, parentBranch,
                          DomainObjectDiscrepancyStatus.CLEAN, resultingPlannedDiscrepancyStatus);

            // Unlike the upward walk, an event is sent even when nothing changed; its planned
            // status is then null.
            if(!listeners.isEmpty()) {
                DiscrepancyChangeEvent event = new DiscrepancyChangeEvent(versionedObject, versionOnParentBranch,
                        resultingPlannedDiscrepancyStatus[0]);
                notifyDiscrepancyChange(event);
            }
        }

        Set<? extends InventoryEntity> compositionChildrenEntities =
                domainObject.getEntity().getCompositionChildren();
        for(InventoryEntity compositionChildEntity : compositionChildrenEntities) {
            DomainObject compositionChild = compositionChildEntity.getDomainObject();
            if(compositionChild == loopDetector) {
                throw new RecursiveLoopException(domainObject);
            }
            recalculateDiscrepancies(compositionChild, parentBranch, antiRecursionSet, loopDetector);
        }
    }

    /**
     * Finds the open version that stands for the object on parentBranch and builds the planned
     * status by folding, with add, the local status of every open version whose branch is a direct
     * child of parentBranch into the given seed. Returns that parent-branch version, or null if
     * none is open; the out-array receives the new status only when that version exists and its
     * stored planned status differs.
     */
    private VersionedDomainObject setPlannedDiscrepancyOnParentBranch(VersionedDomainObject domainObject,
            Branch parentBranch, DomainObjectDiscrepancyStatus localDiscrepancyStatus,
            DomainObjectDiscrepancyStatus[] resultingPlannedDiscrepancyStatus) {

        if(branchManager == null) {
            throw new IllegalArgumentException("Discrepancies: missing branchManager in constructor");
        }

        // Look among the open versions for the one on (or retrieved in) the parent branch...
        List<VersionedDomainObject> openVersions = branchManager.getOpenVersions(domainObject);
        // Cleared first so a value left by an earlier call that used the same array cannot pass
        // for a change.
        resultingPlannedDiscrepancyStatus[0] = null;

        DomainObjectDiscrepancyStatus plannedDiscrepancyStatus = localDiscrepancyStatus;
        VersionedDomainObject versionOnParentBranch = null;
        boolean foundEarlierVersionOnParentBranch = false;

        for(VersionedDomainObject version : openVersions) {

            // A version only retrieved in parentBranch is a fallback, taken until a version
            // actually on parentBranch is seen: for [v1 retrieved in P, v2 on P] v2 wins, for [v2
            // on P, v1 retrieved in P] v2 is kept, and with two retrieved-only versions the later
            // one wins.
            if(version.getRetrievedBranch() == parentBranch && !foundEarlierVersionOnParentBranch) {
                versionOnParentBranch = version;
            }

            if(version.getBranch() == parentBranch) {
                // This overrides any same-branch-retrieval from above...
                foundEarlierVersionOnParentBranch = true;
                versionOnParentBranch = version;
            }

            // For example, with seed S and open versions on child branches X and Y of
            // parentBranch, the result is S.add(local of X).add(local of Y).
            if(version.getBranch().getParentBranch() == parentBranch) {

                // Versions on child branches of the parent branch contribute
                // their local discrepancy status to the planned one.
                plannedDiscrepancyStatus = plannedDiscrepancyStatus.add(
                        version.getLocalDiscrepancyStatus());
            }
        }

        // Compare the old planned discrepancy status with the new status -
        // report the new status only if it really changed...
        if(versionOnParentBranch != null
                && plannedDiscrepancyStatus != versionOnParentBranch.getPlannedDiscrepancyStatus())
        {
            // The comparison is by identity with the stored planned status; nothing is written to
            // the version here, since listeners apply it.
            resultingPlannedDiscrepancyStatus[0] = plannedDiscrepancyStatus;
        }
        return versionOnParentBranch;
    }

    /**
     * Listeners run one after another on the caller's thread; an exception from one stops the
     * later ones and propagates out of the walk.
     */
    private void notifyDiscrepancyChange(DiscrepancyChangeEvent event) {
        for(DiscrepancyChangeListener listener : listeners) {
            listener.discrepancyChange(event);
        }
    }

    /**
     * Thrown when following composition relationships leads back to the starting object.
     */
    private static class RecursiveLoopException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * The object whose composition parent or child was the starting object, shown in the error
         * message.
         */
        private final DomainObject repeatedObject;

        private RecursiveLoopException(DomainObject repeatedObject) {
            this.repeatedObject = repeatedObject;
        }
    }

    /**
     * Writes the reported planned status onto the parent-branch version; it ignores events with no
     * parent-branch version or no changed status, such as unchanged recalculations.
     */
    public static class StandardPlannedDiscrepancySetter implements DiscrepancyChangeListener {
        @Override
        public void discrepancyChange(DiscrepancyChangeEvent event) {
            if(event.getDomainObjectOnParentBranch() != null && event.getPlannedDiscrepancyStatus() != null) {
                event.getDomainObjectOnParentBranch().setPlannedDiscrepancyStatus(event.getPlannedDiscrepancyStatus());
            }
        }
    }
}
