/*
 * Merges versioned domain objects from a source branch into a target branch, or, when merge
 * requests are registered, merges only the requested objects from a source branch or revision. It
 * reports SUCCESS or FAILURE together with the exceptions that caused the failure. A full silent
 * merge starts from the branch's starting-object deltas. A first pass copies attributes and
 * composition trees recursively, and a second pass rewires aggregation and association links; only
 * if no delta failed are the queued new objects persisted and the source branch closed. A partial
 * merge builds a difference tree from the requests and walks it in the same two passes inside an
 * inner worker. In both paths the composite pass must finish before the link pass, because the
 * link pass expects every composite object to exist already.
 */
package com.veldetia.cose.session;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.MergeConstraintException;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.utils.MergeUtilities;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.VersionedContextDelta;
import com.veldetia.cose.versions.VersionedDifferenceObject;
import com.veldetia.cose.versions.VersionedDifferenceRelation;
import com.veldetia.cose.versions.VersionedDifferenceRequest;
import com.veldetia.cose.versions.VersionedDifferenceTree;
import com.veldetia.cose.versions.VersionedDifferenceWalker;
import com.veldetia.cose.versions.VersionedDifferenceWalkerParameters;
import com.veldetia.cose.versions.VersionedObjectDelta;
import com.veldetia.cose.versions.VersionedQueryContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the options exposed through MergeParameters and the registered merge requests. The
 * recursive helpers of a full merge share state through the fields mergedObjects and
 * processedNonComposite, and silentMerge resets both fields at the start, so one instance runs one
 * merge at a time.
 */
