/*
 * Keeps the local and planned discrepancy statuses and the stale statuses of versioned domain
 * objects consistent across branches, and in counter mode also their discrepant and stale child
 * counts, pushing each change up the composition-parent tree. calculateDiscrepancies sets one
 * object's local status through calculateDiscrepancy and climbs parents through
 * calculateParentDiscrepancies and propagateLocalDiscrepancyChange. cleanDiscrepancies
 * re-evaluates all open versions through cleanAllVersions and climbs through
 * cleanParentDiscrepancies and propagatePlannedDiscrepancyChange. When delayed calculation is on,
 * both only record a CompositeVersions entry, and
 * calculateDiscrepanciesForCompositeParentsOfDelayedVersions handles the parents later.
 * recalculateDiscrepancies walks down composition children instead.
 */
package com.veldetia.cose.model;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.security.COSESecurityManager;
import com.veldetia.cose.session.SessionConfiguration;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.Versioning;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state except the shared delayed map, so one instance serves a persistence unit
 * whose branch and revision are fixed at construction. The entry methods are reentrant only to the
 * extent that the persister and calculators reached through workerProvider are.
 */
public class DiscrepancyManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscrepancyManager.class);

    private final BranchManager branchManager;
    private final DiscrepancyWorkerProvider workerProvider;
    private final Branch persistenceBranch;
    private final Revision persistenceRevision;
    private final SessionConfiguration sessionConfiguration;
    /**
     * Shared with whoever built this manager: when it is non-null and the session enables delayed
     * calculation, calculateDiscrepancies and cleanDiscrepancies put an entry here keyed by object
     * id instead of walking parents. The caller later passes these entries to
     * calculateDiscrepanciesForCompositeParentsOfDelayedVersions.
     */
    private Map<String, CompositeVersions> delayedVersionsForDiscrepanciesCalculation = null;
    /**
     * ORed with the session flag in the constructor; while it is false, counter mode depends on
     * the session setting alone.
     */
    private boolean isCounterUpdateRequiredIfConfigOff = false;
    /**
     * Fixed once in the constructor and read throughout as the switch for counter mode, in which
     * +1/-1 change values for discrepant and stale child counts are computed, carried up the tree
     * and added to persisted counts.
     */
    private boolean isCounterUpdateRequired;
    /**
     * Used to make an object readable before its composition parents are read during the delayed
     * parent search.
     */
    private COSESecurityManager securityManager = new COSESecurityManager();
    
    /**
     * Create a discrepancy Manager that immediately calculates discrepancies.
     * 
     * @param branchManager
     *            Branch manager for the current Persistance unit.
     */

    public DiscrepancyManager(BranchManager branchManager, DiscrepancyWorkerProvider workerProvider, SessionConfiguration sessionConfiguration, Revision persistenceRevision) {
        // Passing a null delayed map means the delayed branches in calculateDiscrepancies and
        // cleanDiscrepancies are never taken for this instance, whatever the session configuration
        // says, so parents are always processed at once.
        this(branchManager, workerProvider, sessionConfiguration, persistenceRevision, null);
    }

    /**
     * Create a discrepancy Manager that can delay calculating discrepancies until later
     * {@link #calculateDiscrepanciesForCompositeParentsOfDelayedVersions(Map, Set)}.
     * 
     * @param branchManager
     *            Branch manager for the current Persistance unit.
     */
    public DiscrepancyManager(BranchManager branchManager, DiscrepancyWorkerProvider workerProvider, SessionConfiguration sessionConfiguration, Revision persistenceRevision,
            Map<String, CompositeVersions> delayedVersionsForDiscrepanciesCalculation) {
        // Only branchManager is checked; persistenceRevision and sessionConfiguration are
        // dereferenced a few lines below, so they must be non-null too or construction fails with
        // a NullPointerException.
        if (branchManager == null) {
            throw new IllegalArgumentException("Discrepancies: missing branchManager in constructor");
        }
        this.branchManager = branchManager;
        this.workerProvider = workerProvider;
        this.sessionConfiguration = sessionConfiguration;
        this.persistenceRevision = persistenceRevision;
        // The persistence branch is taken from the revision, so the branch used for every
        // main-branch test and sibling exclusion in this class always matches the revision passed
        // in.
        this.persistenceBranch = persistenceRevision.getBranch();
        this.delayedVersionsForDiscrepanciesCalculation = delayedVersionsForDiscrepanciesCalculation;
        // Counter mode is decided once here; a later change to the session flag has no effect on
        // an existing manager.
        this.isCounterUpdateRequired = sessionConfiguration.isUseDiscrepantNStaleChildColumnEnabled()
                || this.isCounterUpdateRequiredIfConfigOff;
    }

    /**
     * Calculates the discrepancies of the composite parents of the versions whose calculation was delayed.
     * 
     * @param delayedVersions
     *            the delayed versions, keyed by object id
     * @param startingObjects
     *            collects the objects to start recalculation from (not used on the main branch)
     */
    public void calculateDiscrepanciesForCompositeParentsOfDelayedVersions(Map<String, CompositeVersions> delayedVersions, Set<DomainObject> startingObjects) {

        // Read before the empty check so one configuration value governs the whole batch,
        // including every recursive parent search below.
        boolean isOneLevelPropagationDiscrepancy = sessionConfiguration.isOneLevelPropagationDiscrepancy();
        // With no delayed entries there are no parents to find and nothing to reset, so returning
        // early skips both passes.
        if (delayedVersions.isEmpty()) {
            return;
        }

        // A LinkedHashMap keeps parents in the order they were last reached; the parent search
        // removes and re-inserts an existing parent so that it moves to the end, and the loops
        // below process parents in that order.
        Map<String, CompositeVersions> parentCompositionVersions = new LinkedHashMap<String, CompositeVersions>();

        // Groups the first composite child of each delayed entry by its concrete class, so the
        // parent search can look up candidate parents by relation type without scanning every
        // delayed entry. Each entry must have at least one composite child, or get(0) fails.
        Map<Class<?>, List<DomainObject>> delayedVersionsGroupByClass = new LinkedHashMap<Class<?>, List<DomainObject>>();
        for (CompositeVersions delayedVersion : delayedVersions.values()) {
            Class<?> delayVersionClass = delayedVersion.getCompositeChilds().get(0).getClass();
            List<DomainObject> delayedVersionsForThisClass = delayedVersionsGroupByClass.get(delayVersionClass);
            if (delayedVersionsForThisClass == null) {
                delayedVersionsForThisClass = new ArrayList<DomainObject>();
            }
            delayedVersionsForThisClass.add(delayedVersion.getCompositeChilds().get(0));
            // The list is put back on every pass; for a class already present this re-stores the
            // same list, which is harmless because the map keeps the first insertion position.
            delayedVersionsGroupByClass.put(delayVersionClass, delayedVersionsForThisClass);
        }

        // Starts a fresh loop detector for each delayed child. Starting objects are collected only
        // off the main branch, because on the main branch the parents are cleaned directly below
        // rather than recalculated.
        for (CompositeVersions delayedVersion : delayedVersions.values()) {
            findCompositeParentForDelayedVersions(delayedVersion.getCompositeChilds().get(0), delayedVersions, delayedVersionsGroupByClass, parentCompositionVersions,
                    persistenceBranch.isMainBranch() ? null : startingObjects, isOneLevelPropagationDiscrepancy, false, new HashSet<DomainObject>());
        }

        // Off the main branch each parent's discrepancy is computed against the persistence
        // branch's parent branch.
        Branch parentBranch = persistenceBranch.getParentBranch();
        // loop on all parent versions to determine discrepancy and update parent objects
        for (CompositeVersions parentCompositeVersions : parentCompositionVersions.values()) {

            // variable that holds if child version are contain discrepant or stale changes for this entity
            int childDiscrepantChangeValue = 0;
            // These stay 0 on the main branch and also when counter mode is off, so a parent's
            // child counts then change only through calculator initialisation, not through
            // propagated values.
            int childStaleChangeValue = 0;

            // The same two maps are passed to the counter event and, on the main branch, to
            // cleanAllVersions, so whatever the counter calculator records in them becomes the
            // per-branch change values that cleanAllVersions applies to child counts.
            Map<String, ChangeValueInstance> branchContainsDiscrepantChanges = new HashMap<String, ChangeValueInstance>();

            Map<String, ChangeValueInstance> branchContainsStaleChanges = new HashMap<String, ChangeValueInstance>();

            DiscrepancyCounterCalculationEvent event = new DiscrepancyCounterCalculationEvent(branchContainsDiscrepantChanges, branchContainsStaleChanges,
                    parentCompositeVersions.getCompositeParent(), parentCompositeVersions.getCompositeChilds());

            // The counter calculator runs only in counter mode; off the main branch its summed
            // change values become the child change values handed to calculateDiscrepancy for this
            // parent.
            if (isCounterUpdateRequired) {
                workerProvider.getDiscrepancyCounterCalculator().onCalculate(event);
                if (!persistenceBranch.isMainBranch()) {
                    childDiscrepantChangeValue = event.getBranchContainsDiscrepantChangeValue();
                    childStaleChangeValue = event.getBranchContainsStaleChangeValue();
                }
            }

            if (persistenceBranch.isMainBranch()) {
                LOGGER.debug("cleanAllVersions for delayed version: " + parentCompositeVersions.getCompositeParent().getClass() + ", id: "
                        + parentCompositeVersions.getCompositeParent().getObjectId());
                // Cleans every open version of the parent in propagating mode with childLevel 0,
                // so no earlier-level child is looked up for escalation checks. The cast requires
                // the stale-versions map to be a HashMap, which holds for entries built by
                // cleanDiscrepancies.
                cleanAllVersions((VersionedDomainObject) parentCompositeVersions.getCompositeParent(), true, (HashMap<Branch, StaleVersions>) parentCompositeVersions.getStaleVersions(), false,
                        branchContainsDiscrepantChanges, branchContainsStaleChanges, 0 /* initialize childLevel */);
            } else {// not for main branch
                // the parent is forced to CLEAN, or to CONTAINS_DISCREPANCIES if any of its delayed children is
                // not clean
                DomainObjectDiscrepancyStatus localDiscrepancyStatus = parentCompositeVersions.getCompositeChildStatus(false);
                // Inside calculateDiscrepancy only whether the forced status is non-null matters:
                // the calculator is skipped, an original CONTAINS_DISCREPANCIES becomes CLEAN and
                // any other original status is kept, and the contains-children check may then
                // raise CLEAN to CONTAINS_DISCREPANCIES again.
                DomainObjectDiscrepancyStatus forceStatus = DomainObjectDiscrepancyStatus.CLEAN;
                if (localDiscrepancyStatus != DomainObjectDiscrepancyStatus.CLEAN) {
                    forceStatus = DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES;
                }
                LOGGER.debug("calculateDiscrepancy for delayed version: " + parentCompositeVersions.getCompositeParent().getClass() + ", id: "
                        + parentCompositeVersions.getCompositeParent().getObjectId() + ", forceStatus: " + forceStatus);
                calculateDiscrepancy((VersionedDomainObject) parentCompositeVersions.getCompositeParent(), parentBranch, forceStatus,
                        new CounterInteger(childDiscrepantChangeValue),
                        new CounterInteger(childStaleChangeValue));
            }
        }
        // Transition values are reset only after every parent has been calculated, in a separate
        // pass, so no parent's reset can affect a later parent's calculation in the loop above.
        if (isCounterUpdateRequired) {
            for (CompositeVersions parentCompositeVersions : parentCompositionVersions.values()) {
                DiscrepancyCounterCalculationEvent event = new DiscrepancyCounterCalculationEvent(parentCompositeVersions.getCompositeParent(),
                        parentCompositeVersions.getCompositeChilds());
                workerProvider.getDiscrepancyCounterCalculator().onResetTransitionValues(event);
            }
        }
    }

    private void findCompositeParentForDelayedVersions(DomainObject domainObject, Map<String, CompositeVersions> loadedCompositeVersions,
            Map<Class<?>, List<DomainObject>> loadedCompositeVersionsGroupByClass, Map<String, CompositeVersions> parentCompositeParents, Set<DomainObject> startingObjects,
            boolean isOneLevelPropagationDiscrepancy, boolean propogratedFromDeletedEntity, Set<DomainObject> loopDetector) {

        boolean foundParent = false;
        // Forced readable first so that reading composition parents below is not blocked for this
        // object.
        securityManager.forceReadable(domainObject);

        // Copied into a new list because counter mode adds extra parents to it, and the object's
        // own parent collection must not be changed.
        List<DomainObject> compositionParents = new ArrayList<DomainObject>(domainObject.getCompositionParents());

        // Tracks whether this level found parents through the deleted-entity or removed-relation
        // paths; it is passed to the recursion and decides below whether a parent counts as found.
        boolean propogratedFromDeletedEntityInThisLoop = propogratedFromDeletedEntity;

        // Extra parents are only looked up in counter mode, because only then must deletions and
        // removed relations be counted in the parents' child counts.
        if (isCounterUpdateRequired) {
            // A deleted entity may no longer hold its parent links, so its parents are read from
            // the other branch through the persister, and the search switches to deleted-state
            // propagation.
            if (((VersionedDomainObject) domainObject).getEntity().isDeleted()) {
                Set<InventoryEntity> compositionParentEntities = workerProvider.getDiscrepancyPersister().getOtherBranchCompositionParents((VersionedDomainObject) domainObject);
                if (compositionParentEntities != null) {
                    for (InventoryEntity compositionParentEntity : compositionParentEntities) {
                        compositionParents.add(compositionParentEntity.getDomainObject());
                        propogratedFromDeletedEntityInThisLoop = true;
                    }
                }
            } else {
                // getCompositeParentRelations
                for (String compositionParentRelationName : domainObject.getEntity().getCompositeParentRelations()) {
                    // For a live entity, parents that are removing it in this batch are found
                    // among the delayed versions: a delayed object of a class compatible with the
                    // relation whose to-remove set, under the opposite relation name, contains
                    // this entity is added as a parent.
                    RelationMetaData relationMetaData = domainObject.getClassMetaData().getRelationMetaData().get(compositionParentRelationName);
                    for (Map.Entry<Class<?>, List<DomainObject>> entry : loadedCompositeVersionsGroupByClass.entrySet()) {
                        if (relationMetaData.getRelatedClass().isAssignableFrom(entry.getKey())) {
                            List<DomainObject> loadedCompositeVersionsForThisClass = entry.getValue();
                            if (loadedCompositeVersionsForThisClass != null) {
                                for (DomainObject loadedCompositeVersionForThisClass : loadedCompositeVersionsForThisClass) {
                                    Set<? extends InventoryEntity> childEntities = loadedCompositeVersionForThisClass.getEntity().getRelationToRemove(relationMetaData.getOtherRelationName());
                                    if (childEntities != null && childEntities.contains(domainObject.getEntity())) {
                                        compositionParents.add(loadedCompositeVersionForThisClass);
                                        // set flag - to separate propagating delete state from propagating
                                        // discrepancy
                                        propogratedFromDeletedEntityInThisLoop = true;
                                    }
                                }
                            }
                            // Only the first class group whose class is assignable to the
                            // relation's related class is searched, so the LinkedHashMap order of
                            // the groups decides which group that is.
                            break;
                        }
                    }

                }
            }
        }

        for (DomainObject compositionParent : compositionParents) {
            // The detector holds the objects on the current path; meeting one again stops the
            // remaining parents of this object, not just this one.
            if (!loopDetector.add(compositionParent)) {
                break;
            }
            // Transient parents are ignored, and they do not count as found, so an object whose
            // only parents are transient becomes a starting object.
            if (!workerProvider.isTransient(compositionParent)) {
                if (!propogratedFromDeletedEntityInThisLoop) {
                    // A live parent reached by the normal path counts as found; parents reached
                    // only through deletion count only when they are deleted themselves, as
                    // checked next.
                    foundParent = true;
                }
                if (((VersionedDomainObject) compositionParent).getEntity().isDeleted()) {
                    if (propogratedFromDeletedEntityInThisLoop) {
                        foundParent = true;
                    }
                    // Without counter mode a deleted parent ends the walk of this object's
                    // remaining parents; in counter mode it is still recorded, so its counts can
                    // absorb the deletion.
                    if (!isCounterUpdateRequired) {
                        // if the composite parent is deleted , then all next parent are ignored
                        break;
                    }
                }

                // The entry for the current object is taken from the delayed map for a root call,
                // or from the parent map for a recursive call, where the previous level stored it
                // before recursing; its stale data is copied to the parent below.
                CompositeVersions previousCompositeVersion = loadedCompositeVersions.get(domainObject.getObjectId());
                if (previousCompositeVersion == null) {
                    previousCompositeVersion = parentCompositeParents.get(domainObject.getObjectId());
                }

                CompositeVersions parentCompositeVersion = parentCompositeParents.get(compositionParent.getObjectId());

                if (parentCompositeVersion == null) {
                    parentCompositeVersion = new CompositeVersions(compositionParent, domainObject);
                } else {
                    // if parentCompositeVersions is not null, remove and add it in end of parentCompositeParents to keep
                    // the sequence of parent in the list to cleanDiscrepancy/recalculate in correct sequence.
                    parentCompositeParents.remove(compositionParent.getObjectId());
                }
                // Setting the parent again keeps the entry pointing at the newest parent object
                // even when the entry was reused from an earlier path.
                parentCompositeVersion.setCompositeChild(domainObject);
                parentCompositeVersion.setCompositeParent(compositionParent);
                // The parent inherits the child's stale change flag and stale versions map, so the
                // later cleanAllVersions call for this parent sees the stale versions found lower
                // in the tree.
                parentCompositeVersion.setStaleChange(previousCompositeVersion.getStaleChange());
                parentCompositeVersion.setStaleVersions(previousCompositeVersion.getStaleVersions());

                // Put after the removal above, so a parent reached again moves to the end of the
                // insertion order and is processed after the children that reached it.
                parentCompositeParents.put(compositionParent.getObjectId(), parentCompositeVersion);

                // In one-level mode the search stops at the first parents, which become starting
                // objects; the incoming flag, not this level's, decides whether deletion-driven
                // parents are excluded.
                if (isOneLevelPropagationDiscrepancy) {
                    if (startingObjects != null && !propogratedFromDeletedEntity) {
                        startingObjects.add(compositionParent);
                    }
                } else {
                    findCompositeParentForDelayedVersions(compositionParent, loadedCompositeVersions,
                            loadedCompositeVersionsGroupByClass, parentCompositeParents, startingObjects,
                            isOneLevelPropagationDiscrepancy, propogratedFromDeletedEntityInThisLoop, loopDetector);
                    // Removing the parent after the recursion makes the detector track only the
                    // current path, so a parent shared by two siblings is visited once per path,
                    // while a true cycle is still stopped.
                    loopDetector.remove(compositionParent);
                }
            }
        }
        // An object with no qualifying parent is the top of its chain, so recalculation is started
        // from it; deletion-driven calls never add starting objects here.
        if (startingObjects != null && !foundParent && !propogratedFromDeletedEntity) {
            // start recalculating discrepancies from the latest parent
            startingObjects.add(domainObject);
        }
    }

    /**
     * This method recalculates the discrepancies on all the provided objects and their composition children.
     * 
     * @param closingBranch
     * 
     * @param startingObjects
     *            the objects to recalculate discrepancies on
     */
    public void recalculateDiscrepancies(Branch closingBranch, List<? extends DomainObject> startingObjects) {
        // Each starting object serves as its own loop detector, so a composition-child chain that
        // leads back to it is reported as a COSERuntimeException naming both the starting object
        // and the object at which the loop closed.
        for (DomainObject startingObject : startingObjects) {
            try {
                recalculateDiscrepancies(startingObject, closingBranch, startingObject);
            } catch (RecursiveLoopException ex) {
                throw new COSERuntimeException(MessageFormat.format(
                        "Cyclic composition relationships in model?  Object found twice following composition child relationships:\n"
                                + "  Requesting object: {0}\n  Repeated object: {1}", startingObject, ex.repeatedObject),
                        ex);
            }
        }
    }

    /**
     * This method recalculates the discrepancies on the provided object and its children.
     * 
     */
    private void recalculateDiscrepancies(DomainObject domainObject, Branch closingBranch, DomainObject loopDetector) {
        // Only versioned objects have a planned status to refresh; unversioned ones are still
        // descended through, so their versioned children are reached.
        if (Versioning.isVersioned(domainObject.getClass())) {
            VersionedDomainObject versionedObject = (VersionedDomainObject) domainObject;
            recalculate(versionedObject, closingBranch);
        }

        // Back references are reconciled before reading the children, so the child set read next
        // reflects both ends of each composite child relation.
        for (String childRelation : domainObject.getEntity().getCompositeChildRelations()) {
            domainObject.getEntity().reconcileBackReference(childRelation);
        }

        Set<? extends InventoryEntity> compositionChildrenEntities = domainObject.getEntity().getCompositionChildren();

        for (InventoryEntity compositionChildEntity : compositionChildrenEntities) {
            DomainObject compositionChild = compositionChildEntity.getDomainObject();
            // Only a return to the starting object is detected here; the exception carries the
            // object whose child closed the loop.
            if (compositionChild == loopDetector) {
                throw new RecursiveLoopException(domainObject);
            }
            // Children whose entity object id is 0 are not descended into.
            if (compositionChildEntity.getObjectId() != 0) {
                recalculateDiscrepancies(compositionChild, closingBranch, loopDetector);
            }
        }
    }

    /**
     * Recalculates the planned discrepancy status of the object's version on the parent branch of the closing branch,
     * from the local statuses of the other open versions, excluding the closing branch and this object.
     * 
     * @param domainObject
     * @param closingBranch
     */
    private void recalculate(VersionedDomainObject domainObject, Branch closingBranch) {
        // The persistence branch plays no part here; the calculation is done relative to the
        // closing branch and its parent.
        List<VersionedDomainObject> openVersions = branchManager.getOpenVersions(domainObject, true, null, true);

        DomainObjectDiscrepancyStatus plannedDiscrepancyStatusWithoutThisObject = null;

        Branch parentBranch = closingBranch.getParentBranch();
        VersionedDomainObject versionOnParentBranch = null;
        boolean foundEarlierVersionOnParentBranch = false;

        List<LocalStatusHolder> localStatuses = new ArrayList<LocalStatusHolder>();

        for (VersionedDomainObject version : openVersions) {
            // Picks the version that represents the parent branch: any version whose own branch is
            // the parent wins, the last one in list order; otherwise the last version retrieved
            // through the parent branch is used. For [R1 retrieved, P1 own, R2 retrieved] the
            // choice is P1.
            if (version.getRetrievedBranch() == parentBranch && !foundEarlierVersionOnParentBranch) {
                versionOnParentBranch = version;
            }

            if (version.getBranch() == parentBranch) {
                foundEarlierVersionOnParentBranch = true;
                versionOnParentBranch = version;
            }
            // Collects sibling versions, those on other child branches of the same parent, leaving
            // out this object, the closing branch and closed versions, and sums their local
            // statuses into a planned status that excludes this object.
            if (version.getBranch().getParentBranch() == parentBranch && version != domainObject && version.getBranch() != closingBranch && !version.getEntity().isClosed()) {
                // other version on parent branch
                if (version.isDeleted()) {
                    // A deleted sibling counts as DELETED whatever its stored local status.
                    plannedDiscrepancyStatusWithoutThisObject = nullSafeDiscrepancyAdd(plannedDiscrepancyStatusWithoutThisObject, DomainObjectDiscrepancyStatus.DELETED);
                    LocalStatusHolder localStatusHolder = new LocalStatusHolder();
                    // Every holder starts from CLEAN, so any sibling whose current status is not
                    // CLEAN is later seen as a local status change by the planned-counter check.
                    localStatusHolder.setOriginalStatus(DomainObjectDiscrepancyStatus.CLEAN);
                    localStatusHolder.setCurrentStatus(DomainObjectDiscrepancyStatus.DELETED);
                    localStatuses.add(localStatusHolder);
                } else {
                    DomainObjectDiscrepancyStatus otherBranchLocalDiscrepancyStatus = workerProvider.getDiscrepancyPersister().getOtherBranchLocalDiscrepancyStatus(version);
                    plannedDiscrepancyStatusWithoutThisObject = nullSafeDiscrepancyAdd(plannedDiscrepancyStatusWithoutThisObject,
                            workerProvider.getDiscrepancyPersister().getOtherBranchLocalDiscrepancyStatus(version));

                    LocalStatusHolder localStatusHolder = new LocalStatusHolder();
                    localStatusHolder.setOriginalStatus(DomainObjectDiscrepancyStatus.CLEAN);
                    localStatusHolder.setCurrentStatus(otherBranchLocalDiscrepancyStatus);
                    localStatuses.add(localStatusHolder);
                }
            }
        }
        // Without a version on the parent branch there is no planned status to update, so nothing
        // is scheduled.
        if (versionOnParentBranch != null) {
            // Counters are initialised from the parent-branch version when either count is still
            // unset, before any status is compared.
            if (domainObject.getEntity().getDiscrepantChildCount() == null || domainObject.getEntity().getStaleChildCount() == null) {
                workerProvider.getDiscrepancyCounterCalculator().onInitializeCounterValues(new DiscrepancyCounterCalculationEvent(domainObject, versionOnParentBranch));
            }
            // With no qualifying siblings the planned status excluding this object is CLEAN.
            if (plannedDiscrepancyStatusWithoutThisObject == null) {
                plannedDiscrepancyStatusWithoutThisObject = DomainObjectDiscrepancyStatus.CLEAN;
            }

            DomainObjectDiscrepancyStatus originalPlannedDiscrepancyStatus = workerProvider.getDiscrepancyPersister().getParentBranchVersionPlannedDiscrepancyStatus(versionOnParentBranch);

            // On the main branch the change is scheduled on this object itself and only if
            // something differs; elsewhere it is always scheduled on the parent-branch version,
            // together with this object's child counts.
            if (persistenceBranch.isMainBranch()) {
                // check discrepancy change before save
                boolean discrepancyChange = !originalPlannedDiscrepancyStatus.equals(plannedDiscrepancyStatusWithoutThisObject);
                // with the planned counter in use, a change of any local status counts as a change too
                if (!discrepancyChange && localStatuses != null && sessionConfiguration.isPlannedDiscrepancyCounterUse()) {
                    // With the planned counter in use, a sibling holder with a non-null original
                    // and a different current status forces the update even when the summed status
                    // matches. Siblings [CLEAN, DELETED] give CLEAN to DELETED, which counts.
                    for (LocalStatusHolder localStatus : localStatuses) {
                        DomainObjectDiscrepancyStatus originalLocalStatus = localStatus.getOriginalStatus();
                        DomainObjectDiscrepancyStatus currentLocalStatus = localStatus.getCurrentStatus();
                        if (originalLocalStatus != null && originalLocalStatus != currentLocalStatus) {
                            discrepancyChange = true;
                            break;
                        }
                    }
                }
                if (discrepancyChange) {
                    // The reset flag is true, so the persister is told to rebuild the planned
                    // counter from the given local statuses.
                    workerProvider.getDiscrepancyPersister().scheduleThisBranchDiscrepancyChange(domainObject, plannedDiscrepancyStatusWithoutThisObject,
                            DiscrepancyPersister.DiscrepancyProperty.PLANNED, localStatuses, true, null, 0);
                }
            } else {
                // Here the original planned status is passed as well, so the persister can compare
                // it with the new status on the parent-branch version.
                workerProvider.getDiscrepancyPersister().scheduleOtherBranchDiscrepancyChange(versionOnParentBranch, plannedDiscrepancyStatusWithoutThisObject,
                        DiscrepancyPersister.DiscrepancyProperty.PLANNED, domainObject, originalPlannedDiscrepancyStatus, false, false, null, localStatuses, true, null,
                        domainObject.getEntity().getDiscrepantChildCount(), domainObject.getEntity().getStaleChildCount());
            }
        }
    }

    /**
     * Calculates the discrepancy of the given object and propagates the change to its composition parents, or delays
     * the propagation if delayed discrepancy calculation is in use.
     * 
     * @param domainObject
     *            the domain object which state has changed.
     * @return the objects to start recalculating discrepancies from
     */
    public Set<DomainObject> calculateDiscrepancies(DomainObject domainObject) {

        DomainObjectDiscrepancyStatus localDiscrepancyStatus = null;
        StaleStatus staleStatus = null;
        boolean discrepancyChange = false;
        boolean staleChange = false;
        Branch parentBranch = persistenceBranch.getParentBranch();
        boolean isOneLevelPropagationDiscrepancy = sessionConfiguration.isOneLevelPropagationDiscrepancy();

        int staleChangeValue = 0;
        int discrepantChangeValue = 0;

        // Unversioned objects keep a null local status, and calculateParentDiscrepancies skips
        // every parent for a null status, so such an object ends up as its own starting object.
        if (Versioning.isVersioned(domainObject.getClass())) {
            VersionedDomainObject versionedObject = (VersionedDomainObject) domainObject;
            DomainObjectDiscrepancyStatus originalDiscStatus = versionedObject.getLocalDiscrepancyStatus();
            StaleStatus originalStaleStatus = versionedObject.getStaleStatus();
            // A null forced status lets the discrepancy calculator decide; both child change
            // values are 0 because this change comes from the object itself, not from a child.
            calculateDiscrepancy(versionedObject, parentBranch, null, new CounterInteger(0), new CounterInteger(0));
            localDiscrepancyStatus = versionedObject.getLocalDiscrepancyStatus();
            // Both comparisons use equals on the original value, so the original local and stale
            // statuses must be non-null.
            discrepancyChange = !originalDiscStatus.equals(localDiscrepancyStatus);
            staleStatus = versionedObject.getStaleStatus();
            staleChange = !originalStaleStatus.equals(staleStatus);
            if (isCounterUpdateRequired) {
                // Change values are derived from the before and after statuses: CLEAN to NEW gives
                // +1, NEW to CLEAN gives -1, NOT_STALE to STALE gives +1.
                staleChangeValue = determineStaleChangeValue(originalStaleStatus, staleStatus);
                discrepantChangeValue = determineDiscrepantChangeValue(originalDiscStatus, localDiscrepancyStatus, versionedObject.getEntity().isDeleted());
                // An unchanged NEW status gives +1 in determineDiscrepantChangeValue; that +1 is
                // kept only when workerProvider reports the object as a new instance, otherwise it
                // is reset to 0, so repeated saves of an existing NEW object do not inflate parent
                // counts.
                if (discrepantChangeValue > 0 && DomainObjectDiscrepancyStatus.NEW.equals(originalDiscStatus) && !discrepancyChange && !workerProvider.isNewInstance(domainObject)) {
                    discrepantChangeValue = 0;
                }
            }
        }

        // if its a newly persisted object and having one level propagation discrepancy, then discrepancy it to true for
        // new object save then discrepancy is calculated on first level of parents
        if (isOneLevelPropagationDiscrepancy) {
            // In one-level mode a NEW object is always treated as changed, so its first-level
            // parents are always recalculated on save.
            if (!discrepancyChange) {
                if (DomainObjectDiscrepancyStatus.NEW.equals(localDiscrepancyStatus)) {
                    discrepancyChange = true;
                }
            }
        }

        // Returned empty when the calculation is delayed; the starting objects then come from the
        // later delayed call.
        Set<DomainObject> startingObjects = new HashSet<DomainObject>();
        // check if delayed discrepancy calculation is used for this persistence unit
        if (sessionConfiguration.isDelayedDiscrepancyCalculationUse() && delayedVersionsForDiscrepanciesCalculation != null) {
            // if so, then version will be added in delayedVersionsForDiscrepanciesCalculation and
            // recalculation for composite parent will be called in
            // calculateDiscrepanciesForCompositeParentsOfDelayedVersions() method

            CompositeVersions compositeVersions = new CompositeVersions();
            // Only the child and the stale change flag are stored; the object's own status has
            // already been calculated above, so only the parent work is delayed.
            compositeVersions.setCompositeChild(domainObject);
            compositeVersions.setStaleChange(staleChange);
            delayedVersionsForDiscrepanciesCalculation.put(domainObject.getObjectId(), compositeVersions);
        } else {
            // if not then recalculate parent composite's discrepancies
            try {
                // The object itself is the loop detector and the first level is marked as
                // immediate parents, which matters for starting objects in the deletion case.
                calculateParentDiscrepancies(domainObject, discrepancyChange, staleChange, localDiscrepancyStatus, parentBranch, startingObjects, domainObject,
                        isOneLevelPropagationDiscrepancy, new CounterInteger(discrepantChangeValue), new CounterInteger(staleChangeValue), true, false);
            } catch (RecursiveLoopException ex) {
                throw new COSERuntimeException(MessageFormat.format(
                        "Cyclic composition relationships in model?  Object found twice following composition parent relationships:\n"
                                + "  Requesting object: {0}\n  Repeated object: {1}", domainObject, ex.repeatedObject),
                        ex);
            }
        }

        return startingObjects;

    }

    private void calculateDiscrepancy(VersionedDomainObject domainObject, Branch parentBranch, DomainObjectDiscrepancyStatus forceDiscrepancy,
            CounterInteger childDiscrepantChangeValue, CounterInteger childStaleChangeValue) {
        List<VersionedDomainObject> openVersions;
        // The handler decides whether a stored planned status string uses the planned-discrepancy
        // counter format.
        DomainObjectDiscrepancyStatusCounterHandler handler = new DomainObjectDiscrepancyStatusCounterHandler();
        /**
         * In case of planned counter is enabled, it will check if it wrong format or not
         */

        if (sessionConfiguration.isPlannedDiscrepancyCounterUse()) {
            // With the planned counter in use, a narrower set of versions is read first; if the
            // parent-branch version's stored status is not in counter format, the full
            // open-version list is read instead, so a full recount can be made below.
            openVersions = branchManager.getParentOrBranchVersions(domainObject, true, true, domainObject.getBranch().getRevertedBranch());
            VersionedDomainObject versionOnParentBranch = null;
            boolean foundEarlierVersionOnParentBranch = false;

            for (VersionedDomainObject version : openVersions) {
                if (version.getRetrievedBranch() == parentBranch && !foundEarlierVersionOnParentBranch) {
                    versionOnParentBranch = version;
                }
                if (version.getBranch() == parentBranch) {
                    foundEarlierVersionOnParentBranch = true;
                    versionOnParentBranch = version;
                }
            }
            if (versionOnParentBranch != null) {
                String discrepancyStatus = workerProvider.getDiscrepancyPersister().getParentBranchVersionPlannedDiscrepancyStatusAsString(versionOnParentBranch);
                // Check for not planned_discrepancy_counter format status
                if (!handler.isStatusInCounterFormat(discrepancyStatus)) {
                    openVersions = branchManager.getOpenVersions(domainObject, true, null, true);
                }
            }
        } else {
            // Without the planned counter, the full list of open versions is always used.
            openVersions = branchManager.getOpenVersions(domainObject, true, null, true);
        }

        boolean foundEarlierVersionOnParentBranch = false;
        VersionedDomainObject versionOnParentBranch = null;
        VersionedDomainObject versionOnParentBranchForStatusCalc = null;
        DomainObjectDiscrepancyStatus originalPlannedDiscrepancyStatus = null;
        DomainObjectDiscrepancyStatus plannedDiscrepancyStatusWithoutThisObject = null;

        List<LocalStatusHolder> localStatusesForAllVersions = new ArrayList<LocalStatusHolder>();

        // Uses the same rule as recalculate to pick the parent-branch version: a version owned by
        // the parent branch overrides any version merely retrieved through it.
        for (VersionedDomainObject version : openVersions) {
            if (version.getRetrievedBranch() == parentBranch && !foundEarlierVersionOnParentBranch) {
                versionOnParentBranch = version;
            }
            if (version.getBranch() == parentBranch) {
                foundEarlierVersionOnParentBranch = true;
                versionOnParentBranch = version;
            }
            // The original planned status is the sum of the local statuses of all versions on
            // child branches of the parent, this object included, because it has to match what was
            // stored before this change.
            if (version.getBranch().getParentBranch() == parentBranch) {
                originalPlannedDiscrepancyStatus = nullSafeDiscrepancyAdd(originalPlannedDiscrepancyStatus, version.getLocalDiscrepancyStatus());

                // Siblings exclude versions on the persistence branch, those whose branch is a
                // revert of it, this object and closed versions; their statuses become the planned
                // status without this object.
                if (version.getBranch().getRevertBranch() != persistenceBranch && version != domainObject && version.getBranch() != persistenceBranch && !version.getEntity().isClosed()) {
                    // other version on parent branch
                    if (version.isDeleted()) {
                        plannedDiscrepancyStatusWithoutThisObject = nullSafeDiscrepancyAdd(plannedDiscrepancyStatusWithoutThisObject, DomainObjectDiscrepancyStatus.DELETED);
                        LocalStatusHolder localStatusHolder = new LocalStatusHolder();
                        localStatusHolder.setOriginalStatus(DomainObjectDiscrepancyStatus.CLEAN);
                        localStatusHolder.setCurrentStatus(DomainObjectDiscrepancyStatus.DELETED);
                        localStatusesForAllVersions.add(localStatusHolder);
                    } else {
                        plannedDiscrepancyStatusWithoutThisObject = nullSafeDiscrepancyAdd(plannedDiscrepancyStatusWithoutThisObject, version.getLocalDiscrepancyStatus());
                        LocalStatusHolder localStatusHolder = new LocalStatusHolder();
                        localStatusHolder.setOriginalStatus(DomainObjectDiscrepancyStatus.CLEAN);
                        localStatusHolder.setCurrentStatus(version.getLocalDiscrepancyStatus());
                        localStatusesForAllVersions.add(localStatusHolder);
                    }
                }
            }
        }
        if (versionOnParentBranch != null && domainObject != null) {
            // The persister may supply a different instance of the parent-branch version; when it
            // returns null the version found above is used for all status reads and writes.
            versionOnParentBranchForStatusCalc = workerProvider.getDiscrepancyPersister().regetObjectOfParentBranch(versionOnParentBranch, domainObject);
            if (versionOnParentBranchForStatusCalc == null) {
                versionOnParentBranchForStatusCalc = versionOnParentBranch;
            }
        }

        DomainObjectDiscrepancyStatus localDiscrepancyStatus = null;
        DomainObjectDiscrepancyStatus plannedDiscrepancyStatus = null;

        // Taken from the entity before anything below changes it; every later comparison and
        // transition uses this value.
        DomainObjectDiscrepancyStatus originalLocalDiscrepancyStatus = domainObject != null ? domainObject.getEntity().getLocalDiscrepancyStatus() : DomainObjectDiscrepancyStatus.CLEAN;
        if (domainObject != null) {
            // The planned status of this version is reset to CLEAN; the planned status computed
            // below is scheduled against the parent-branch version instead.
            if (!domainObject.getEntity().getPlannedDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.CLEAN) || handler.isStatusInCounterFormat(domainObject.getEntity().getPlannedDiscrepancyStatusAsString())) {
                // If planned status not equal CLEAN(which is default status), or the status is stored in the
                // planned discrepancy counter format.
                domainObject.setPlannedDiscrepancyStatus(DomainObjectDiscrepancyStatus.CLEAN);
            }
        }
        if (versionOnParentBranch != null && domainObject != null) {
            // Read before any scheduling, so the counter-format check below sees the stored string
            // as it was.
            String previousPlannedCounterStatus = workerProvider.getDiscrepancyPersister().getParentBranchVersionPlannedDiscrepancyStatusAsString(versionOnParentBranchForStatusCalc);

            // If no version contributed to the sum above, the persisted planned status of the
            // parent-branch version is used as the original.
            if (originalPlannedDiscrepancyStatus == null) {
                originalPlannedDiscrepancyStatus = workerProvider.getDiscrepancyPersister().getParentBranchVersionPlannedDiscrepancyStatus(versionOnParentBranchForStatusCalc);
            }

            DiscrepancyCalculationEvent event = new DiscrepancyCalculationEvent(domainObject, versionOnParentBranchForStatusCalc, persistenceBranch, parentBranch, persistenceRevision);
            // A null forced status runs the calculator. With a forced status, original
            // CONTAINS_DISCREPANCIES becomes CLEAN and any other original is kept, so a propagated
            // recalculation can drop a stale contains flag, which the children check below may
            // then restore.
            if (forceDiscrepancy == null) {
                workerProvider.getDiscrepancyCalculator().onCalculate(event);
                localDiscrepancyStatus = event.getLocalDiscrepancyStatusResult();
            } else if (originalLocalDiscrepancyStatus != DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES) {
                localDiscrepancyStatus = originalLocalDiscrepancyStatus;
            } else {
                localDiscrepancyStatus = DomainObjectDiscrepancyStatus.CLEAN;
            }
            ContainsDiscrepanciesCalculationEvent containsEvent = new ContainsDiscrepanciesCalculationEvent(domainObject, versionOnParentBranchForStatusCalc, childDiscrepantChangeValue.getValue(),
                    childStaleChangeValue.getValue());
            // A CLEAN result is raised to CONTAINS_DISCREPANCIES when the calculator reports
            // discrepant children, using the child change values carried in the event.
            if (localDiscrepancyStatus.equals(DomainObjectDiscrepancyStatus.CLEAN)) {
                workerProvider.getDiscrepancyCalculator().onCalculateContainsDiscrepancies(containsEvent);
                if (containsEvent.containsDiscrepantChildren()) {
                    localDiscrepancyStatus = DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES;
                }

                // Only a version that is not NOT_STALE is touched: it becomes CONTAINS_STALE if
                // stale children remain, else NOT_STALE, and the transition is recorded. A CLEAN
                // but STALE version therefore never stays STALE here.
                if (!domainObject.getStaleStatus().equals(StaleStatus.NOT_STALE)) {
                    StaleStatus origStatus = domainObject.getStaleStatus();
                    if (containsEvent.containsStaleChildren()) {
                        domainObject.getEntity().setStaleStatus(StaleStatus.CONTAINS_STALE);
                    } else {
                        domainObject.getEntity().setStaleStatus(StaleStatus.NOT_STALE);
                    }
                    workerProvider.getDiscrepancyCounterCalculator().onAddTransitionValues(new DiscrepancyCounterCalculationEvent(new DiscrepancyCounterCalculationEvent.DiscrepancyCounterTransitionValue(
                            DiscrepancyCounterCalculator.StatusType.STALE_STATUS, domainObject, Long.valueOf(domainObject.getEntity().getBranch().getObjectId()), origStatus, domainObject.getStaleStatus())));
                }
            } else if (domainObject.getEntity().getDiscrepantChildCount() == null || domainObject.getEntity().getStaleChildCount() == null) {
                // For a non-clean version the children check only runs to initialise missing
                // counts; its result does not change the status.
                workerProvider.getDiscrepancyCalculator().onCalculateContainsDiscrepancies(containsEvent);

            }
            // A CLEAN version is marked closed and any other is reopened; closed versions are left
            // out of sibling sums and of cleanAllVersions.
            if (localDiscrepancyStatus.equals(DomainObjectDiscrepancyStatus.CLEAN)) {
                domainObject.getEntity().setClosed(true);
            } else {
                domainObject.getEntity().setClosed(false);
            }
            // Starts from the persisted counts. With a forced status, a propagated change is
            // added: count 2 and change -1 give 1, and the discrepant count is then marked as
            // changed so it gets scheduled.
            int discrepantChildCount = workerProvider.getDiscrepancyPersister().getOtherBranchDiscrepantChildCount(domainObject);
            int staleChildCount = workerProvider.getDiscrepancyPersister().getOtherBranchStaleChildCount(domainObject);
            boolean isDiscrepantChildCountChange = false;
            if (forceDiscrepancy != null) {
                if (childDiscrepantChangeValue.getValue() != 0) {
                    discrepantChildCount = discrepantChildCount + childDiscrepantChangeValue.getValue();
                    isDiscrepantChildCountChange = true;
                }
                if (childStaleChangeValue.getValue() != 0) {
                    staleChildCount = staleChildCount + childStaleChangeValue.getValue();
                    // The stale count is written to the entity at once, while the discrepant count
                    // is passed to the persister when the local change is scheduled.
                    domainObject.getEntity().setStaleChildCount(staleChildCount);
                }
            }
            // A value of -1 means the children check did not initialise the count; any other value
            // replaces the figure computed above.
            if (containsEvent.getInitialisedDiscrepantChildCount() != -1) {
                discrepantChildCount = containsEvent.getInitialisedDiscrepantChildCount();
            }

            if (containsEvent.getInitialisedStaleChildCount() != -1) {
                staleChildCount = containsEvent.getInitialisedStaleChildCount();
                domainObject.getEntity().setStaleChildCount(staleChildCount);
            }

            // In counter mode, a version the persister reports as having initialised counters is
            // always scheduled, even if its status is unchanged.
            boolean isCounterInitialize = workerProvider.getDiscrepancyPersister().getOtherBranchIsCounterInitiazed(domainObject);
            if (isCounterUpdateRequired && isCounterInitialize && !isDiscrepantChildCountChange) {
                isDiscrepantChildCountChange = true;
            }
            // With no change, the original planned status is reused and a transition with equal
            // from and to is recorded. Otherwise the local change is scheduled and the planned
            // status becomes siblings plus this version: null siblings and CONTAINS_DISCREPANCIES
            // give CONTAINS_DISCREPANCIES.
            if (originalLocalDiscrepancyStatus.equals(localDiscrepancyStatus) && !isDiscrepantChildCountChange) {
                // No changes are there in status counter
                plannedDiscrepancyStatus = originalPlannedDiscrepancyStatus;
                workerProvider.getDiscrepancyCounterCalculator().onAddTransitionValues(new DiscrepancyCounterCalculationEvent(new DiscrepancyCounterCalculationEvent.DiscrepancyCounterTransitionValue(
                        DiscrepancyCounterCalculator.StatusType.LOCAL_DISCREPANCY_STATUS, domainObject, Long.valueOf(domainObject.getEntity().getBranch().getObjectId()), originalLocalDiscrepancyStatus,
                        localDiscrepancyStatus)));
            } else {
                workerProvider.getDiscrepancyPersister().scheduleThisBranchDiscrepancyChange(domainObject, localDiscrepancyStatus, DiscrepancyPersister.DiscrepancyProperty.LOCAL, null, false, null, discrepantChildCount);
                plannedDiscrepancyStatus = nullSafeDiscrepancyAdd(plannedDiscrepancyStatusWithoutThisObject, localDiscrepancyStatus);
            }

            // Counts of the parent-branch version are read from versionOnParentBranch, not from
            // the re-read instance.
            Integer disrepantChildCountOnParentBranch = workerProvider.getDiscrepancyPersister().getOtherBranchDiscrepantChildCount(versionOnParentBranch);
            Integer staleChildCountOnParentBranch = workerProvider.getDiscrepancyPersister().getOtherBranchStaleChildCount(versionOnParentBranch);
            // Missing counts on a main-branch parent version default to 0; on other branches a
            // null count is passed on as it is.
            if ((disrepantChildCountOnParentBranch == null || staleChildCountOnParentBranch == null) && versionOnParentBranch.getBranch().isMainBranch()) {
                disrepantChildCountOnParentBranch = 0;
                staleChildCountOnParentBranch = 0;
            }

            boolean resetStatusCounter = false;
            List<LocalStatusHolder> localStatuses = new ArrayList<LocalStatusHolder>();
            // A stored planned status not in counter format forces a rebuild: this version's
            // original is treated as CLEAN and every sibling holder is included, so the persister
            // can rebuild the counter. A null stored string does not trigger a rebuild.
            if (previousPlannedCounterStatus != null && !handler.isStatusInCounterFormat(previousPlannedCounterStatus)) {
                resetStatusCounter = true;
                originalLocalDiscrepancyStatus = DomainObjectDiscrepancyStatus.CLEAN;
                localStatuses.addAll(localStatusesForAllVersions);
            }
            LocalStatusHolder localStatusHolder = new LocalStatusHolder();
            localStatusHolder.setOriginalStatus(originalLocalDiscrepancyStatus);
            localStatusHolder.setCurrentStatus(localDiscrepancyStatus);
            localStatuses.add(localStatusHolder);
            // This version's own holder is always appended last, after any sibling holders added
            // for a rebuild.
            workerProvider.getDiscrepancyPersister().scheduleOtherBranchDiscrepancyChange(versionOnParentBranchForStatusCalc, plannedDiscrepancyStatus, DiscrepancyPersister.DiscrepancyProperty.PLANNED, domainObject,
                    originalPlannedDiscrepancyStatus, false, false, null, localStatuses, resetStatusCounter, previousPlannedCounterStatus, disrepantChildCountOnParentBranch, staleChildCountOnParentBranch);
        } else {
            // No version on the parent branch
            if ((domainObject != null && !domainObject.getLocalDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.NEW)) || (isCounterUpdateRequired && childDiscrepantChangeValue.getValue() != 0)) {
                // Without a parent-branch version the object is NEW there; NEW is scheduled unless
                // the status is already NEW, or whenever a counter change is pending, with the
                // child change added to the persisted discrepant count.
                int discrepantChildCount = workerProvider.getDiscrepancyPersister().getOtherBranchDiscrepantChildCount(domainObject) + childDiscrepantChangeValue.getValue();
                workerProvider.getDiscrepancyPersister().scheduleThisBranchDiscrepancyChange(domainObject, DomainObjectDiscrepancyStatus.NEW, DiscrepancyPersister.DiscrepancyProperty.LOCAL, null, false, null,
                        discrepantChildCount);
            }
            // The transition for a NEW object goes from CLEAN for a new instance, otherwise from
            // NEW, to NEW, or to CLEAN when the object is deleted, so deletions withdraw the
            // object from the counter.
            if (domainObject != null && domainObject.getLocalDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.NEW)) {
                workerProvider.getDiscrepancyCounterCalculator().onAddTransitionValues(new DiscrepancyCounterCalculationEvent(new DiscrepancyCounterCalculationEvent.DiscrepancyCounterTransitionValue(
                        DiscrepancyCounterCalculator.StatusType.LOCAL_DISCREPANCY_STATUS, domainObject, Long.valueOf(domainObject.getEntity().getBranch().getObjectId()), workerProvider.isNewInstance(domainObject)
                                ? DomainObjectDiscrepancyStatus.CLEAN : DomainObjectDiscrepancyStatus.NEW, !domainObject.isDeleted() ? DomainObjectDiscrepancyStatus.NEW : DomainObjectDiscrepancyStatus.CLEAN)));
            }
        }
    }

    /**
     * Each parent gets its own copy with a new list of domain objects, because cleanAllVersions
     * appends to those lists and removes map entries; without the copy one parent's pass would
     * change what its sibling parents see. The domain objects themselves are shared.
     */
    private Map<String, ChangeValueInstance> copyChangeValues(Map<String, ChangeValueInstance> changes) {
        Map<String, ChangeValueInstance> copy = new HashMap<String, ChangeValueInstance>();
        for (Map.Entry<String, ChangeValueInstance> entry : changes.entrySet()) {
            copy.put(entry.getKey(), new ChangeValueInstance(entry.getValue().getChangeValue(),
                    new ArrayList<VersionedDomainObject>(entry.getValue().getDomainObjects())));
        }
        return copy;
    }

    /**
     * Null acts as the empty sum: null plus DELETED gives DELETED, and null plus null gives null,
     * which callers check for.
     */
    private DomainObjectDiscrepancyStatus nullSafeDiscrepancyAdd(DomainObjectDiscrepancyStatus currentStatus, DomainObjectDiscrepancyStatus additionalStatus) {
        DomainObjectDiscrepancyStatus resultStatus = currentStatus;
        if (resultStatus == null) {
            resultStatus = additionalStatus;
        } else {
            resultStatus = resultStatus.add(additionalStatus);
        }

        return resultStatus;
    }

    private void calculateParentDiscrepancies(DomainObject domainObject, boolean discrepancyChange, boolean staleChange,
            DomainObjectDiscrepancyStatus localDiscrepancyStatus, Branch parentBranch, Set<DomainObject> startingObjects, DomainObject loopDetector,
            boolean isOneLevelPropagationDiscrepancy, CounterInteger childDiscrepantChangeValue, CounterInteger childStaleChangeValue, boolean isImmediateParent, boolean isPropagateFromDeleteCase)
            throws RecursiveLoopException {

        boolean foundParent = false;
        int propagationLevelCounter = 0;
        boolean isSkip = false;

        // Back references are reconciled first, so the parent set read next matches both ends of
        // each composite parent relation.
        for (String parentRelation : domainObject.getEntity().getCompositeParentRelations()) {
            domainObject.getEntity().reconcileBackReference(parentRelation);
        }

        Set<? extends InventoryEntity> compositionParentEntities = domainObject.getEntity().getCompositionParents();

        boolean isParentFromRevisionKey = false;
        boolean propagateFromDeleteCase = isPropagateFromDeleteCase;
        // An object with no live parents may still have parents on another branch: a DELETED
        // object uses them and switches to deletion propagation, while a deleted NEW object uses
        // them without switching. Both mark the parents as coming from the revision.
        if (compositionParentEntities == null || compositionParentEntities.isEmpty()) {
            if (DomainObjectDiscrepancyStatus.DELETED.equals(localDiscrepancyStatus)) {// propagate deleted status to
                                                                                        // parents
                compositionParentEntities = workerProvider.getDiscrepancyPersister().getOtherBranchCompositionParents((VersionedDomainObject) domainObject);
                propagateFromDeleteCase = true;
                isParentFromRevisionKey = true;
            } else if (DomainObjectDiscrepancyStatus.NEW.equals(localDiscrepancyStatus) && ((VersionedDomainObject) domainObject).isDeleted()) {
                // if existing relation in db is removed in curret bracnh
                compositionParentEntities = workerProvider.getDiscrepancyPersister().getOtherBranchCompositionParents((VersionedDomainObject) domainObject);
                isParentFromRevisionKey = true;
            }

        }

        if (compositionParentEntities != null && !compositionParentEntities.isEmpty()) {

            for (InventoryEntity compositionParentEntity : compositionParentEntities) {

                DomainObject compositionParent = null;
                compositionParent = compositionParentEntity.getDomainObject();

                // The loop detector is the object the public call started from; meeting it again
                // as a parent throws, carrying the object whose parent closed the loop.
                if (compositionParent == loopDetector) {
                    throw new RecursiveLoopException(domainObject);
                }

                // Counted before the skip checks, so the counter is at least 1 whenever the
                // one-level branch below reads it, and every processed parent is added there.
                propagationLevelCounter++;
                // Transient and unversioned parents, or any parent when the object has no local
                // status, are skipped without counting as found.
                if (workerProvider.isTransient(compositionParent) || localDiscrepancyStatus == null || !Versioning.isVersioned(compositionParent.getClass())) {
                    continue;
                }
                foundParent = true;
                VersionedDomainObject versionedParent = (VersionedDomainObject) compositionParent;
                // A deleted parent counts as found but stops the walk of the remaining parents.
                if (versionedParent.getEntity().isDeleted()) {
                    break;
                }

                // propagate only if there is a status change or a discrepant counter change
                if (discrepancyChange || staleChange || childDiscrepantChangeValue.getValue() != 0) {
                    // The parent's statuses are captured before propagation, so the recursion
                    // proceeds only if propagation actually changed them.
                    DomainObjectDiscrepancyStatus originalDiscStatus = versionedParent.getLocalDiscrepancyStatus();
                    StaleStatus originalStaleStatus = versionedParent.getStaleStatus();

                    // The parent's discrepant count before propagation decides below whether a
                    // counter change is still passed further up.
                    int previousDiscrepantChidCount = workerProvider.getDiscrepancyPersister().getOtherBranchDiscrepantChildCount(versionedParent);

                    // New holders per parent, so resetting a value for one parent leaves the
                    // incoming values intact for the next parent.
                    CounterInteger discrepantValueToPropagate = new CounterInteger(childDiscrepantChangeValue.getValue());
                    CounterInteger staleValueToPropagate = new CounterInteger(childStaleChangeValue.getValue());

                    // A child whose count was already escalated contributes nothing, so the same
                    // child is not added twice to parent counts.
                    if (workerProvider.getDiscrepancyPersister().getOtherIsCountEscalatedBefore((VersionedDomainObject) domainObject)) {
                        discrepantValueToPropagate.setValue(0);
                        staleValueToPropagate.setValue(0);
                    }

                    // A decrement is not propagated to a parent on a branch other than the
                    // persistence branch.
                    if (!versionedParent.getBranch().equals(persistenceBranch) && discrepantValueToPropagate.getValue() == -1) {
                        discrepantValueToPropagate.setValue(0);
                    }
                    // A child that is not CLEAN, including NEW, DELETED or CONTAINS_DISCREPANCIES,
                    // is treated as discrepant for its parent.
                    propagateLocalDiscrepancyChange((VersionedDomainObject) domainObject, versionedParent, parentBranch, localDiscrepancyStatus != DomainObjectDiscrepancyStatus.CLEAN, discrepantValueToPropagate,
                            staleValueToPropagate, isImmediateParent);

                    // check if the parent's local status is changed, if not discrepancyChangeOnPropogate is false and
                    // no change in parent's parent required
                    DomainObjectDiscrepancyStatus localDiscrepancyStatusAfterPropagate = versionedParent.getLocalDiscrepancyStatus();
                    boolean discrepancyChangeOnPropogate = !originalDiscStatus.equals(localDiscrepancyStatusAfterPropagate);
                    StaleStatus staleStatusAfterPropagate = versionedParent.getStaleStatus();
                    boolean staleChangeOnPropogate = !originalStaleStatus.equals(staleStatusAfterPropagate);

                    if (isOneLevelPropagationDiscrepancy) {
                        if (propagationLevelCounter > 0) {
                            startingObjects.add(compositionParent);
                        }
                    } else {
                        // Outside deletion propagation, if the parent's status did not change and
                        // it had no discrepant children before, the change value is cleared, so a
                        // first discrepant child below an unchanged parent does not alter the
                        // counts further up.
                        if (!propagateFromDeleteCase) {
                            if (!discrepancyChangeOnPropogate) {
                                if (discrepantValueToPropagate.getValue() != 0) {
                                    if (previousDiscrepantChidCount == 0) {
                                        discrepantValueToPropagate.setValue(0);
                                    }
                                }
                            }
                        }
                        // Parents taken from another branch are only climbed further when their
                        // status changed.
                        if (isParentFromRevisionKey && !discrepancyChangeOnPropogate) {
                            continue;
                        } else {
                            // Later levels are not immediate parents, and the deletion flag is
                            // carried up unchanged.
                            calculateParentDiscrepancies(compositionParent, discrepancyChangeOnPropogate, staleChangeOnPropogate, localDiscrepancyStatusAfterPropagate, parentBranch, startingObjects, loopDetector,
                                    isOneLevelPropagationDiscrepancy, discrepantValueToPropagate, staleValueToPropagate, false, propagateFromDeleteCase);
                        }
                    }
                }
            }
            // After every parent has been handled, the object is marked as escalated whenever it
            // carried a counter change, so a later call zeroes its values at the escalation check
            // above.
            if (childDiscrepantChangeValue.getValue() != 0 || childStaleChangeValue.getValue() != 0) {
                workerProvider.getDiscrepancyPersister().updateOtherIsCountEscalatedBefore((VersionedDomainObject) domainObject);
            }

        }
        // Reads as (no parent found and not deletion) or (deletion and immediate parent): a top
        // object without parents starts recalculation, and in deletion propagation only the object
        // handling the first-level parents is added.
        if (!isSkip && !foundParent && !propagateFromDeleteCase || propagateFromDeleteCase && isImmediateParent) {
            // start recalculating discrepancies from the latest parent
            startingObjects.add(domainObject);
        }
    }

    private void propagateLocalDiscrepancyChange(VersionedDomainObject childObject, VersionedDomainObject parentObject, Branch parentBranch, boolean childDiscrepant,
            CounterInteger childDiscrepantChangeValue, CounterInteger childStaleChangeValue, boolean isImmediateParent) {
        DomainObjectDiscrepancyStatus currentLocalStatus = parentObject.getEntity().getLocalDiscrepancyStatus();
        // A discrepant child is linked to the parent; the parent is recalculated only if it is
        // still CLEAN or a counter change has to reach it, because a non-clean parent without a
        // counter change keeps its status.
        if (childDiscrepant) {
            workerProvider.getDiscrepancyPersister().addLocalChildDiscrepancy(childObject, parentObject);
            // recalculate when the parent is clean so far, or when the child counter changes
            if (currentLocalStatus == DomainObjectDiscrepancyStatus.CLEAN || childDiscrepantChangeValue.getValue() != 0) {
                calculateDiscrepancy(parentObject, parentBranch, DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES, childDiscrepantChangeValue, childStaleChangeValue);
            }

        } else {
            // The child link is removed first; the persister's answer tells whether the parent has
            // any discrepant children left.
            boolean noRemainingDiscrepantChildren = workerProvider.getDiscrepancyPersister().clearLocalChildDiscrepancy(childObject, parentObject);
            // A parent with no discrepant children left that is still CONTAINS_DISCREPANCIES is
            // recalculated, which turns it CLEAN unless its children check finds others.
            if (noRemainingDiscrepantChildren && currentLocalStatus == DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES) {
                calculateDiscrepancy(parentObject, parentBranch, DomainObjectDiscrepancyStatus.CLEAN, childDiscrepantChangeValue, childStaleChangeValue);
            } else if (childDiscrepantChangeValue.getValue() != 0 || childStaleChangeValue.getValue() != 0) {
                // With only a counter change, the parent is recalculated with its current status
                // as the forced value, so its counts update.
                calculateDiscrepancy(parentObject, parentBranch, currentLocalStatus, childDiscrepantChangeValue, childStaleChangeValue);
            }
        }
    }

    /**
     * Cleans the discrepancies of all open versions of the given object and propagates the planned discrepancy change
     * up the composition tree, or delays the propagation if delayed discrepancy calculation is in use.
     * 
     * @param domainObject
     *            the domain object which state has changed
     */
    public void cleanDiscrepancies(DomainObject domainObject) {

        DomainObjectDiscrepancyStatus plannedDiscrepancyStatus = null;
        CleaningResult result = null;
        Branch parentBranch = null;
        Map<Branch, StaleVersions> staleVersions = new HashMap<Branch, StaleVersions>();
        boolean isOneLevelPropagationDiscrepancy = sessionConfiguration.isOneLevelPropagationDiscrepancy();

        Map<String, ChangeValueInstance> branchContainsDiscrepantChanges = new HashMap<String, ChangeValueInstance>();

        Map<String, ChangeValueInstance> branchContainsStaleChanges = new HashMap<String, ChangeValueInstance>();

        DomainObjectDiscrepancyStatus originalDiscStatus = null;

        // Unversioned objects give a null result and planned status, so the parent walk below
        // finds no change and does nothing.
        if (Versioning.isVersioned(domainObject.getClass())) {
            VersionedDomainObject versionedObject = (VersionedDomainObject) domainObject;
            originalDiscStatus = versionedObject.getPlannedDiscrepancyStatus();
            // Runs in non-propagating mode with childLevel 0, which fills the two change maps from
            // each version's own status changes; these seed the counter changes carried up the
            // tree.
            result = cleanAllVersions(versionedObject, false, staleVersions, false, branchContainsDiscrepantChanges, branchContainsStaleChanges, 0);

            plannedDiscrepancyStatus = versionedObject.getPlannedDiscrepancyStatus();
            parentBranch = versionedObject.getBranch().getParentBranch();
        }
        // check if delayed discrepancy calculation is used for this persistence unit
        if (sessionConfiguration.isDelayedDiscrepancyCalculationUse() && delayedVersionsForDiscrepanciesCalculation != null) {
            // if so, then version will be added in delayedVersionsForDiscrepanciesCalculation and
            // recalculation for composite parent will be called in
            // calculateDiscrepanciesForCompositeParentsOfDelayedVersions() method

            CompositeVersions compositeVersions = new CompositeVersions();
            // The stale versions map stored here is a HashMap, which the delayed main-branch call
            // casts it back to.
            compositeVersions.setCompositeChild(domainObject);
            compositeVersions.setStaleVersions(staleVersions);
            compositeVersions.setStaleChange(result == null ? false : result.staleChangesMade);
            delayedVersionsForDiscrepanciesCalculation.put(domainObject.getObjectId(), compositeVersions);
        } else {
            Set<DomainObject> startingObjects = new HashSet<DomainObject>();
            try {
                // Level 1 means the versions recorded at list index 0, this object's own, are the
                // ones marked escalated once a parent is found.
                cleanParentDiscrepancies(domainObject, result != null && result.discrepancyChangesMade, result != null && result.staleChangesMade, staleVersions, plannedDiscrepancyStatus, parentBranch, startingObjects,
                        domainObject, isOneLevelPropagationDiscrepancy, branchContainsDiscrepantChanges, branchContainsStaleChanges, true, 1, originalDiscStatus);
                branchContainsDiscrepantChanges = null;
                branchContainsStaleChanges = null;
            } catch (RecursiveLoopException ex) {
                throw new COSERuntimeException(MessageFormat.format(
                        "Cyclic composition relationships in model?  Object found twice following composition parent relationships:\n"
                                + "  Requesting object: {0}\n  Repeated object: {1}", domainObject, ex.repeatedObject),
                        ex);
            } finally {
                branchContainsDiscrepantChanges = null;
                branchContainsStaleChanges = null;
            }
        }
    }

    /**
     * Recalculates the local discrepancy and stale status of all open versions of the given object and updates its
     * planned discrepancy status.
     * 
     * @param domainObject
     * @param propagating
     * @param staleVersions
     * @param cleanStaleStateOnly
     * @param branchContainsDiscrepantChanges
     * @param branchContainsStaleChanges
     * @param childLevel
     * @return whether any discrepancy or stale status changed
     */
    private CleaningResult cleanAllVersions(VersionedDomainObject domainObject, boolean propagating, Map<Branch, StaleVersions> staleVersions, boolean cleanStaleStateOnly,
            Map<String, ChangeValueInstance> branchContainsDiscrepantChanges, Map<String, ChangeValueInstance> branchContainsStaleChanges, int childLevel) {

        // The persistence branch decides which versions of this branch are recent enough to
        // process.
        Branch branch = persistenceBranch;
        boolean anyStaleStateChanges = false;
        boolean anyDiscrepancyChanges = false;
        if (branch != null) {

            // Open versions on this branch and others are read before this object is reset below.
            List<VersionedDomainObject> openVersions = branchManager.getOpenVersions(domainObject, true, branch);
            // update original domain object on current branch

            if (!domainObject.getEntity().getLocalDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.CLEAN)) {
                // This object's own status is reset before the loop, so its version, if included,
                // is re-evaluated from a clean state; local CLEAN, NOT_STALE and not closed are
                // the starting values.
                domainObject.getEntity().setLocalDiscrepancyStatus(DomainObjectDiscrepancyStatus.CLEAN);
            }
            if (!domainObject.getStaleStatus().equals(StaleStatus.NOT_STALE)) {
                domainObject.getEntity().setStaleStatus(StaleStatus.NOT_STALE);
            }
            if (domainObject.getEntity().isClosed()) {
                domainObject.getEntity().setClosed(false);
            }
            // clean planned status for all versions of the same persistence identity
            DomainObjectDiscrepancyStatus plannedDiscrepancyStatus = DomainObjectDiscrepancyStatus.CLEAN;
            // Each processed version adds one holder with its original and new local status,
            // passed to the persister along with the planned change.
            List<LocalStatusHolder> localStatuses = new ArrayList<LocalStatusHolder>();

            VersionedDomainObject versionedChild = null;
            VersionedDomainObject versionedStaleChild = null;
            List<VersionedDomainObject> childDomainObjects = null;
            List<VersionedDomainObject> staleChildDomainObjects = null;
            for (VersionedDomainObject version : openVersions) {
                // Versions on other branches are always processed; versions on this branch only if
                // their revision id is at least the persistence revision's: with persistence
                // revision 50, a version at 40 is skipped and one at 50 kept. Closed versions are
                // always skipped.
                long versionRevId = version.getRevision().getEntity().getObjectId();
                long mainRevId = persistenceRevision.getEntity().getObjectId();

                // skip older revisions on this branch and closed versions
                if ((version.getBranch() != branch || versionRevId >= mainRevId) && !version.getEntity().isClosed()) {
                    int childDiscrepantChangeValue = 0;
                    int childStaleChangeValue = 0;

                    boolean skipCalculateDiscrepantChildCount = false;
                    boolean skipCalculateStaleChildCount = false;

                    // Change values are kept per branch id. The holder's list grows by one version
                    // per level, so the entry at childLevel - 1 is the child processed one level
                    // lower.
                    if (isCounterUpdateRequired) {
                        // check if child change value is required to be propagated and child count is not escalated
                        versionedChild = null;
                        childDomainObjects = null;
                        if (branchContainsDiscrepantChanges.containsKey(version.getBranch().getObjectId())) {
                            childDiscrepantChangeValue = branchContainsDiscrepantChanges.get(version.getBranch().getObjectId()).getChangeValue();
                            childDomainObjects = branchContainsDiscrepantChanges.get(version.getBranch().getObjectId()).getDomainObjects();
                            // At level 0 there is no lower child, so the escalation check below is
                            // skipped; at level 1 index 0 is the original object, at level 2 index
                            // 1 the first parent.
                            if (childLevel != 0) {
                                versionedChild = childDomainObjects.get(childLevel - 1);
                            }
                            // Appending this version lets the next level read it at index
                            // childLevel.
                            childDomainObjects.add(version);
                        }
                        versionedStaleChild = null;
                        staleChildDomainObjects = null;
                        if (branchContainsStaleChanges.containsKey(version.getBranch().getObjectId())) {
                            childStaleChangeValue = branchContainsStaleChanges.get(version.getBranch().getObjectId()).getChangeValue();
                            staleChildDomainObjects = branchContainsStaleChanges.get(version.getBranch().getObjectId()).getDomainObjects();
                            if (childLevel != 0) {
                                versionedStaleChild = staleChildDomainObjects.get(childLevel - 1);
                            }
                            staleChildDomainObjects.add(version);
                        }
                        // If the lower child was already escalated, its change is dropped for this
                        // branch and the count is left as stored.
                        if (versionedChild != null && workerProvider.getDiscrepancyPersister().getOtherIsCountEscalatedBefore(versionedChild)) {
                            skipCalculateDiscrepantChildCount = true;
                            childDiscrepantChangeValue = 0;// No change for given branch
                        }
                        if (versionedStaleChild != null && workerProvider.getDiscrepancyPersister().getOtherIsCountEscalatedBefore(versionedStaleChild)) {
                            skipCalculateStaleChildCount = true;
                            childStaleChangeValue = 0;// No change for given branch
                        }
                    }
                    // The original status comes from the persister rather than from the version,
                    // because this object's own entity was reset to CLEAN above.
                    DomainObjectDiscrepancyStatus originalLocalDiscrepancyStatus = workerProvider.getDiscrepancyPersister().getOtherBranchLocalDiscrepancyStatus(version);
                    DomainObjectDiscrepancyStatus localDiscrepancyStatus = null;

                    DiscrepancyCalculationEvent event = new DiscrepancyCalculationEvent(version, domainObject, version.getBranch(), persistenceBranch, persistenceRevision);
                    // In stale-only mode the local status is kept and the calculator is skipped;
                    // only stale status and counts can change.
                    if (cleanStaleStateOnly) {
                        localDiscrepancyStatus = originalLocalDiscrepancyStatus;
                    } else {
                        workerProvider.getDiscrepancyCalculator().onCalculate(event);
                        localDiscrepancyStatus = event.getLocalDiscrepancyStatusResult();
                    }

                    // Stale versions are grouped by the branch a version was retrieved through; an
                    // entry here means a lower level found stale versions on that branch.
                    StaleVersions staleVersionsInTreeOnBranch = staleVersions.get(version.getRetrievedBranch());
                    boolean hasStaleVersionsInTreeOnBranch = (staleVersionsInTreeOnBranch == null ? false : !staleVersionsInTreeOnBranch.isEmpty());

                    boolean isClean = localDiscrepancyStatus.equals(DomainObjectDiscrepancyStatus.CLEAN);

                    ContainsDiscrepanciesCalculationEvent containsEvent = new ContainsDiscrepanciesCalculationEvent(version, domainObject, childDiscrepantChangeValue, childStaleChangeValue);
                    containsEvent.setCalculatedDiscrepancyStatus(localDiscrepancyStatus);
                    containsEvent.setOriginalDiscrepancyStatus(originalLocalDiscrepancyStatus);
                    // A non-clean version with stale descendants is marked as containing stale but
                    // not discrepant children directly; the calculator runs only to initialise
                    // missing counts.
                    if (!isClean && hasStaleVersionsInTreeOnBranch) {
                        containsEvent.setContainsDiscrepantChildren(false);
                        containsEvent.setContainsStaleChildren(true);
                        if (version.getEntity().getDiscrepantChildCount() == null || version.getEntity().getStaleChildCount() == null) {
                            workerProvider.getDiscrepancyCalculator().onCalculateContainsDiscrepancies(containsEvent);
                        }
                    } else {
                        workerProvider.getDiscrepancyCalculator().onCalculateContainsDiscrepancies(containsEvent);
                    }

                    if (!cleanStaleStateOnly) {
                        // A CLEAN result is raised to CONTAINS_DISCREPANCIES when the children
                        // check reports discrepant children; in stale-only mode the kept status is
                        // not raised.
                        if (isClean) {
                            if (containsEvent.containsDiscrepantChildren()) {
                                localDiscrepancyStatus = DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES;
                                isClean = false;
                            }
                        }
                    }

                    // Every status other than CLEAN and CONTAINS_DISCREPANCIES, such as NEW or
                    // DELETED, counts as a discrepancy on the version itself.
                    boolean hasDirectDiscrepancies = (!localDiscrepancyStatus.equals(DomainObjectDiscrepancyStatus.CLEAN)
                            && !localDiscrepancyStatus.equals(DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES));

                    StaleStatus originalStaleStatus = workerProvider.getDiscrepancyPersister().getOtherBranchStaleStatus(version);
                    StaleStatus staleStatus = originalStaleStatus;

                    // Without a merge in progress the flag stays false, so the merge exception
                    // below never applies.
                    boolean objectIsFromMergeBranch = false;
                    if (branchManager.getMergeSourceBranch() != null) {
                        objectIsFromMergeBranch = branchManager.getMergeSourceBranch().equals(version.getBranch());
                    }

                    // A version with its own discrepancy becomes STALE when cleaning started here,
                    // not when it is being propagated. Otherwise stale children make it
                    // CONTAINS_STALE, a STALE version with direct discrepancies stays STALE, and
                    // with neither it becomes NOT_STALE.
                    if (!propagating && hasDirectDiscrepancies) {
                        if (!objectIsFromMergeBranch) {
                            // exception made for currently merged branch, objects modified there are not marked as
                            // stale
                            // direct descendants of a direct discrepancy are marked as stale
                            staleStatus = StaleStatus.STALE;
                        }
                    } else if (containsEvent.containsStaleChildren()) {
                        // A STALE version without direct discrepancies is lowered to
                        // CONTAINS_STALE even on the merge source branch.
                        if (staleStatus.equals(StaleStatus.STALE)) {
                            if (!hasDirectDiscrepancies) {
                                staleStatus = StaleStatus.CONTAINS_STALE;
                            } else {
                                // stays stale
                            }
                        } else {
                            if (!objectIsFromMergeBranch) {
                                staleStatus = StaleStatus.CONTAINS_STALE;
                            }
                        }
                    } else {
                        // A version with direct discrepancies and no stale children keeps its
                        // stored stale status.
                        if (!hasDirectDiscrepancies) {
                            staleStatus = StaleStatus.NOT_STALE;
                        }
                    }

                    // determine change
                    boolean staleVersionChange = !originalStaleStatus.equals(staleStatus);
                    anyStaleStateChanges = anyStaleStateChanges || staleVersionChange;

                    // The shared stale map is kept in step with the outcome, so higher levels see
                    // which versions on each branch are stale.
                    if (!staleStatus.equals(StaleStatus.NOT_STALE)) {
                        if (staleVersionsInTreeOnBranch == null) {
                            staleVersionsInTreeOnBranch = new StaleVersions();
                            staleVersions.put(version.getRetrievedBranch(), staleVersionsInTreeOnBranch);
                        }
                        staleVersionsInTreeOnBranch.add(version);
                    } else if (staleVersionsInTreeOnBranch != null) {
                        staleVersionsInTreeOnBranch.remove(version);
                    }

                    // The closed flag is read from the persister before scheduling and passed
                    // along with the change.
                    boolean versionIsClosed = workerProvider.getDiscrepancyPersister().getOtherBranchClosedStatus(version);
                    boolean discrepancyChanged = !originalLocalDiscrepancyStatus.equals(localDiscrepancyStatus);

                    anyDiscrepancyChanges |= discrepancyChanged;
                    int discrepantChildCount = workerProvider.getDiscrepancyPersister().getOtherBranchDiscrepantChildCount(version);

                    int staleChildCount = workerProvider.getDiscrepancyPersister().getOtherBranchStaleChildCount(version);
                    if (isCounterUpdateRequired) {
                        // When propagating, incoming change values are added to the counts unless
                        // the lower child was escalated; in non-propagating mode the maps are
                        // seeded instead.
                        if (propagating) {
                            int previousDiscrepantChildCount = discrepantChildCount;
                            if (!skipCalculateDiscrepantChildCount) {
                                discrepantChildCount = discrepantChildCount + childDiscrepantChangeValue;
                            }
                            int previousStaleChildCount = staleChildCount;
                            if (!skipCalculateStaleChildCount) {
                                staleChildCount = staleChildCount + childStaleChangeValue;
                            }
                            
                            // stop propagating the change value further up unless the status changed from or to clean
                            if (!isDiscrepantChangeValueRequired(childDiscrepantChangeValue, previousDiscrepantChildCount, originalLocalDiscrepancyStatus, localDiscrepancyStatus, true)) {
                                // The change stays in the map only when the status crossed CLEAN:
                                // CLEAN to CONTAINS_DISCREPANCIES keeps it, while
                                // CONTAINS_DISCREPANCIES to NEW removes the branch, so higher
                                // levels do not count it.
                                branchContainsDiscrepantChanges.remove(version.getBranch().getObjectId());
                            }
                            if (!isStaleChangeValueRequired(childStaleChangeValue, previousStaleChildCount, originalStaleStatus, staleStatus, true)) {
                                branchContainsStaleChanges.remove(version.getBranch().getObjectId());
                            }
                        } else {
                            // Each version's own transition becomes the starting change for its
                            // branch: CLEAN to NEW puts +1 with the list [version].
                            int currentChildDiscrepantChangeValue = determineDiscrepantChangeValue(originalLocalDiscrepancyStatus, localDiscrepancyStatus, version.getEntity().isDeleted());
                            if (currentChildDiscrepantChangeValue != 0) {
                                List<VersionedDomainObject> children = new ArrayList<VersionedDomainObject>();
                                children.add(version);
                                branchContainsDiscrepantChanges.put(version.getBranch().getObjectId(), new ChangeValueInstance(currentChildDiscrepantChangeValue, children));
                            }
                            int currentChildStaleChangeValue = determineStaleChangeValue(originalStaleStatus, staleStatus);
                            if (currentChildStaleChangeValue != 0) {
                                List<VersionedDomainObject> staleChildren = new ArrayList<VersionedDomainObject>();
                                staleChildren.add(version);
                                branchContainsStaleChanges.put(version.getBranch().getObjectId(), new ChangeValueInstance(currentChildStaleChangeValue, staleChildren));
                            }
                        }
                        // A value of -1 means the children check left the count uninitialised;
                        // otherwise the initialised count replaces the sum above.
                        if (containsEvent.getInitialisedDiscrepantChildCount() != -1) {
                            discrepantChildCount = containsEvent.getInitialisedDiscrepantChildCount();
                        }

                        if (containsEvent.getInitialisedStaleChildCount() != -1) {
                            staleChildCount = containsEvent.getInitialisedStaleChildCount();
                        }
                    }

                    // Scheduled for every processed version, even unchanged, so counts and stale
                    // status are written together with the local status.
                    workerProvider.getDiscrepancyPersister().scheduleOtherBranchDiscrepancyChange(version, localDiscrepancyStatus, DiscrepancyPersister.DiscrepancyProperty.LOCAL, domainObject, originalLocalDiscrepancyStatus,
                            isClean, versionIsClosed, staleStatus, null, false, null, discrepantChildCount, staleChildCount);

                    // The planned status is the sum of all processed versions' local statuses,
                    // starting from CLEAN.
                    plannedDiscrepancyStatus = plannedDiscrepancyStatus.add(localDiscrepancyStatus);
                    LocalStatusHolder localStatusHolder = new LocalStatusHolder();
                    localStatusHolder.setOriginalStatus(originalLocalDiscrepancyStatus);
                    localStatusHolder.setCurrentStatus(localDiscrepancyStatus);
                    localStatuses.add(localStatusHolder);
                }
            }
            // update original domain object on current branch
            if (!cleanStaleStateOnly) {
                // The original planned status and its stored string are read before scheduling;
                // the string decides whether the planned counter format needs rebuilding.
                DomainObjectDiscrepancyStatus originalPlannedDiscrepancyStatus = domainObject.getPlannedDiscrepancyStatus();
                String originalPlannedDiscrepancyStatusAsString = domainObject.getEntity().getPlannedDiscrepancyStatusAsString();

                // With the planned counter in use, a stored string not in counter format forces
                // scheduling even if the summed status is unchanged.
                boolean forcePlannedCounterChange = sessionConfiguration.isPlannedDiscrepancyCounterUse()
                        && !new DomainObjectDiscrepancyStatusCounterHandler().isStatusInCounterFormat(originalPlannedDiscrepancyStatusAsString.toString());

                if (!originalPlannedDiscrepancyStatus.equals(plannedDiscrepancyStatus) || forcePlannedCounterChange) {
                    if (forcePlannedCounterChange) {
                        // On a forced rebuild the original statuses are set to null, so every
                        // holder is handed to the persister without a previous value.
                        for (LocalStatusHolder statusHolder : localStatuses) {
                            statusHolder.setOriginalStatus(null);
                        }
                    }
                    workerProvider.getDiscrepancyPersister().scheduleThisBranchDiscrepancyChange(domainObject, plannedDiscrepancyStatus, DiscrepancyPersister.DiscrepancyProperty.PLANNED, localStatuses, false, null, 0);
                }
            }
        }
        return new CleaningResult(anyDiscrepancyChanges, anyStaleStateChanges);
    }

    private void cleanParentDiscrepancies(DomainObject domainObject, boolean discrepancyChange, boolean staleChange, Map<Branch, StaleVersions> staleVersions,
            DomainObjectDiscrepancyStatus plannedDiscrepancyStatus, Branch parentBranch, Set<DomainObject> startingObjects, DomainObject loopDetector, boolean isOneLevelPropagationDiscrepancy,
            Map<String, ChangeValueInstance> branchContainsDiscrepantChanges, Map<String, ChangeValueInstance> branchContainsStaleChanges, boolean isImmediateParent, int childLevel,
            DomainObjectDiscrepancyStatus originalDiscrepancyStatus) throws RecursiveLoopException {
        boolean foundParent = false;
        int propagationLevelCounter = 0;
        // With no status change and no pending counter change, nothing is propagated and the
        // object is not added as a starting object either.
        if (discrepancyChange || staleChange || !branchContainsDiscrepantChanges.isEmpty() || !branchContainsStaleChanges.isEmpty()) {
            for (String parentRelation : domainObject.getEntity().getCompositeParentRelations()) {
                domainObject.getEntity().reconcileBackReference(parentRelation);
            }

            Set<? extends InventoryEntity> compositionParentEntities = domainObject.getEntity().getCompositionParents();

            boolean isParentFromRevisionKey = false;
            // The entity must return a non-null parent set; an empty one for a deleted entity is
            // replaced by the parents stored on another branch.
            if (compositionParentEntities.isEmpty()) {
                if (((VersionedInventoryEntity) domainObject.getEntity()).isDeleted()) {
                    // set compositionParents from revision
                    compositionParentEntities = workerProvider.getDiscrepancyPersister().getOtherBranchCompositionParents((VersionedDomainObject) domainObject);
                    isParentFromRevisionKey = true;
                }
            }

            if (compositionParentEntities != null && !compositionParentEntities.isEmpty()) {
                // Snapshots of the incoming maps; every parent starts from copies of these, not
                // from what an earlier sibling's pass left behind.
                Map<String, ChangeValueInstance> originalBranchContainsDiscrepantChanges = new HashMap<String, ChangeValueInstance>(branchContainsDiscrepantChanges);
                Map<String, ChangeValueInstance> originalBranchContainsStaleChanges = new HashMap<String, ChangeValueInstance>(branchContainsStaleChanges);
                for (InventoryEntity compositionParentEntity : compositionParentEntities) {

                    DomainObject compositionParent = null;
                    // A parent entity that cannot produce a domain object is skipped and does not
                    // count as found.
                    try {
                        compositionParent = compositionParentEntity.getDomainObject();
                    } catch (Exception e) {
                        // no valid domain object returned. For example cannot find entity wrapper
                        // domain object
                        continue;
                    }
                    // The loop detector is the object the public call started from; reaching it
                    // again as a parent throws.
                    if (compositionParent == loopDetector) {
                        throw new RecursiveLoopException(domainObject);
                    }

                    propagationLevelCounter++;
                    // Fresh copies per parent, so one parent's cleanAllVersions pass can append
                    // versions and drop branches without affecting its siblings.
                    Map<String, ChangeValueInstance> dupBranchContainsDiscrepantChanges = copyChangeValues(originalBranchContainsDiscrepantChanges);
                    Map<String, ChangeValueInstance> dupBranchContainsStaleChanges = copyChangeValues(originalBranchContainsStaleChanges);

                    // Transient and unversioned parents, or all parents when there is no planned
                    // status, are skipped without counting as found.
                    if (workerProvider.isTransient(compositionParent) || plannedDiscrepancyStatus == null || !Versioning.isVersioned(compositionParent.getClass())) {
                        continue;
                    }
                    foundParent = true;
                    VersionedDomainObject versionedParent = (VersionedDomainObject) compositionParent;
                    // A deleted parent counts as found but stops the walk of the remaining
                    // parents.
                    if (versionedParent.getEntity().isDeleted()) {
                        break;
                    }

                    // Pending counter changes alone are enough to re-clean a parent even when no
                    // status changed.
                    boolean isDiscrepantOrStaleChildCountUpdateRequired = !dupBranchContainsDiscrepantChanges.isEmpty() || !dupBranchContainsStaleChanges.isEmpty();

                    if (discrepancyChange || staleChange || isDiscrepantOrStaleChildCountUpdateRequired) {
                        DomainObjectDiscrepancyStatus originalDiscStatus = versionedParent.getPlannedDiscrepancyStatus();
                        // Any status other than CLEAN in the child's planned status counts as
                        // discrepant for the parent.
                        CleaningResult result = propagatePlannedDiscrepancyChange((VersionedDomainObject) domainObject, versionedParent, staleVersions, plannedDiscrepancyStatus != DomainObjectDiscrepancyStatus.CLEAN,
                                discrepancyChange, staleChange, dupBranchContainsDiscrepantChanges, dupBranchContainsStaleChanges, isImmediateParent, childLevel);

                        DomainObjectDiscrepancyStatus plannedDiscrepancyStatusAfterPropogate = versionedParent.getPlannedDiscrepancyStatus();
                        boolean discrepChangedOnPropogate = !originalDiscStatus.equals(plannedDiscrepancyStatusAfterPropogate);

                        // In one-level mode every processed parent becomes a starting object and
                        // the walk stops there.
                        if (isOneLevelPropagationDiscrepancy) {
                            if (propagationLevelCounter > 0) {
                                startingObjects.add(compositionParent);
                            }
                        } else {
                            // Parents taken from another branch are only climbed further if their
                            // planned status changed.
                            if (isParentFromRevisionKey && !discrepChangedOnPropogate) {
                                continue;
                            } else {
                                // The recursion uses the parent's own cleaning result and the
                                // copies it changed, one level higher, so the next level reads
                                // this parent's version at index childLevel.
                                cleanParentDiscrepancies(compositionParent, result.discrepancyChangesMade, result.staleChangesMade, staleVersions, plannedDiscrepancyStatusAfterPropogate, parentBranch,
                                        startingObjects, loopDetector, isOneLevelPropagationDiscrepancy, dupBranchContainsDiscrepantChanges, dupBranchContainsStaleChanges, false, childLevel + 1,
                                        originalDiscStatus);
                            }
                        }
                    }
                }
            }
            // Once a parent was found, the version recorded for this level in each branch is
            // marked as escalated; the size check skips lists too short to hold an entry at
            // childLevel - 1.
            if (foundParent) { // updating the current object only if the parent is updated
                for (ChangeValueInstance cvInstance : branchContainsDiscrepantChanges.values()) {
                    if (cvInstance.getDomainObjects().size() >= childLevel) {
                        VersionedDomainObject vDO = cvInstance.getDomainObjects().get(childLevel - 1);
                        workerProvider.getDiscrepancyPersister().updateOtherIsCountEscalatedBefore(vDO);
                    }
                }
                for (ChangeValueInstance cvInstance : branchContainsStaleChanges.values()) {
                    if (cvInstance.getDomainObjects().size() >= childLevel) {
                        VersionedDomainObject vDO = cvInstance.getDomainObjects().get(childLevel - 1);
                        workerProvider.getDiscrepancyPersister().updateOtherIsCountEscalatedBefore(vDO);
                    }
                }
            }
            // An object whose parents were all skipped, or which has none, becomes a starting
            // object.
            if (!foundParent) {
                startingObjects.add(domainObject);
            }
        }

    }

    private CleaningResult propagatePlannedDiscrepancyChange(VersionedDomainObject childObject, VersionedDomainObject parentObject, Map<Branch, StaleVersions> staleVersions, boolean childDiscrepant,
            boolean discrepancyChange, boolean staleChange, Map<String, ChangeValueInstance> branchContainsDiscrepantChanges, Map<String, ChangeValueInstance> branchContainsStaleChanges,
            boolean isImmediateParent, int childLevel) {
        // The parent's planned status is read before linking or unlinking the child, so the
        // decision uses its earlier value.
        DomainObjectDiscrepancyStatus currentPlannedStatus = parentObject.getEntity().getPlannedDiscrepancyStatus();
        boolean cleanPerformed = false;
        CleaningResult result = new CleaningResult(false, false);
        // A discrepant child is linked to the parent; a full clean is needed only while the
        // parent's planned status is still CLEAN.
        if (childDiscrepant) {
            workerProvider.getDiscrepancyPersister().addPlannedChildDiscrepancy(childObject, parentObject);
            if (currentPlannedStatus == DomainObjectDiscrepancyStatus.CLEAN) {
                result = cleanAllVersions(parentObject, true, staleVersions, false, branchContainsDiscrepantChanges, branchContainsStaleChanges, childLevel);
                cleanPerformed = true;
            }
        } else {
            // A clean child is unlinked; a full clean is needed only if no discrepant children
            // remain and the parent is still CONTAINS_DISCREPANCIES.
            boolean noRemainingDiscrepantChildren = workerProvider.getDiscrepancyPersister().clearPlannedChildDiscrepancy(childObject, parentObject);
            if (noRemainingDiscrepantChildren && currentPlannedStatus == DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES) {
                result = cleanAllVersions(parentObject, true, staleVersions, false, branchContainsDiscrepantChanges, branchContainsStaleChanges, childLevel);
                cleanPerformed = true;
            }
        }
        // Every other case still runs a stale-only pass, so the parent's stale status and counts
        // are updated even when its discrepancy status stays.
        if (!cleanPerformed) {
            result = cleanAllVersions(parentObject, true, staleVersions, true, branchContainsDiscrepantChanges, branchContainsStaleChanges, childLevel);

        }
        return result;
    }

    /**
     * Unchecked, so it can pass up through the recursive walks; the public entry points catch it
     * and rethrow a COSERuntimeException.
     */
    private static class RecursiveLoopException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * The object whose parent or child turned out to be the starting object, named in the
         * wrapped message.
         */
        private final DomainObject repeatedObject;

        private RecursiveLoopException(DomainObject repeatedObject) {
            this.repeatedObject = repeatedObject;
        }

    }

    /**
     * Tells the parent walk whether any version changed its local discrepancy or stale status,
     * which decides whether the next level up has to be processed.
     */
    private static class CleaningResult {

        final boolean discrepancyChangesMade;
        final boolean staleChangesMade;

        public CleaningResult(boolean discrepancyChangesMade, boolean staleChangesMade) {
            this.discrepancyChangesMade = discrepancyChangesMade;
            this.staleChangesMade = staleChangesMade;
        }

    }

    /**
     * A mutable int holder, so a walk can clear a change value in its own copy before passing it
     * to a recursive call.
     */
    private class CounterInteger {

        int value;

        public CounterInteger(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    /**
     * This method will determine if the status change requires transiting ancestors versions updates too. This should
     * be done only to <b>CLEAN</b>-><b>NOT_CLEAN</b> and <b>NOT_CLEAN</b>->CLEAN statuses change.
     * 
     */
    private boolean isDiscrepantChangeValueRequired(int changeValue, int currentCounter, DomainObjectDiscrepancyStatus previousStatus, DomainObjectDiscrepancyStatus newStatus,
            boolean isNewCounterRequireChangeValue) {
        // Only the statuses decide: a change counts when it leaves or reaches CLEAN. CLEAN to NEW
        // gives true, NEW to REINSTATE false, and an unchanged status false.
        boolean isRequired = false;
        // (previousStatus != newStatus) -> status change from new to reinstate is not propagated
        if (previousStatus != newStatus) {
                if (previousStatus.equals(DomainObjectDiscrepancyStatus.CLEAN) || newStatus.equals(DomainObjectDiscrepancyStatus.CLEAN)) {
                    isRequired = true;
                } 
        }
        return isRequired;
    }

    /**
     * A stale change counts only when it leaves or reaches NOT_STALE: NOT_STALE to STALE is true,
     * STALE to CONTAINS_STALE is false.
     */
    private boolean isStaleChangeValueRequired(int changeValue, int currentCounter, StaleStatus previousStatus, StaleStatus newStatus, boolean isNewCounterRequireChangeValue) {
        boolean isRequired = false;
        if (previousStatus != newStatus) {
            if (previousStatus.equals(StaleStatus.NOT_STALE) || newStatus.equals(StaleStatus.NOT_STALE)) {
                isRequired = true;
            }
        }
        return isRequired;
    }

    /**
     * A change to CLEAN gives -1 and a change from CLEAN +1; a change between two non-clean
     * statuses gives 0. An unchanged NEW gives +1, or -1 when deleted; unchanged DELETED or
     * REINSTATE give +1, and other unchanged statuses 0.
     */
    private int determineDiscrepantChangeValue(DomainObjectDiscrepancyStatus originalStatus, DomainObjectDiscrepancyStatus currentStatus, boolean isDeleted) {
        int changeValue = 0;
        if (originalStatus != currentStatus) {
            if (DomainObjectDiscrepancyStatus.CLEAN.equals(currentStatus)) {
                changeValue = -1;
            } else if (DomainObjectDiscrepancyStatus.CLEAN.equals(originalStatus)) {
                changeValue = 1;
            }
        } else {
            // if nothing got modified with discrepant status, then if the original status is new
            if (DomainObjectDiscrepancyStatus.NEW.equals(currentStatus)) {
                if (isDeleted) {
                    changeValue = -1;
                } else {
                    changeValue = 1;
                }
            } else if (DomainObjectDiscrepancyStatus.DELETED.equals(currentStatus)) {
                changeValue = 1;
            } else if (DomainObjectDiscrepancyStatus.REINSTATE.equals(currentStatus)) {
                changeValue = 1;
            }

        }
        return changeValue;
    }

    /**
     * Leaving NOT_STALE gives +1, going from STALE or CONTAINS_STALE to NOT_STALE gives -1, and a
     * move between STALE and CONTAINS_STALE or no change gives 0.
     */
    private int determineStaleChangeValue(StaleStatus originalStatus, StaleStatus currentStatus) {
        int changeValue = 0;
        if (!originalStatus.equals(currentStatus)) {
            if (originalStatus.equals(StaleStatus.NOT_STALE)) {
                changeValue = 1;
            } else if ((originalStatus.equals(StaleStatus.STALE) || originalStatus.equals(StaleStatus.CONTAINS_STALE)) && currentStatus.equals(StaleStatus.NOT_STALE)) {
                changeValue = -1;
            }
        }
        return changeValue;
    }
}