public class DomainObjectMerger implements MergeParameters {

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainObjectMerger.class);

    /**
     * Selects the interactive path, which always throws, or the silent default. A null value
     * counts as silent, because merge compares INTERACTIVE.equals(mergeType).
     */
    private MergeType mergeType;
    private final DomainManager domainManager;
    private final DomainObjectAttributeMerger attributeMerger;

    /**
     * Target-side result for every object id handled in the composite pass of a full merge.
     * Recursion uses it to reuse a child that was already merged from another starting object
     * instead of creating it twice, and to stop on cycles.
     */
    private Map<String, VersionedDomainObject> mergedObjects;
    /**
     * Ids of target objects whose aggregation and association links have already been merged. Both
     * the second pass and its recursion check it, so each object is linked only once per merge.
     */
    private List<String> processedNonComposite;

    private boolean considerDiscrepancyStatuses;
    private boolean useRelationHash;
    /**
     * Result of the latest relation-hash comparison in mergeNonCompositeRelations. It is written
     * for each relation just before it is read, and it is only consulted while useRelationHash is
     * on.
     */
    private boolean isRelationHashValueSame;
    private boolean restoreAsUndelete;
    private boolean includeMandatoryRelationship;

    /**
     * Objects chosen for a partial merge, keyed by object id. The map is created lazily, so it
     * stays null until the first request is added. A non-empty map switches merge to the partial
     * path.
     */
    private Map<String, MergeRequest> mergeRequests;

    private final MergeUtilities mergeUtilities;

    /**
     * Relation hashing starts off. The other flags keep their false default until a setter changes
     * them.
     */
    public DomainObjectMerger(final DomainManager domainManager, final DomainObjectAttributeMerger attributeMerger, MergeUtilities mergeUtilities) {
        this.domainManager = domainManager;
        this.attributeMerger = attributeMerger;
        this.mergeUtilities = mergeUtilities;
        this.useRelationHash = false;
    }

    /**
     * Same as the three-argument constructor, but it also sets whether matching relation hashes
     * may skip the comparison of aggregation and association links.
     */
    public DomainObjectMerger(final DomainManager domainManager, final DomainObjectAttributeMerger attributeMerger, MergeUtilities mergeUtilities, boolean useRelationHash) {
        this.domainManager = domainManager;
        this.attributeMerger = attributeMerger;
        this.mergeUtilities = mergeUtilities;
        this.useRelationHash = useRelationHash;
    }

    public void setMergeType(MergeType mergeType) {
        this.mergeType = mergeType;
    }

    public void setMergeConflictListener(MergeConflictListener mergeConflictListener) {
        // TODO Implement support for interactive merge
    }

    @Override
    public void addMergeRequest(VersionedDomainObject domainObject) {
        // Wraps the object in a default MergeRequest. Whether that default includes composite
        // children is decided by MergeRequest.
        addMergeRequest(new MergeRequest(domainObject));
    }

    @Override
    public void addMergeRequest(MergeRequest request) {
        // Created on first use, so a merger with no requests keeps a null map and merge takes the
        // full path.
        if (mergeRequests == null) {
            mergeRequests = new HashMap<String, MergeRequest>();
        }
        // Requests are keyed by object id, so a second request for the same object replaces the
        // first.
        mergeRequests.put(request.getObjectId(), request);
    }

    @Override
    public void removeMergeRequest(VersionedDomainObject domainObject) {

        // Builds a new map without the matching id and swaps it in. Requests are compared by
        // object id only, so a different instance with the same id is dropped as well.
        Map<String, MergeRequest> tempRequests = new HashMap<>();
        for (MergeRequest request : mergeRequests.values()) {
            if (!request.getObjectId().equals(domainObject.getObjectId())) {
                tempRequests.put(request.getObjectId(), request);
            }
        }
        mergeRequests = tempRequests;
    }

    @Override
    public boolean considerDiscrepancyStatuses() {
        return considerDiscrepancyStatuses;
    }

    @Override
    public void setConsiderDiscrepancyStatuses(boolean considerDiscrepancyStatuses) {
        this.considerDiscrepancyStatuses = considerDiscrepancyStatuses;
    }

    @Override
    public boolean useRelationHash() {
        return useRelationHash;
    }

    @Override
    public void setUseRelationHash(boolean useRelationHash) {
        this.useRelationHash = useRelationHash;
    }

    @Override
    public boolean restoreAsUndelete() {
        return restoreAsUndelete;
    }

    @Override
    public void setRestoreAsUndelete(boolean restoreAsUndelete) {
        this.restoreAsUndelete = restoreAsUndelete;
    }

    @Override
    public boolean includeMandatoryRelationship() {
        return includeMandatoryRelationship;
    }

    @Override
    public void setIncludeMandatoryRelationship(boolean includeMandatoryRelationship) {
        this.includeMandatoryRelationship = includeMandatoryRelationship;
    }

    /**
     * Runs the silent merge unless the type is INTERACTIVE. With at least one merge request, a
     * fresh worker runs a partial merge; otherwise the whole source branch is merged and, on
     * success, closed.
     */
    public MergeResult merge(final Branch sourceBranch, final Branch targetBranch) {
        if (MergeType.INTERACTIVE.equals(mergeType)) {
            return interactiveMerge(sourceBranch, targetBranch);
        } else {   // Default to SILENT merge
            boolean partialMerge = (mergeRequests != null && !mergeRequests.isEmpty());
            if (partialMerge) {
                return new PartialMergeWorker().silentPartialMerge(domainManager, attributeMerger, sourceBranch, targetBranch, mergeRequests, mergeUtilities);
            }
            return silentMerge(sourceBranch, targetBranch);
        }
    }

    /**
     * A revision can only be merged partially. Without requests this throws, because the full
     * merge works from a branch's starting objects.
     */
    public MergeResult merge(final Revision sourceRevision, final Branch targetBranch) {
        if (MergeType.INTERACTIVE.equals(mergeType)) {
            return interactiveMerge(sourceRevision, targetBranch);
        } else {   // Default to SILENT merge
            boolean partialMerge = (mergeRequests != null && !mergeRequests.isEmpty());
            if (partialMerge) {
                return new PartialMergeWorker().silentPartialMerge(domainManager, attributeMerger, sourceRevision, targetBranch, mergeRequests, mergeUtilities);
            }
            throw new UnsupportedOperationException("Full merge from source revision is not supported. Please specify at least one mergeRequest.");
        }
    }

    private MergeResult interactiveMerge(final Branch sourceBranch, final Branch targetBranch) {
        // TODO: Implement support for interactive merge
        throw new UnsupportedOperationException("Performing a merge in interactive mode is not yet supported");
    }

    private MergeResult interactiveMerge(final Revision sourceRevision, final Branch targetBranch) {
        // TODO: Implement support for interactive merge
        throw new UnsupportedOperationException("Performing a merge in interactive mode is not yet supported");
    }

    /**
     * Full silent merge. Every starting delta goes through the composite pass and then the link
     * pass. A delta that throws COSERuntimeException is recorded and is skipped in the link pass.
     * New objects are persisted, and the source branch closed, only when no delta failed in either
     * pass.
     */
    private MergeResult silentMerge(final Branch sourceBranch, final Branch targetBranch) {
        LOGGER.info("Performing a silent merge from source branch name = {} to target branch name = {}", sourceBranch.getName(), targetBranch.getName());

        // Keyed by exception message, so two failures with the same message keep only the later
        // exception.
        Map<String, Exception> reasons = new HashMap<>();

        // Objects created or restored during the merge, keyed by object id. Insertion order is
        // kept, so they are persisted in the order in which they were discovered.
        Map<String, VersionedDomainObject> delayedPersists = new LinkedHashMap<>();
        // Reset for each merge, because the recursive helpers read and write these fields across
        // all deltas.
        mergedObjects = new HashMap<>();
        processedNonComposite = new ArrayList<>();

        // Both passes look up objects on the target branch and make their changes there.
        domainManager.setQueryingBranch(targetBranch);
        domainManager.setPersistenceBranch(targetBranch);

        // Find all the starting points for the merge, i.e. branch creation root objects on the source and target branch
        List<VersionedObjectDelta<VersionedDomainObject>> objectDeltas = domainManager.getBranchManager().getStartingObjects(sourceBranch);
        // Deltas that threw in either pass. A single entry blocks persisting and branch closing
        // for the whole merge.
        List<VersionedObjectDelta<VersionedDomainObject>> failedDeltas = new ArrayList<>();

        VersionedDomainObject sourceObject;
        VersionedDomainObject targetObject;

        // Persist any composite related objects on the target branch which were mounted on the source branch
        // and which now need merging in
        for (final VersionedObjectDelta<VersionedDomainObject> objectDelta : objectDeltas) {
            try {
                sourceObject = objectDelta.getSourceObject();
                targetObject = objectDelta.getTargetObject();
                if (sourceObject == null && targetObject == null) {
                    continue;    // unlikely combination of states, possibly not needed, but best to be safe
                }

                // A delta already reached as a composite child of an earlier starting object is
                // not merged again.
                if (!mergedObjects.containsKey(objectDelta.getObjectId())) {
                    // The true flag marks this as a starting object, so a newly added one is taken
                    // over as it is instead of being cloned.
                    targetObject = mergeAttributesAndCompositeRelations(sourceBranch, targetBranch, sourceObject, targetObject,
                    new HashSet<VersionedDomainObject>(), delayedPersists, true, false);
                    // Only a delta that already had a target gets the merged result written back,
                    // so the link pass sees a restored instance. For a new object the target stays
                    // null, and the link pass finds the object in delayedPersists instead.
                    if (objectDelta.getTargetObject() != null) {
                        objectDelta.replaceTargetObject(targetObject);
                    }
                }
            } catch (COSERuntimeException cre) {
                reasons.put(cre.getMessage(), cre);
                failedDeltas.add(objectDelta);
            }
        }

        // Connect up any aggregations or association (non-composite) links between the newly persisted composite objects
        // that were not already persisted when they came across in the above operation
        for (final VersionedObjectDelta<VersionedDomainObject> objectDelta : objectDeltas) {
            // A delta that failed the composite pass is not linked, because its target side may be
            // incomplete.
            if (!failedDeltas.contains(objectDelta)) {
                try {

                    sourceObject = objectDelta.getSourceObject();
                    targetObject = objectDelta.getTargetObject();
                    // A delta deleted on the source has nothing to link; its target removal was
                    // already issued in the composite pass.
                    if (sourceObject != null) {
                        domainManager.setQueryingBranch(targetBranch);
                        // Skips objects already linked recursively through another delta's
                        // composition tree.
                        if (!processedNonComposite.contains(objectDelta.getObjectId())) {
                            mergeNonCompositeRelations(sourceBranch, targetBranch, sourceObject, targetObject, new HashSet<VersionedDomainObject>(),
                            delayedPersists);
                        }
                    }
                } catch (COSERuntimeException cre) {
                    reasons.put(cre.getMessage(), cre);
                    failedDeltas.add(objectDelta);
                }
            }
        }

        // If any delta failed, the queued creations are not persisted and the source branch stays
        // open; the result code still reports FAILURE.
        if (failedDeltas.isEmpty()) {
            for (final VersionedDomainObject delayedPersist : delayedPersists.values()) {
                domainManager.persist(delayedPersist);
            }

            // Records on the open revision which branch its changes came from, before the source
            // branch is closed.
            domainManager.getOpenRevision().setSourceBranch(sourceBranch);
            LOGGER.info("Silent merge complete, closing source branch {}", sourceBranch.getName());
            domainManager.getBranchManager().closeBranch(sourceBranch);
        }

        MergeResult.ResultCode overallResultCode = failedDeltas.isEmpty() ? MergeResult.ResultCode.SUCCESS : MergeResult.ResultCode.FAILURE;

        return new MergeResultImpl(overallResultCode, reasons);
    }

    /**
     * Composite pass for one object. The method decides between delete, create and update by which
     * side is null, and records the result in mergedObjects. It then walks every composition
     * relation of the source object, recursing into the children and relinking them on the target.
     * isStartingObject and startingObjIsNew choose between reuse and cloning: a new starting
     * object and every new child below it are reused as they are, while new children under an
     * existing parent are cloned to the branch. The method returns the target-side object, which
     * for a created object is the queued instance.
     */
    private VersionedDomainObject mergeAttributesAndCompositeRelations(final Branch sourceBranch, final Branch targetBranch, VersionedDomainObject sourceObject,
    VersionedDomainObject targetObject, Set<VersionedDomainObject> discoveredAddedOrUpdatedSourceObjects,
    Map<String, VersionedDomainObject> delayedPersists, boolean isStartingObject, boolean startingObjIsNew) {

        // Set for a created object. It has no target-side children to compare against yet.
        boolean newTargetObject = false;
        boolean startingObjWasNew = startingObjIsNew;

        VersionedDomainObject targetObjectResult = targetObject;
        // Deleted on the source: the target removal is issued now. With no source object, no
        // relations are walked afterwards.
        if (sourceObject == null) { // the object must have been deleted on the source branch
            if (targetObjectResult == null) {
                throw new COSERuntimeException("Source and target object both null.");
            }
            domainManager.remove(targetObjectResult);
            LOGGER.trace("Object id = {} will be deleted as part of the merge (as well as any composite children) ", targetObjectResult.getObjectId());
        } else if (targetObjectResult == null) { // the object must have been added on the source branch

            // Marked as seen so that later recursion within this delta treats it as handled.
            discoveredAddedOrUpdatedSourceObjects.add(sourceObject);

            if (isStartingObject) { // a new starting object and its composite children are taken over as they are,
                startingObjWasNew = true; // other new objects are cloned to the target branch
            }
            if (startingObjWasNew) {
                targetObjectResult = sourceObject;
            } else {
                targetObjectResult = mergeUtilities.cloneToBranch(sourceObject, domainManager, attributeMerger);
            }

            // Queued rather than persisted, so nothing is written if another delta fails.
            delayedPersists.put(targetObjectResult.getObjectId(), targetObjectResult);
            newTargetObject = true;
            LOGGER.trace("Object id = {} will be created as part of the merge", targetObjectResult.getObjectId());
        } else { // the object exists on both the source and the target branches, so merge the attributes from source to target
            // An exact class match is required; a subclass on one side counts as a mismatch.
            if (sourceObject.getClass() != targetObjectResult.getClass()) {
                throw new COSERuntimeException("Attempting to merge 2 objects of different types");
            }

            // A target that is being undeleted is first restored from the source. The restored
            // instance is queued for persisting and replaces the target for the rest of this call.
            if (targetObjectResult.getEntity().isUndeleting()) {
                targetObjectResult = (VersionedDomainObject)mergeUtilities.restore(targetObjectResult, sourceObject, domainManager, attributeMerger);
                delayedPersists.put(targetObjectResult.getObjectId(), targetObjectResult);
            }

            // Each source object is handled at most once per starting delta. Attributes are copied
            // only when the source object's branch equals sourceBranch; other source objects are
            // only marked as seen.
            if (!discoveredAddedOrUpdatedSourceObjects.contains(sourceObject)) {
                if (sourceObject.getBranch().equals(sourceBranch)) {
                    attributeMerger.merge(domainManager, sourceObject, targetObjectResult);
                    LOGGER.trace("Object id = {} will be updated as part of the merge", targetObjectResult.getObjectId());
                }
                discoveredAddedOrUpdatedSourceObjects.add(sourceObject);
            }
        }
        // Recorded before the children are walked, so a path that leads back to this id finds it
        // and does not recurse again.
        mergedObjects.put(targetObjectResult.getObjectId(), targetObjectResult);

        List<VersionedDomainObject> unprocessedTargetObjects = null;

        if (sourceObject != null) {

            // Only composition relations are handled here. Aggregations and associations wait for
            // the link pass, when all composite objects exist.
            for (final RelationMetaData relationMetaData : sourceObject.getClassMetaData().getRelationMetaData().values()) {
                if (!RelationCategory.COMPOSITION.equals(relationMetaData.getRelationType())) {
                    continue;
                }

                Collection<VersionedDomainObject> relatedSourceObjects = MergeUtils.getRelatedObjects(sourceObject, relationMetaData.getRelationName());
                // A newly created target has no children of its own to match, so its side is
                // treated as empty and every source child gets linked.
                Collection<VersionedDomainObject> relatedTargetObjects = newTargetObject ? null : MergeUtils.getRelatedObjects(targetObjectResult, relationMetaData.getRelationName());

                // First, add all the related objects on the source branch to the related objects on the target branch (unless they have been removed on the source branch)
                VersionedDomainObject relatedTargetObject;
                VersionedDomainObject relatedTargetObject1;
                // Starts as a copy of the target's children. Each child matched by a source child
                // is taken out, and whatever remains is unlinked afterwards.
                unprocessedTargetObjects = relatedTargetObjects == null ? null : new ArrayList<VersionedDomainObject>(relatedTargetObjects);
                if (relatedSourceObjects != null && !relatedSourceObjects.isEmpty()) {
                    for (final VersionedDomainObject relatedSourceObject : relatedSourceObjects) {
                        // Matching ignores revision ids, so the same object at different revisions
                        // counts as present on both sides. Example: source children A and B,
                        // target children A and C. A is matched and recursed into, B is created or
                        // reused and then linked, and C remains in the list and is unlinked.
                        if (relatedTargetObjects != null &&
                        (relatedTargetObject = MergeUtils.domainObjectExistsInsearchCollectionIgnoringRevisionId(relatedSourceObject, relatedTargetObjects)) != null) {
                            unprocessedTargetObjects.remove(relatedTargetObject);
                            // Unless the object has already been processed as part of a previous Delta check if we need to update its attribuites and composite relations
                            if (!discoveredAddedOrUpdatedSourceObjects.contains(relatedSourceObject) && !mergedObjects.containsKey(relatedTargetObject.getObjectId())) {
                                mergeAttributesAndCompositeRelations(sourceBranch, targetBranch, relatedSourceObject, relatedTargetObject,
                                discoveredAddedOrUpdatedSourceObjects, delayedPersists, false, startingObjWasNew);
                            }
                            continue;

                        } else if ((relatedTargetObject1 = mergedObjects.get(relatedSourceObject.getObjectId())) == null) {

                            relatedTargetObject1 = mergeAttributesAndCompositeRelations(sourceBranch, targetBranch, relatedSourceObject, null,
                            discoveredAddedOrUpdatedSourceObjects, delayedPersists, false, startingObjWasNew);

                        }
                        if (relatedTargetObject1 == null) {
                            throw new COSERuntimeException("Expected target object to have been created");
                        }

                        // Single-valued compositions are set, replacing any current value;
                        // multi-valued ones get the child added.
                        if (!relationMetaData.isMultiple()) {
                            targetObjectResult.setRelation(relationMetaData.getRelationName(), relatedTargetObject1);
                        } else {
                            targetObjectResult.addRelatedObject(relationMetaData.getRelationName(), relatedTargetObject1);
                        }
                    }
                }

                // Second, remove any of the related objects on the target branch that are not related to that same object on the source branch
                if (unprocessedTargetObjects != null) {
                    // Target children with no counterpart on the source are unlinked from this
                    // parent.
                    for (final VersionedDomainObject unprocessedTargetObject : unprocessedTargetObjects) {
                        targetObjectResult.removeRelatedObject(relationMetaData.getRelationName(), unprocessedTargetObject);
                    }
                }
            }
        }

        return targetObjectResult;
    }

    /**
     * Link pass for one object. It finds the target counterpart and marks it processed. For each
     * relation of the source object it then either descends into composition children or syncs
     * aggregation and association links: missing links are added and unmatched ones removed, so
     * the target ends up linking what the source links. It throws when the target object or any
     * composite child is missing, because the composite pass should already have created them.
     */
    private void mergeNonCompositeRelations(final Branch sourceBranch, final Branch targetBranch, VersionedDomainObject sourceObject, VersionedDomainObject targetObject,
    Set<VersionedDomainObject> discoveredAddedOrUpdatedSourceObjects, Map<String, VersionedDomainObject> delayedPersists) {

        // Kept to record whether a target was passed in. A target that had to be looked up gets no
        // relation hash, so its relations are always compared in full.
        VersionedDomainObject originalTargetObject = targetObject;
        VersionedDomainObject targetObjectResult = targetObject;
        if (targetObjectResult == null) {
            // A null target means the object was new on the source. It is looked up in
            // delayedPersists first and then on the target branch.
            targetObjectResult = objectExistsOnTarget(delayedPersists, domainManager, sourceObject, sourceBranch, targetBranch);
            if (targetObjectResult == null) {
                throw new COSERuntimeException("Expected to have already created target object during merge");
            }
        }

        // Marked before recursing, so paths that lead back to this object stop here.
        processedNonComposite.add(targetObjectResult.getObjectId());

        List<VersionedDomainObject> unprocessedTargetObjects = null;

        Map<String, String> hashPropertyNames = null;

        // Names of the relations that carry a hash. The target's metadata is used only when there
        // is no source object, but relations are only walked when a source exists.
        if (sourceObject != null) {
            hashPropertyNames = sourceObject.getEntity().getEntityMetaData().getRelationHashProperties();
        } else {
            hashPropertyNames = targetObjectResult.getEntity().getEntityMetaData().getRelationHashProperties();
        }

        if (sourceObject != null) {

            for (final RelationMetaData relationMetaData : sourceObject.getClassMetaData().getRelationMetaData().values()) {

                // With hashing on, equal non-null hashes on both sides let the relation be skipped
                // below. A missing hash on either side forces the full comparison.
                if (useRelationHash) {
                    Long sourceHashValue = null;
                    Long targetHashValue = null;
                    if (hashPropertyNames != null && hashPropertyNames.containsKey(relationMetaData.getRelationName())) {
                        sourceHashValue = sourceObject.getEntity().getHashForRelation(relationMetaData.getRelationName());
                    }
                    if (originalTargetObject != null && (hashPropertyNames != null && hashPropertyNames.containsKey(relationMetaData.getRelationName()))) {
                        targetHashValue = targetObjectResult.getEntity().getHashForRelation(relationMetaData.getRelationName());
                    }
                    isRelationHashValueSame = relationHashValuesEqual(sourceHashValue, targetHashValue);
                }
                VersionedDomainObject relatedTargetObject;
                // Relations other than aggregation and association are not relinked here.
                // Compositions are only descended into, so that their children's links are merged
                // as well.
                if (!RelationCategory.AGGREGATION.equals(relationMetaData.getRelationType())
                && !RelationCategory.ASSOCIATION.equals(relationMetaData.getRelationType())) {
                    if (RelationCategory.COMPOSITION.equals(relationMetaData.getRelationType())) {
                        Collection<VersionedDomainObject> relatedSourceObjects = MergeUtils.getRelatedObjects(sourceObject, relationMetaData.getRelationName());
                        Collection<VersionedDomainObject> relatedTargetObjects = MergeUtils.getRelatedObjects(targetObjectResult, relationMetaData.getRelationName());

                        if (relatedSourceObjects != null && !relatedSourceObjects.isEmpty()) {
                            for (final VersionedDomainObject relatedSourceObject : relatedSourceObjects) {
                                // Children are matched ignoring revision id. Each source child not
                                // yet seen in this delta is recursed into once, unless its target
                                // was already processed by another delta.
                                if (relatedTargetObjects != null &&
                                (relatedTargetObject = MergeUtils.domainObjectExistsInsearchCollectionIgnoringRevisionId(relatedSourceObject, relatedTargetObjects)) != null) {
                                    if (!discoveredAddedOrUpdatedSourceObjects.contains(relatedSourceObject)) {
                                        if (!processedNonComposite.contains(relatedTargetObject.getObjectId())) {
                                            mergeNonCompositeRelations(sourceBranch, targetBranch, relatedSourceObject, relatedTargetObject,
                                            discoveredAddedOrUpdatedSourceObjects, delayedPersists);
                                        }
                                        // The set starts empty for each starting delta, so it only
                                        // guards recursion within this delta's link pass.
                                        discoveredAddedOrUpdatedSourceObjects.add(relatedSourceObject);
                                    }
                                } else { // composite children must already have been created on the target branch
                                    throw new COSERuntimeException(MessageFormat.format("Expected to find target object corresponding to source object with ID {0}, but it was null {1}",
                                    relatedSourceObject.getObjectId(), relatedSourceObject.getName()));
                                }
                            }
                        }
                    }
                    continue;
                }

                // RelationCategory.AGGREGATION or RelationCategory.ASSOCIATION
                if (useRelationHash && isRelationHashValueSame) {
                    continue;
                }

                Collection<VersionedDomainObject> relatedSourceObjects = MergeUtils.getRelatedObjects(sourceObject, relationMetaData.getRelationName());
                Collection<VersionedDomainObject> relatedTargetObjects = MergeUtils.getRelatedObjects(targetObjectResult, relationMetaData.getRelationName());

                // 1st, link the target object to the objects related to the source object
                unprocessedTargetObjects = relatedTargetObjects == null ? null : new ArrayList<VersionedDomainObject>(relatedTargetObjects);

                if (relatedSourceObjects != null && !relatedSourceObjects.isEmpty()) {

                    for (final VersionedDomainObject relatedSourceObject : relatedSourceObjects) {
                        if (relatedTargetObjects != null &&
                        (relatedTargetObject = MergeUtils.domainObjectExistsInsearchCollectionIgnoringRevisionId(relatedSourceObject, relatedTargetObjects)) != null) {
                            // Removal matches by object id ignoring revision, so the copy loses
                            // the entry even when it holds a different instance of that object.
                            MergeUtils.removeDomainObjectFromSearchCollectionIgnoringRevisionId(relatedTargetObject, unprocessedTargetObjects);

                        } else { // the related source object is not yet related to the target object
                            // The queued new object or the target-branch version is preferred over
                            // the source instance, so the link points at the target-side copy.
                            if ((relatedTargetObject = objectExistsOnTarget(delayedPersists, domainManager, relatedSourceObject, sourceBranch, targetBranch))
                            != null) { // the related object already exists on the target branch or is waiting to be persisted there
                                // OneToOne and ZeroToOne relations are set; every other
                                // multiplicity is added to the collection.
                                if (relationMetaData.getRelationMultiplicity().equals(RelationMultiplicity.OneToOne)
                                || relationMetaData.getRelationMultiplicity().equals(RelationMultiplicity.ZeroToOne)) {
                                    targetObjectResult.setRelation(relationMetaData.getRelationName(), relatedTargetObject);
                                } else {
                                    targetObjectResult.addRelatedObject(relationMetaData.getRelationName(), relatedTargetObject);
                                }
                            } else {
                                // With no target-side counterpart at all, the source instance
                                // itself is linked.
                                if (relationMetaData.getRelationMultiplicity().equals(RelationMultiplicity.OneToOne)
                                || relationMetaData.getRelationMultiplicity().equals(RelationMultiplicity.ZeroToOne)) {
                                    targetObjectResult.setRelation(relationMetaData.getRelationName(), relatedSourceObject);
                                } else {
                                    targetObjectResult.addRelatedObject(relationMetaData.getRelationName(), relatedSourceObject);
                                }
                            }
                        }
                    }
                }
                // 2nd, remove links to any objects on the target branch that are not related objects on the source branch
                if (unprocessedTargetObjects != null) {
                    for (final VersionedDomainObject unprocessedTargetObject : unprocessedTargetObjects) {
                        targetObjectResult.removeRelatedObject(relationMetaData.getRelationName(), unprocessedTargetObject);
                    }
                }
            }
        }
    }

    /**
     * Returns the target-side object for a source object. A queued new object is returned first,
     * then the target of a fresh context delta between the two branches; if neither exists, null
     * is returned.
     */
    private VersionedDomainObject objectExistsOnTarget(final Map<String, VersionedDomainObject> delayedPersists, final DomainManager domainManager,
    final VersionedDomainObject sourceObject, final Branch sourceBranch, final Branch targetBranch) {
        VersionedDomainObject returnObject;
        if ((returnObject = delayedPersists.get(sourceObject.getObjectId())) != null) {
            return returnObject;
        }
        VersionedContextDelta<VersionedDomainObject> delta =
        domainManager.getBranchManager().createContextDelta(sourceObject.getObjectId(), sourceObject.getClass().getName(), sourceBranch, targetBranch);

        if ((returnObject = delta.getTargetObject()) != null) {
            return returnObject;
        }

        return null;
    }

    /**
     * True only when both hashes exist and are equal. A null on either side yields false; for
     * example, source 42 and target null gives false, so that relation is compared in full.
     */
    private boolean relationHashValuesEqual(Long sourceObjectRelationHashValue, Long targetObjectRelationHashValue) {
        boolean isRelationHashValueSame = false;

        if (sourceObjectRelationHashValue != null && targetObjectRelationHashValue != null) {
            isRelationHashValueSame = sourceObjectRelationHashValue.equals(targetObjectRelationHashValue);
        }

        return isRelationHashValueSame;
    }


    /**
     * Runs one partial merge over a difference tree built from the merge requests; its fields hold
     * the state of that run. It reads the enclosing merger's considerDiscrepancyStatuses,
     * useRelationHash, includeMandatoryRelationship, restoreAsUndelete and mergeUtilities.
     */
    private class PartialMergeWorker {
        private DomainManager domainManager;
        private DomainObjectAttributeMerger attributeMerger;

        /**
         * Target-side object for each visited id. It serves as the visited set, and as the cache
         * from which new links are resolved to already merged objects.
         */
        private Map<String, VersionedDomainObject> latestTargetObjects;
        /**
         * Ids whose links were handled in the second pass.
         */
        private List<String> processedNonComposite;
        /**
         * The requests that remain after invalid ones have been removed.
         */
        private Map<String, MergeRequest> mergeRequests;

        /**
         * Validates the requests, builds the difference tree, and runs the composite pass and then
         * the link pass over each root. It persists only if no root failed and every request was
         * valid. A request naming an object found on neither side adds a MergeConstraintException
         * reason and makes the result FAILURE.
         */
        public MergeResult silentPartialMerge(DomainManager domainManager, DomainObjectAttributeMerger attributeMerger,
        VersionedQueryContext source, Branch target, Map<String, MergeRequest> mergeRequests, MergeUtilities mergerHelper) {

            this.domainManager = domainManager;
            this.attributeMerger = attributeMerger;
            this.latestTargetObjects = new HashMap<String, VersionedDomainObject>();
            this.processedNonComposite = new ArrayList<String>();
            Map<String, Exception> reasons = new HashMap<>();

            List<VersionedDifferenceObject> failures = new ArrayList<VersionedDifferenceObject>();
            Map<String, MergeRequest> invalidRequests = new HashMap<String, MergeRequest>();
            // Invalid requests are removed from the passed map in place, and that map is the
            // enclosing merger's own request map.
            finaliseRequests(mergeRequests, invalidRequests, source, target);
            this.mergeRequests = mergeRequests;


            for (MergeRequest invalidRequest : invalidRequests.values()) {
                String message = MessageFormat.format("Merge Request failed for object with id={0} as this object does not exist on the source " +
                "branch/revision or target branch", invalidRequest.getObjectId());
                reasons.put(message, new MergeConstraintException(message));
            }

            domainManager.setQueryingBranch(target);
            domainManager.setPersistenceBranch(target);

            // Passes the merger's discrepancy, hash and mandatory-relation settings to the walker,
            // so the tree reflects them.
            VersionedDifferenceWalkerParameters walkerParameters = new VersionedDifferenceWalkerParameters();
            walkerParameters.setConsiderDiscrepancyStatuses(considerDiscrepancyStatuses);
            walkerParameters.setUseHashForRelationCompare(useRelationHash);
            walkerParameters.setIncludeMandatoryRelationship(includeMandatoryRelationship);

            VersionedDifferenceTree differenceTree = new VersionedDifferenceWalker(domainManager, walkerParameters, mergeUtilities)
            .determineDifferenceFromRequest(source, target, getDifferenceRequestObjects(mergeRequests));

            BranchManager branchManager = domainManager.getBranchManager();
            // Tells the branch manager which branch the changes come from; a revision contributes
            // its own branch.
            if (source instanceof Branch) {
                branchManager.setMergeSourceBranch((Branch)source);
            } else if (source instanceof Revision) {
                branchManager.setMergeSourceBranch((((Revision)source).getBranch()));
            }


            // Both maps keep insertion order. Restored objects are placed in both maps, so they
            // are restored and then persisted.
            Map<String, VersionedDomainObject> delayedPersists = new LinkedHashMap<String, VersionedDomainObject>();
            Map<String, VersionedDomainObject> delayedRestored = new LinkedHashMap<String, VersionedDomainObject>();

            for (final VersionedDifferenceObject root : differenceTree.getRootNodes()) {
                try {
                     // A root already reached as a descendant of an earlier root is skipped.
                     if (!latestTargetObjects.containsKey(root.getObjectId())) {
                        visitObject(root, false, delayedPersists, delayedRestored, includeMandatoryRelationship);
                    }
                } catch (COSERuntimeException cre) {
                    reasons.put(cre.getMessage(), cre);
                    failures.add(root);
                }
            }

            for (final VersionedDifferenceObject root : differenceTree.getRootNodes()) {
                // Roots that failed the first pass are not linked.
                if (!failures.contains(root)) {
                    try {
                        if (!processedNonComposite.contains(root.getObjectId())) {
                            handleAssociationAndAggregationLinks(root, false, delayedPersists);
                        }
                    } catch (COSERuntimeException cre) {
                        reasons.put(cre.getMessage(), cre);
                        failures.add(root);
                    }
                }
            }

            // Creations, restores and the source-branch mark are applied only when no root failed
            // and every request was valid.
            if (failures.size() == 0 && invalidRequests.size() == 0) {
                List<VersionedDomainObject> persists = new ArrayList<VersionedDomainObject>(delayedPersists.values());
                // Reordered by MergeUtils.sortDependencies before the open versions are registered
                // and the objects persisted.
                MergeUtils.sortDependencies(persists);
                domainManager.getBranchManager().addBatchOpenVersions(persists);
                // Restores run before any queued object is persisted.
                for (VersionedDomainObject delayedRestore : delayedRestored.values()) {
                     mergeUtilities.delayedRestore(delayedRestore, domainManager);
                }
                for (VersionedDomainObject delayedPersist : persists) {
                    domainManager.persist(delayedPersist);
                }
                // Only a branch source is recorded on the open revision.
                if (source instanceof Branch) {
                    domainManager.getOpenRevision().setSourceBranch((Branch)source);
                }
            }

            LOGGER.info("Silent partial merge complete: source  {}", source.toString());

            MergeResult.ResultCode overallResultCode = (failures.isEmpty() && invalidRequests.isEmpty()) ?
            MergeResult.ResultCode.SUCCESS : MergeResult.ResultCode.FAILURE;

            return new MergeResultImpl(overallResultCode, reasons);
        }

        /**
         * Creates one difference request per merge request, carrying that request's object and
         * whether its composite children are included.
         */
        private List<VersionedDifferenceRequest> getDifferenceRequestObjects(Map<String, MergeRequest> mergeRequests) {
            List<VersionedDifferenceRequest> differenceRequestObjects = new ArrayList<VersionedDifferenceRequest>();
            for (MergeRequest mergeRequest : mergeRequests.values()) {
                differenceRequestObjects.add(new VersionedDifferenceRequest(mergeRequest.getDomainObject(), mergeRequest.includeCompositeChildren()));
            }
            return differenceRequestObjects;
        }

        /**
         * Composite pass over one difference node. The method returns the target-side object, or
         * null when the node is not merged: it is not requested and not forced, or it is a
         * deletion with nothing left to delete. A node outside the merge still has its children
         * visited, so a requested descendant is reached. A merged node is created, updated,
         * restored or removed according to its state, cached, and its new child relations are
         * linked. With followMandatoryRelationship set, only mandatory relations are followed,
         * unless composite merging is forced.
         */
        private VersionedDomainObject visitObject(final VersionedDifferenceObject differenceObject, boolean shouldForceCompositeTreeMerge,
        final Map<String, VersionedDomainObject> delayedPersists, final Map<String, VersionedDomainObject> delayedRestored,
        boolean followMandatoryRelationship) throws MergeConstraintException {

            boolean forceCompositeTreeMerge = shouldForceCompositeTreeMerge;
            // The node's own request overrides the inherited flag, so a subtree can switch
            // composite inclusion on or off.
            MergeRequest request = mergeRequests.get(differenceObject.getObjectId());
            if (request != null) {
                forceCompositeTreeMerge = request.includeCompositeChildren();
            }

            VersionedDomainObject alreadyVisitedObject = null;
            // A node already handled returns its cached result, which also stops cycles.
            if ((alreadyVisitedObject = latestTargetObjects.get(differenceObject.getObjectId())) != null) {
                return alreadyVisitedObject;
            }

            // Nodes outside the merge are left unchanged, but their children are visited so that
            // requested descendants are found; the results of those visits are discarded.
            if (!forceCompositeTreeMerge
            && !objectRequestedInMerge(differenceObject.getObjectId()) && !followMandatoryRelationship) {
                for (final VersionedDifferenceRelation childRelation : differenceObject.getChildren()) {
                    visitObject(childRelation.getRelatedNode(), forceCompositeTreeMerge, delayedPersists, delayedRestored, followMandatoryRelationship);
                }
                return null;
            }

            VersionedDomainObject sourceObject = null;
            // For a deleted node only the target side is used.
            if (!differenceObject.isDeleted()) { // the source object is not used in the delete situation
                sourceObject = differenceObject.getSourceObject();
            }

            VersionedDomainObject targetObject = differenceObject.getTargetObject();

            // A new object is cloned to the target branch and queued. Its discrepant child count
            // starts at the number of composition children of the source object.
            if (differenceObject.isNew()) {
                targetObject = mergeUtilities.cloneToBranch(sourceObject, domainManager, attributeMerger);
                targetObject.getEntity().setDiscrepantChildCount(sourceObject.getCompositionChildren().size());
                delayedPersists.put(targetObject.getObjectId(), targetObject);
                LOGGER.trace("Object id = {} will be created as part of the merge", targetObject.getObjectId());
            } else if (differenceObject.isModified()) {
                // A target being undeleted is restored from the source and queued both for
                // persisting and for the delayed restore step.
                if (targetObject.getEntity().isUndeleting()) {
                    targetObject = (VersionedDomainObject)mergeUtilities.restore(targetObject, sourceObject, domainManager, attributeMerger);
                    delayedPersists.put(targetObject.getObjectId(), targetObject);
                    delayedRestored.put(targetObject.getObjectId(), targetObject);
                }

                // Attributes are merged only when the source object's id is not already cached.
                if (!latestTargetObjects.containsKey(sourceObject.getObjectId())) {
                    attributeMerger.merge(domainManager, sourceObject, targetObject);
                    LOGGER.trace("Object id = {} will be updated as part of the merge", targetObject.getObjectId());
                }
            } else if (differenceObject.isDeleted()) {
                // Without restoreAsUndelete, the source deletion is applied to the target unless
                // there is no target or it is already deleted. With it, the target is kept, and if
                // it is being undeleted it is restored from itself.
                if (!restoreAsUndelete) {
                    if (targetObject == null || targetObject.isDeleted()) {
                        return null;
                    }
                    domainManager.remove(targetObject);
                    LOGGER.trace("Object id = {} will be deleted as part of the merge (as well as any composite children) ", targetObject.getObjectId());
                } else {
                    if (targetObject == null) {
                        return null;
                    }
                    if (targetObject.getEntity().isUndeleting()) {
                        targetObject = (VersionedDomainObject)mergeUtilities.restore(targetObject, targetObject, domainManager, attributeMerger);
                        delayedPersists.put(targetObject.getObjectId(), targetObject);
                        delayedRestored.put(targetObject.getObjectId(), targetObject);
                    }
                }
            }
            // Cached before the children are visited, so paths that lead back to this node reuse
            // it.
            latestTargetObjects.put(targetObject.getObjectId(), targetObject);

            // The children of a deleted node are not walked.
            if (!differenceObject.isDeleted()) {
                for (final VersionedDifferenceRelation childRelation : differenceObject.getChildren()) {
                    // While following a mandatory chain, only mandatory child relations are taken,
                    // unless composite merging is forced.
                    if (followMandatoryRelationship && !forceCompositeTreeMerge && !childRelation.getRelationMetaData().isMandatory()) {
                        continue;
                    }
                    if (childRelation.isNew()) {
                        // A new child relation is satisfied, in this order, by an existing link to
                        // a requested object, by a cached merged object, by merging the child now,
                        // or by the child's existing target-branch object. A mandatory relation
                        // that none of these satisfy aborts with MergeConstraintException.
                        if (!previouslyRelated(targetObject, childRelation) && !relateFromCache(targetObject, childRelation)) {

                            VersionedDomainObject relatedTargetObject;
                            if ((relatedTargetObject = visitObject(childRelation.getRelatedNode(), forceCompositeTreeMerge, delayedPersists, delayedRestored,
                            followMandatoryRelationship)) != null) {
                                // The relation is collection-valued for every multiplicity except
                                // OneToOne and ZeroToOne.
                                if (!childRelation.getRelationMetaData().getRelationMultiplicity().equals(RelationMultiplicity.OneToOne)
                                && !childRelation.getRelationMetaData().getRelationMultiplicity().equals(RelationMultiplicity.ZeroToOne)) {
                                    targetObject.addRelatedObject(childRelation.getRelationName(), relatedTargetObject);
                                } else {
                                    targetObject.setRelation(childRelation.getRelationName(), relatedTargetObject);
                                }
                            } else if (!relateFromTargetBranch(targetObject, childRelation)) {
                                if (childRelation.getRelationMetaData().isMandatory()) {
                                    throwRequiredRelatedObjectError(differenceObject, childRelation);
                                }
                            }
                        }
                    } else if (childRelation.isDeleted()) {
                        // A child relation removed on the source is unlinked on the target if it
                        // is present there.
                        deleteIfFound(targetObject, childRelation);
                    } else {
                        // For an unchanged child relation the child is still visited for its own
                        // changes, but mandatory-following mode is dropped for it.
                        visitObject(childRelation.getRelatedNode(), forceCompositeTreeMerge, delayedPersists, delayedRestored, false);
                    }
                }
            }
            // In mandatory mode, the targets of mandatory links are merged as well, so that the
            // constraint can be met.
            if (followMandatoryRelationship) {
                for (final VersionedDifferenceRelation linkRelation : differenceObject.getLinks()) {
                    if (linkRelation.getRelationMetaData().isMandatory()) {
                        visitObject(linkRelation.getRelatedNode(), forceCompositeTreeMerge, delayedPersists, delayedRestored, true);
                    }
                }
            }

            return targetObject;
        }

        /**
         * Link pass over one node and its composition subtree. For a requested or force-included
         * node, it adds, removes or repairs the node's link relations on the cached target. For a
         * deleted node, it unlinks the node from the objects at the other end. Children are
         * descended into even below unrequested nodes, because a requested descendant may exist.
         */
        private void handleAssociationAndAggregationLinks(final VersionedDifferenceObject differenceObject, boolean shouldForceCompositeTreeMerge,
        final Map<String, VersionedDomainObject> delayedPersists) throws MergeConstraintException {

            boolean forceCompositeTreeMerge = shouldForceCompositeTreeMerge;
            MergeRequest request = mergeRequests.get(differenceObject.getObjectId());
            if (request != null) {
                forceCompositeTreeMerge = request.includeCompositeChildren();
            }

            if (forceCompositeTreeMerge || objectRequestedInMerge(differenceObject.getObjectId())) {
                processedNonComposite.add(differenceObject.getObjectId());

                // Looked up by the object reference's domain object id; visitObject must already
                // have cached the target.
                VersionedDomainObject targetObject = latestTargetObjects.get(differenceObject.getObjectReference().getDomainObjectId());

                if (!differenceObject.isDeleted()) {
                    for (final VersionedDifferenceRelation linkRelation : differenceObject.getLinks()) {
                        if (linkRelation.isNew()) {
                            // A new link is resolved from an existing link, from the cache, or
                            // from the target branch, in that order. This pass never creates
                            // objects, so a mandatory link that none of them resolves throws.
                            if (!previouslyRelated(targetObject, linkRelation)
                            && !relateFromCache(targetObject, linkRelation)
                            && !relateFromTargetBranch(targetObject, linkRelation)) {
                                if (linkRelation.getRelationMetaData().isMandatory()) {
                                    throwRequiredRelatedObjectError(differenceObject, linkRelation);
                                }
                            }
                        } else if (linkRelation.isDeleted()) {
                            deleteIfFound(targetObject, linkRelation);
                        } else if (linkRelation.needsRepair()) {
                            repairRelation(targetObject, linkRelation);
                        }
                    }
                } else { // the object is deleted, so remove it from the relations of the objects at the other end
                    for (final VersionedDifferenceRelation linkRelation : differenceObject.getLinks()) {
                        // Only deleted links are handled. Each other end that is not itself
                        // deleted loses its reference to this object.
                        if (linkRelation.isDeleted()) {
                            VersionedDifferenceObject otherEndObject = linkRelation.getRelatedNode();
                            if (!otherEndObject.isDeleted()) {
                                // The other end's child relation that points back at this object,
                                // if it has one.
                                VersionedDifferenceRelation otherEndRelation = otherEndObject.getChild(differenceObject.getObjectId());
                                // When the other end has no child relation back but this link is a
                                // child link, the removal uses the parent-end relation name
                                // instead.
                                if (otherEndRelation != null || linkRelation.isAChild()) {
                                    // With restoreAsUndelete, dropping a mandatory link is
                                    // refused.
                                    if (restoreAsUndelete && linkRelation.getRelationMetaData().isMandatory()) {
                                        throwRequiredRelatedObjectError(differenceObject, linkRelation);
                                    }
                                    // The merged target object is preferred over the difference
                                    // tree's target object.
                                    VersionedDomainObject otherTargetObject = latestTargetObjects.get(otherEndObject.getObjectId());
                                    if (otherTargetObject == null) {
                                        otherTargetObject = otherEndObject.getTargetObject();
                                    }
                                    if (otherEndRelation != null) {
                                        deleteIfFound(otherTargetObject, otherEndRelation);
                                    } else {
                                        deleteIfFound(otherTargetObject, linkRelation.getParentEndRelationName(), differenceObject.getObjectId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Recurses whether or not this node was requested, skipping ids that are already
            // processed.
            for (final VersionedDifferenceRelation childRelation : differenceObject.getChildren()) {
                if (!processedNonComposite.contains(childRelation.getRelatedNode().getObjectId())) {
                    handleAssociationAndAggregationLinks(childRelation.getRelatedNode(), forceCompositeTreeMerge, delayedPersists);
                }
            }
        }

        /**
         * For a bidirectional relation, finds the related object among toObject's links by id,
         * ignoring revision. It then makes that object's reverse relation point back at toObject:
         * toObject is added to the collection if missing, or set if the single value holds
         * something else. Unidirectional relations and objects that are not linked are left alone.
         */
        private void repairRelation(final VersionedDomainObject toObject, final VersionedDifferenceRelation relation) {

            if (!relation.getRelationMetaData().isUniDirectional()) {
                Set<VersionedDomainObject> relatedObjects = MergeUtils.getRelatedObjects(toObject, relation.getRelationName());
                String objectIdOnRelationshipBeingRepaired = relation.getRelatedNode().getObjectId();
                VersionedDomainObject fromObject = null;
                if ((fromObject =
                MergeUtils.domainObjectExistsInsearchCollectionIgnoringRevisionId(objectIdOnRelationshipBeingRepaired, relatedObjects)) != null) {
                    RelationMetaData otherRelationMetaData = fromObject.getClassMetaData().getRelationMetaData().get(relation.getRelationMetaData()
                    .getOtherRelationName());
                    Object toRelationIfExists = fromObject.getRelation(relation.getRelationMetaData().getOtherRelationName());
                    if (otherRelationMetaData.isMultiple()) {
                        if (!((Collection<VersionedDomainObject>)toRelationIfExists).contains(toObject)) {
                            fromObject.addRelatedObject(relation.getRelationMetaData().getOtherRelationName(), toObject);
                        }
                    } else {
                        if (!toObject.equals(toRelationIfExists)) {
                            fromObject.setRelation(relation.getRelationMetaData().getOtherRelationName(), toObject);
                        }
                    }
                }
            }
        }
        /**
         * Unlinks the relation's related node from targetObject when an object with that id is
         * linked, ignoring revision; otherwise it does nothing.
         */
        private void deleteIfFound(final VersionedDomainObject targetObject, final VersionedDifferenceRelation relation) {

            Set<VersionedDomainObject> relatedObjects = MergeUtils.getRelatedObjects(targetObject, relation.getRelationName());
            String objectIdToDelete = relation.getRelatedNode().getObjectId();
            VersionedDomainObject objectToDelete = null;
            if ((objectToDelete =
            MergeUtils.domainObjectExistsInsearchCollectionIgnoringRevisionId(objectIdToDelete, relatedObjects)) != null) {
                removeRelatedObject(targetObject, relation.getRelationName(), objectToDelete);
            }
        }

        /**
         * Same as the other overload, but the relation name and object id are passed directly. It
         * is used where this side has no difference relation for the link.
         */
        private void deleteIfFound(final VersionedDomainObject targetObject, final String relationName, final String objectIdToDelete) {

            Set<VersionedDomainObject> relatedObjects = MergeUtils.getRelatedObjects(targetObject, relationName);
            VersionedDomainObject objectToDelete = null;
            if ((objectToDelete =
            MergeUtils.domainObjectExistsInsearchCollectionIgnoringRevisionId(objectIdToDelete, relatedObjects)) != null) {
                removeRelatedObject(targetObject, relationName, objectToDelete);
            }
        }

        /**
         * Unlinks objectToDelete from drivingObject. The exception is a driving object being
         * undeleted while the other object is deleted: then the link is removed only if the
         * reverse relation exists and is optional, so a mandatory reverse link, or a relation
         * without a reverse name, stays linked.
         */
        private void removeRelatedObject(final VersionedDomainObject drivingObject, final String relationName,
        final VersionedDomainObject objectToDelete) {

            if (drivingObject.getEntity().isUndeleting() && objectToDelete.isDeleted()) {
                if (drivingObject.getClassMetaData().getRelationMetaData().get(relationName).getOtherRelationName() != null) {
                    RelationMetaData otherRelationMetaData =
                    objectToDelete.getClassMetaData().getRelationMetaData().get(drivingObject
                    .getClassMetaData().getRelationMetaData().get(relationName).getOtherRelationName());
                    if (otherRelationMetaData != null && !otherRelationMetaData.isMandatory()) {
                        drivingObject.removeRelatedObject(relationName, objectToDelete);
                    }
                }
            } else {
                drivingObject.removeRelatedObject(relationName, objectToDelete);
            }
        }

        /**
         * Returns true only when the owner already links an object with the related node's id and
         * that object is requested in the merge. A link to an unrequested object is removed, after
         * MergeUtilities handles the removal, and false is returned so that the caller relinks to
         * the merged or target-branch object. An owner being undeleted always gets false.
         */
        private boolean previouslyRelated(final VersionedDomainObject relationOwner, final VersionedDifferenceRelation relation) {

            if (relationOwner != null && relationOwner.getEntity().isUndeleting()) {
                return false;
            } else {
                VersionedDomainObject relatedTargetObject = MergeUtils.domainObjectExistsInsearchCollectionIgnoringRevisionId(relation.getRelatedNode()
                .getObjectId(), MergeUtils.getRelatedObjects(relationOwner, relation.getRelationName()));
                if (relatedTargetObject != null) {
                    if (!objectRequestedInMerge(relatedTargetObject.getObjectId())) {
                        mergeUtilities.handleRemovalOfRelatedObjectForUndeletingObject(relationOwner, relatedTargetObject, domainManager);
                        relationOwner.removeRelatedObject(relation.getRelationName(), relatedTargetObject);
                        relatedTargetObject = null;
                        return false;
                    } else {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Links the owner to the already merged object for the related node, if one is cached. The
         * multiplicity decides between set and add, and the return value tells whether a link was
         * made.
         */
        private boolean relateFromCache(final VersionedDomainObject relationOwner, final VersionedDifferenceRelation relation) {

            VersionedDomainObject relatedTargetObject = null;
            if ((relatedTargetObject = latestTargetObjects.get(relation.getRelatedNode().getObjectId())) != null) {
                RelationMetaData relMetaData = relationOwner.getClassMetaData().getRelationMetaData().get(relation.getRelationName());
                if (!relMetaData.getRelationMultiplicity().equals(RelationMultiplicity.OneToOne)
                && !relMetaData.getRelationMultiplicity().equals(RelationMultiplicity.ZeroToOne)) {
                    relationOwner.addRelatedObject(relation.getRelationName(), relatedTargetObject);
                } else {
                    relationOwner.setRelation(relation.getRelationName(), relatedTargetObject);
                }
                return true;
            }
            return false;
        }

        /**
         * Links the owner to the related node's existing target object when that object exists and
         * is not deleted, and returns whether it linked.
         */
        private boolean relateFromTargetBranch(final VersionedDomainObject relationOwner, final VersionedDifferenceRelation relation) {
            VersionedDomainObject relatedTargetObject = null;
            if ((relatedTargetObject = relation.getRelatedNode().getTargetObject()) != null && !relatedTargetObject.isDeleted()) {
                RelationMetaData relMetaData = relationOwner.getClassMetaData().getRelationMetaData().get(relation.getRelationName());
                if (!relMetaData.getRelationMultiplicity().equals(RelationMultiplicity.OneToOne)
                && !relMetaData.getRelationMultiplicity().equals(RelationMultiplicity.ZeroToOne)) {
                    relationOwner.addRelatedObject(relation.getRelationName(), relatedTargetObject);
                } else {
                    relationOwner.setRelation(relation.getRelationName(), relatedTargetObject);
                }
                return true;
            }
            return false;
        }

        /**
         * True when a request exists for the id; invalid requests have already been removed by
         * then.
         */
        private boolean objectRequestedInMerge(final String objectId) {

            MergeRequest request = mergeRequests.get(objectId);

            if (request != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Moves each request whose object exists on neither side of a context delta from requests
         * into invalidRequests. The iterator's own remove is used, so the map can be changed
         * during iteration.
         */
        private void finaliseRequests(Map<String, MergeRequest> requests, Map<String, MergeRequest> invalidRequests,
        VersionedQueryContext sourceContext, VersionedQueryContext targetContext) {

            for (Iterator<Map.Entry<String, MergeRequest>> iterator = requests.entrySet().iterator(); iterator.hasNext(); ) {
                MergeRequest request = iterator.next().getValue();
                VersionedContextDelta<VersionedDomainObject> delta = domainManager.getBranchManager()
                .createContextDelta(request.getObjectId(), request.getDomainObject().getClass().getName(), sourceContext, targetContext);
                if (delta.getSourceObject() == null && delta.getTargetObject() == null) {
                    invalidRequests.put(request.getObjectId(), request);
                    iterator.remove();
                    continue;
                }
            }
        }

        /**
         * Builds a message that names the object being merged, the relation, and the required
         * object by class name and id, and throws it as MergeConstraintException.
         */
        public void throwRequiredRelatedObjectError(final VersionedDifferenceObject sourceObject, final VersionedDifferenceRelation relation) throws MergeConstraintException {
            String error = MessageFormat.format("A mandatory related object must also be merged in order to process: {0}(ObjectId={1}). "
            + "Relation Name: \"{2}\". Required Object: {3}(ObjectId={4})",
            sourceObject.getObjectReference().getDomainClassName(), sourceObject.getObjectReference().getDomainObjectId(),
            relation.getRelationName(), relation.getRelatedNode().getObjectReference().getDomainClassName(),
            relation.getRelatedNode().getObjectReference().getDomainObjectId());

            throw new MergeConstraintException(error);
        }
    }
}
