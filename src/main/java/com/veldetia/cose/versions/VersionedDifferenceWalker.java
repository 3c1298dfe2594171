/*
 * Builds a tree of differences between a source and a target versioned context by matching domain
 * objects on their entity object id. Each public entry point first calls reset, which replaces the
 * node cache, the tree and the per-run flags. It then turns the starting or requested objects into
 * context deltas and hands them to a two-pass process. The first pass, walk, follows composition
 * relations and caches one node per object id. The second pass, link, adds aggregation and
 * association links and revisits composite children, which it expects to find in that cache.
 */
package com.veldetia.cose.versions;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.security.COSESecurityManager;
import com.veldetia.cose.session.Difference;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.utils.MergeUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks two separate sets of association graphs - one for the target context and one for the source context. It merges them based on the
 * object id of the domain objects. Keeps track of the relationships.
 */
public class VersionedDifferenceWalker {

    private static final Logger LOGGER = LoggerFactory.getLogger(VersionedDifferenceWalker.class);

    /**
     * Maps an object id to the node walk created for it. walk fills it before following children,
     * and link and createLink only read it. Dummy nodes are not put here.
     */
    private Map<String, VersionedDifferenceObject> nodeCache;

    private VersionedQueryContext sourceContext;

    private VersionedQueryContext targetContext;

    private DomainManager domainManager;

    private VersionedDifferenceTree differenceTree;

    private VersionedDifferenceWalkerParameters walkerParameters;

    /**
     * Chooses which side isNodeClean reads its discrepancy status from. It is set only when the
     * two contexts are parent and child branches, and it is read only while
     * considerDiscrepancyStatuses is true.
     */
    private boolean targetIsParent;

    /**
     * True only when the parameters ask for it and one branch is the direct parent of the other.
     * When true, clean objects are neither expanded nor linked, and the merge helper hook runs
     * before relations are loaded.
     */
    private boolean considerDiscrepancyStatuses;

    /**
     * When true, a relation listed in the entity's relation hash properties can be skipped if both
     * sides report the same hash value for it.
     */
    private boolean useHashForRelationCompare;

    /**
     * Optional hook, null unless the three-argument constructor supplies it. getRelatedObjects
     * calls it only while discrepancy statuses are considered.
     */
    private MergeUtilities mergerHelper = null;
    
    // during processing only
    private boolean includeMandatoryRelationship;

    // objects already followed through mandatory relationships, during processing only
    private Set<String> mandatoryVisited;

    /**
     * Creates a versioned difference walker with default parameters. Call
     * determineDifference with parameters to get a tree of the changes
     * for the passed in parameters.
     * 
     * @param domainManager
     * @see determineDifference(...)
     */
    public VersionedDifferenceWalker(DomainManager domainManager) {
        this.domainManager = domainManager;
        // Default parameters, so any later reset reads its flags from this object.
        this.walkerParameters = new VersionedDifferenceWalkerParameters();
    }

    /**
     * Creates a versioned difference walker with custom parameters. Call
     * determineDifference with parameters to get a tree of the changes
     * for the passed in parameters.
     * 
     * @param domainManager
     * @param walkerParameters
     * @see determineDifference(...)
     */
    public VersionedDifferenceWalker(DomainManager domainManager, VersionedDifferenceWalkerParameters walkerParameters) {
        this.domainManager = domainManager;
        this.walkerParameters = walkerParameters;
    }

    /**
     * Creates a versioned difference walker with custom parameters and merger helper. Call
     * determineDifference with parameters to get a tree of the changes
     * for the passed in parameters.
     *
     * @param domainManager
     * @param walkerParameters
     * @param mergerHelper
     * @see determineDifference(...)
     */
    public VersionedDifferenceWalker(DomainManager domainManager, VersionedDifferenceWalkerParameters walkerParameters, MergeUtilities mergerHelper) {
        this.domainManager = domainManager;
        this.walkerParameters = walkerParameters;
        // May be null. getRelatedObjects checks for that before each use.
        this.mergerHelper = mergerHelper;
    }

    /**
     * Resets the walker.
     * @param sourceContext
     * @param targetContext
     */
    private void reset(VersionedQueryContext sourceContext, VersionedQueryContext targetContext)
    {
        // Cleared first so that a previous run against related branches does not carry over into
        // this one.
        considerDiscrepancyStatuses = false;
        // Statuses only make sense between two branches. Any other kind of context leaves the flag
        // false.
        if(walkerParameters.considerDiscrepancyStatuses() && (sourceContext instanceof Branch) && (targetContext instanceof Branch)) {
            Branch sourceBranch = (Branch)sourceContext;
            Branch targetBranch = (Branch)targetContext;
            // The target is the source's parent, so isNodeClean reads the source object's local
            // status.
            if(targetBranch.equals(sourceBranch.getParentBranch())) {
                targetIsParent = true;
                considerDiscrepancyStatuses = true;
            } else if(sourceBranch.equals(targetBranch.getParentBranch())) {
                targetIsParent = false;
                considerDiscrepancyStatuses = true;
            }
        }
        // Every run starts with an empty cache and a new tree. A tree returned earlier is not
        // modified, but the walker itself keeps only the state of the latest run.
        this.nodeCache = new HashMap<String, VersionedDifferenceObject>();
        this.differenceTree = new VersionedDifferenceTree(sourceContext, targetContext);
        this.sourceContext = sourceContext;
        this.targetContext = targetContext;
        this.useHashForRelationCompare = walkerParameters.useHashForRelationCompare();
        this.includeMandatoryRelationship = walkerParameters.includeMandatoryRelationship();
        // Cleared per run so that mandatory-relation following in link visits each object at most
        // once per run.
        this.mandatoryVisited = new HashSet<String>();
    }

    /**
     * <p>Merges the association graphs in the two contexts, starting from the
     * starting objects of the source branch, and determines the differences
     * between source and target.</p>
     * 
     * @param source
     * @param target
     * @return the difference tree
     */
    public VersionedDifferenceTree determineDifference(Branch source, VersionedQueryContext target) {
        // Must come first, because createDelta and walk read sourceContext, targetContext and the
        // flags that reset sets.
        reset(source, target);
        LOGGER.info("Creating VersionDifferenceTree for source name = {} and target = {}", sourceContext.toString(), targetContext.toString());
        // The target is given the domain manager before any delta is built from it.
        target.setQueryContext(domainManager);        
        List<VersionedObjectDelta<VersionedDomainObject>> startingObjDeltas = domainManager.getBranchManager().getStartingObjects(source);
        List<VersionedObjectDelta<VersionedDomainObject>> objectDeltas = new ArrayList<VersionedObjectDelta<VersionedDomainObject>>();
        Map<String, VersionedObjectDelta<VersionedDomainObject>> startingDeltaCache = new HashMap<String, VersionedObjectDelta<VersionedDomainObject>>();
        for(VersionedObjectDelta<VersionedDomainObject> startingObjectDelta : startingObjDeltas) {
            // Starting objects use the walker-wide followCompositeChildren setting rather than a
            // per-object setting.
            objectDeltas.add(createDelta(startingObjectDelta.getObjectId(), startingObjectDelta.getObjectReference().getDomainClassName(), walkerParameters.followCompositeChildren()));
            // Keyed by object id. A delta found here makes walk build a VersionedDifferenceRoot
            // instead of a plain node.
            startingDeltaCache.put(startingObjectDelta.getObjectId(), startingObjectDelta);
        }
        return determineDifference(objectDeltas, startingDeltaCache);
    }

    /**
     * <p>Merges the association graphs in the two contexts, starting from the
     * requested objects, and determines the differences between source and
     * target.</p>
     * 
     * @param source
     * @param target
     * @param requestedObjects
     * @return the difference tree
     */
    public VersionedDifferenceTree determineDifference(VersionedQueryContext source,
            VersionedQueryContext target, List<VersionedDomainObject> requestedObjects) {
        reset(source, target);
        LOGGER.info("Creating VersionDifferenceTree for source = {} and target = {}", sourceContext.toString(), targetContext.toString());
        target.setQueryContext(domainManager);
        List<VersionedObjectDelta<VersionedDomainObject>> objectDeltas = new ArrayList<VersionedObjectDelta<VersionedDomainObject>>();
        for(VersionedDomainObject requestedObject : requestedObjects) {
            objectDeltas.add(createDelta(requestedObject.getObjectId(), requestedObject.getClass().getName(), walkerParameters.followCompositeChildren()));
        }
        // An empty starting map, so walk builds no VersionedDifferenceRoot in this run and every
        // root is a plain node.
        return determineDifference(objectDeltas, new HashMap<String, VersionedObjectDelta<VersionedDomainObject>>());
    }

    /**
     * Same flow as the requested-objects variant, except that each request carries its own
     * follow-composites flag, which is stored on the delta and reused by both passes.
     */
    public VersionedDifferenceTree determineDifferenceFromRequest(VersionedQueryContext source,
            VersionedQueryContext target, List<VersionedDifferenceRequest> differenceRequests) {
        reset(source, target);
        LOGGER.info("Creating VersionDifferenceTree for source = {} and target = {}", sourceContext.toString(), targetContext.toString());
        target.setQueryContext(domainManager);
        List<VersionedObjectDelta<VersionedDomainObject>> objectDeltas = new ArrayList<VersionedObjectDelta<VersionedDomainObject>>();
        for(VersionedDifferenceRequest differenceRequest : differenceRequests) {
            objectDeltas.add(createDelta(differenceRequest.getDomainObject().getObjectId(), differenceRequest.getDomainObject().getClass().getName(), differenceRequest.isFollowComposites()));
        }
        return determineDifference(objectDeltas, new HashMap<String, VersionedObjectDelta<VersionedDomainObject>>());
    }

    /**
     * Runs the two passes. Every root is walked before any linking starts, so link can find the
     * composite children that walk cached.
     */
    private VersionedDifferenceTree determineDifference(List<VersionedObjectDelta<VersionedDomainObject>> objectDeltas, Map<String, 
            VersionedObjectDelta<VersionedDomainObject>> startingDeltaCache) {
        for(VersionedObjectDelta<VersionedDomainObject> objectDelta : objectDeltas) {
            VersionedDomainObject sourceObject = objectDelta.getSourceObject();
            VersionedDomainObject targetObject = objectDelta.getTargetObject();
            // Objects that exist in neither context produce no root.
            if (!((objectDelta.getSourceObject() == null) && (objectDelta.getTargetObject() == null))) {
                // If an earlier root already reached this object as a composite child, walk
                // returns that cached node instead of building a new one.
                VersionedDifferenceObject root = walk(sourceObject, targetObject, objectDelta, startingDeltaCache.get(objectDelta.getObjectId()), objectDelta.isFollowComposite());
                differenceTree.addRootNode(root);
            }
        }

        // associate true links
        for(VersionedDifferenceObject node : differenceTree.getRootNodes()) {
            // Linking starts at each root with that root's own follow-composites flag and with
            // mandatory following off. Deeper nodes are reached through the recursion in link.
            link(node, node.getSourceObject(), node.getTargetObject(), node.getObjectDelta().isFollowComposite(), false);
        }
        return differenceTree;
    }

    /**
     * Builds, or returns from the cache, the node for one object. It then compares that object's
     * composition children in source and target, keyed by entity object id. A child found on both
     * sides is related as NONE and a child only in the source as NEW; both are added only when
     * following composites. A child only in the target is always related as DELETED. Each child is
     * walked recursively, so the whole composite subtree ends up cached.
     */
    private VersionedDifferenceObject walk(VersionedDomainObject sourceObject, VersionedDomainObject targetObject, VersionedObjectDelta<VersionedDomainObject> objectDelta, VersionedObjectDelta<VersionedDomainObject> originalStartingDelta, boolean followComposites) {
        // Returns the existing node for this object id. This stops both repeated work and endless
        // recursion through shared children.
        VersionedDifferenceObject cached = nodeExists(objectDelta.getObjectId());
        if(cached != null) {
            return cached;
        }
        Difference differenceOverride = null;
        // A clean object is marked as unchanged whatever its content comparison would say.
        if(considerDiscrepancyStatuses && isNodeClean(sourceObject, targetObject)) {
            differenceOverride = Difference.NONE;
        }

        VersionedDifferenceObject parent;
        if (originalStartingDelta != null) {
            parent = new VersionedDifferenceRoot(objectDelta, originalStartingDelta, differenceOverride);
            // The class is taken from whichever side exists and is used only for the debug
            // message.
            Class<?> clazz = (sourceObject == null)?targetObject.getClass():sourceObject.getClass();
            LOGGER.debug("New Root Node for {}. ObjectId={}", clazz, parent.getObjectId());
        } else {
            parent = new VersionedDifferenceObject(objectDelta, differenceOverride);
            Class<?> clazz = (sourceObject == null)?targetObject.getClass():sourceObject.getClass();
            LOGGER.debug("New Node for {}. ObjectId={}", clazz, parent.getObjectId());
        }
        // Cached before the children are visited, so a child that leads back to this object gets
        // this node instead of starting a new walk.
        nodeCache.put(parent.getObjectId(), parent);
        List<VersionedDomainObject> unprocessedTargetObjects = null;
        // Clean objects are not expanded, so they keep no child relations.
        if(!(considerDiscrepancyStatuses && isNodeClean(sourceObject, targetObject))) {
            Collection<RelationMetaData> relations;
            // Relation metadata comes from the source object when it exists, otherwise from the
            // target.
            if(sourceObject != null) {
                relations = sourceObject.getClassMetaData().getRelationMetaData().values();
            }
            else {
                relations = targetObject.getClassMetaData().getRelationMetaData().values();
            }

            Map<String, String> hashPropertyNames = null;
            if(useHashForRelationCompare) {
                if(sourceObject != null) {
                    hashPropertyNames = sourceObject.getEntity().getEntityMetaData().getRelationHashProperties();
                }
                else if(targetObject != null) {
                    hashPropertyNames = targetObject.getEntity().getEntityMetaData().getRelationHashProperties();
                }
            }

            for(RelationMetaData relationMetaData : relations) {
                // A composition relation is skipped only when composites are not followed and its
                // hash values are equal on both sides. For example, with followComposites false,
                // hashing on, the relation listed among the hash properties and both sides
                // reporting 42, nothing under it is compared. If either side reports a different
                // value, or no value at all, the relation is processed.
                if(RelationCategory.COMPOSITION.equals(relationMetaData.getRelationType()) && 
                        (followComposites || !useHashForRelationCompare || (hashPropertyNames == null) || !hashPropertyNames.containsKey(relationMetaData.getRelationName()) || !relationHashValuesEqual(sourceObject, targetObject, relationMetaData.getRelationName()))) {
                    Collection<VersionedDomainObject> relatedSourceObjects = getRelatedObjects(sourceObject, relationMetaData.getRelationName());
                    Collection<VersionedDomainObject> relatedTargetObjects;
                    // Target children are not loaded when the target is missing, is being
                    // undeleted, or when the node is new. In those cases every source child is
                    // unmatched and so counts as NEW.
                    if (targetObject != null && !targetObject.getEntity().isUndeleting()) {
                        relatedTargetObjects = (parent.isNew()) ? null : getRelatedObjects(targetObject, relationMetaData.getRelationName());
                    } else {
                        relatedTargetObjects = null;
                    }
                    // A working copy of the target children. Matched children are removed from it,
                    // and whatever remains afterwards is reported as DELETED.
                    unprocessedTargetObjects = (relatedTargetObjects == null) ? null : new ArrayList<VersionedDomainObject>(relatedTargetObjects);

                    // Indexed by entity object id, so a child matches regardless of its revision.
                    Map<Long, VersionedDomainObject> searchCollection = createSearchCollection(relatedTargetObjects);

                    if(relatedSourceObjects != null && !relatedSourceObjects.isEmpty()) {
                        for(VersionedDomainObject relatedSourceObject : relatedSourceObjects) {
                            VersionedDomainObject relatedTargetObject = null;
                            // A deleted target child does not count as a match. For example, a
                            // source child with id 15 against a deleted target child 15 is
                            // reported as NEW, and target 15 stays in the working copy, where it
                            // is reported as DELETED.
                            if(relatedTargetObjects != null && (relatedTargetObject = domainObjectExistsInsearchCollectionIgnoringRevisionId(relatedSourceObject, searchCollection)) != null) {
                                unprocessedTargetObjects.remove(relatedTargetObject);

                                // Without followComposites a matched child is only removed from
                                // the working copy and no relation is recorded for it.
                                if(followComposites) {
                                    VersionedDifferenceObject child;
                                    if((child = nodeExists(relatedTargetObject)) == null) {
                                        VersionedContextDelta<VersionedDomainObject> delta = createDelta(relatedTargetObject.getObjectId(), relatedTargetObject.getClass().getName(), followComposites);
                                        // Child walks pass no starting delta, so only top-level
                                        // starting objects can become root-type nodes.
                                        child = walk(delta.getSourceObject(), delta.getTargetObject(), delta, null, followComposites);
                                    }
                                    parent.addChild(new VersionedDifferenceRelation(child, relationMetaData, Difference.NONE));
                                }
                            }
                            else {   
                                if(followComposites) {
                                    VersionedDifferenceObject child;
                                    if((child = nodeExists(relatedSourceObject)) == null) {
                                        VersionedContextDelta<VersionedDomainObject> delta = createDelta(relatedSourceObject.getObjectId(), relatedSourceObject.getClass().getName(), followComposites);
                                        child = walk(delta.getSourceObject(), delta.getTargetObject(), delta, null, followComposites);
                                    }
                                    parent.addChild(new VersionedDifferenceRelation(child, relationMetaData, Difference.NEW));
                                }
                            }
                        }
                    }

                    // Leftover target children are walked and linked as DELETED even when
                    // composites are not followed.
                    if(unprocessedTargetObjects != null) {
                        for(VersionedDomainObject unprocessedTargetObject : unprocessedTargetObjects) {
                            VersionedDifferenceObject child;
                            if((child = nodeExists(unprocessedTargetObject)) == null) {
                                VersionedContextDelta<VersionedDomainObject> delta = createDelta(unprocessedTargetObject.getObjectId(), unprocessedTargetObject.getClass().getName(), followComposites);
                                child = walk(delta.getSourceObject(), delta.getTargetObject(), delta, null, followComposites);
                            }
                            parent.addChild(new VersionedDifferenceRelation(child, relationMetaData, Difference.DELETED));
                        }
                    }
                }
            }
        }
        return parent;
    }

    /**
     * Reads the local status of the child-branch side. If that side's object is missing, the node
     * counts as not clean.
     */
    private boolean isNodeClean(VersionedDomainObject sourceObject, VersionedDomainObject targetObject) {
        if(targetIsParent) {
            return ((sourceObject != null) && sourceObject.getLocalDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.CLEAN));
        } else {
            return ((targetObject != null) && targetObject.getLocalDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.CLEAN));
        }
    }

    /**
     * True only when both objects exist, neither is deleted, both hashes are non-null and the
     * hashes are equal. For example, a source hash of 7 against a deleted target gives false,
     * which forces a full comparison of the relation.
     */
    private boolean relationHashValuesEqual(VersionedDomainObject sourceObject, VersionedDomainObject targetObject, String relationshipName) {
        Long sourceHashValue = null;
        Long targetHashValue = null;
        if((sourceObject != null) && !sourceObject.isDeleted()) {
            sourceHashValue = sourceObject.getEntity().getHashForRelation(relationshipName);
        }
        if((targetObject != null) && !targetObject.isDeleted()) {
            targetHashValue = targetObject.getEntity().getHashForRelation(relationshipName);
        }

        if((sourceHashValue != null) && (targetHashValue != null)) {
            return sourceHashValue.equals(targetHashValue);
        }
        return false;
    }

    /**
     * Second pass. For aggregations and associations it records links as NEW, DELETED or
     * NEEDS_REPAIR, and for compositions it descends into children that walk has already cached.
     * When followMandatoryAssociation is true, it is following a newly linked object through its
     * mandatory relations.
     */
    private void link(VersionedDifferenceObject node, VersionedDomainObject sourceObject, VersionedDomainObject targetObject, boolean followComposites, boolean followMandatoryAssociation) throws COSERuntimeException {
        // A clean node gets no links and its subtree is not revisited.
        if(considerDiscrepancyStatuses && isNodeClean(sourceObject, targetObject)) {
            return;
        }
        VersionedDomainObject relatedTargetObject = null;
        List<VersionedDomainObject> unprocessedTargetObjects = null;
        Collection<RelationMetaData> relations;

        if (sourceObject != null) {
            relations = sourceObject.getClassMetaData().getRelationMetaData().values();
        }
        else {
            relations = targetObject.getClassMetaData().getRelationMetaData().values();
        }

        Map<String, String> hashPropertyNames = null;
        if(useHashForRelationCompare) {
            if(sourceObject != null) {
                hashPropertyNames = sourceObject.getEntity().getEntityMetaData().getRelationHashProperties();
            }
            else if(targetObject != null) {
                hashPropertyNames = targetObject.getEntity().getEntityMetaData().getRelationHashProperties();
            }
        }

        for(RelationMetaData relationMetaData : relations) {
            // In mandatory mode only associations and mandatory relations are considered. For
            // example, a mandatory aggregation passes, while a non-mandatory aggregation or
            // composition is skipped.
            if (!followMandatoryAssociation || RelationCategory.ASSOCIATION.equals(relationMetaData.getRelationType()) || relationMetaData.isMandatory()) {
                if (RelationCategory.AGGREGATION.equals(relationMetaData.getRelationType()) || RelationCategory.ASSOCIATION.equals(relationMetaData.getRelationType())) {
                    // For these relations equal hashes always skip the comparison, even when
                    // composites are followed.
                    if((hashPropertyNames != null) && hashPropertyNames.containsKey(relationMetaData.getRelationName()) && useHashForRelationCompare && relationHashValuesEqual(sourceObject, targetObject, relationMetaData.getRelationName())) {
                        continue; // relation hashes are equal, nothing to compare
                    }

                    Collection<VersionedDomainObject> relatedSourceObjects = getRelatedObjects(sourceObject, relationMetaData.getRelationName());
                    Collection<VersionedDomainObject> relatedTargetObjects = getRelatedObjects(targetObject, relationMetaData.getRelationName());
                    unprocessedTargetObjects = (relatedTargetObjects == null) ? null : new ArrayList<VersionedDomainObject>(relatedTargetObjects);

                    Map<Long, VersionedDomainObject> searchCollection = createSearchCollection(relatedTargetObjects);

                    if(relatedSourceObjects != null && !relatedSourceObjects.isEmpty()) {
                        for(VersionedDomainObject relatedSourceObject : relatedSourceObjects) {
                            // When there is no match this assignment leaves relatedTargetObject
                            // null, and that null is passed on as the target side at the mandatory
                            // follow-up below.
                            if(relatedTargetObjects != null && (relatedTargetObject = domainObjectExistsInsearchCollectionIgnoringRevisionId(relatedSourceObject, searchCollection)) != null) {
                                unprocessedTargetObjects.remove(relatedTargetObject);

                                // A match is normally not linked at all. Only when the target is
                                // being undeleted is a bidirectional match recorded as
                                // NEEDS_REPAIR.
                                if (targetObject.getEntity().isUndeleting() && !relationMetaData.isUniDirectional()) {
                                    VersionedDifferenceRelation link = 
                                            createLink(relatedSourceObject, relationMetaData, followComposites, Difference.NEEDS_REPAIR);
                                    node.addLink(link);
                                }
                            }
                            else {
                                // The related object exists only in the source. createLink reuses
                                // its walked node or creates a dummy node for it.
                                VersionedDifferenceRelation link = createLink(relatedSourceObject, relationMetaData, followComposites, Difference.NEW);
                                node.addLink(link);

                                // The add call returns false for an object id already followed, so
                                // each object is followed through mandatory relations at most once
                                // per run. The recursion starts at the node the link points to.
                                if (includeMandatoryRelationship && relationMetaData.isMandatory() && mandatoryVisited.add(relatedSourceObject.getObjectId())) {
                                    link(link.getRelatedNode(), relatedSourceObject, relatedTargetObject, followComposites, true);
                                }
                            }
                        }
                    }

                    if(unprocessedTargetObjects != null) {
                        for(VersionedDomainObject unprocessedTargetObject : unprocessedTargetObjects) {
                            // Related objects found only in the target are recorded as DELETED
                            // links.
                            VersionedDifferenceRelation link = createLink(unprocessedTargetObject, relationMetaData, followComposites, Difference.DELETED);
                            node.addLink(link);
                        }
                    }                    
                }
                else if(RelationCategory.COMPOSITION.equals(relationMetaData.getRelationType())) {
                    // The same skip rule as in walk: equal hashes skip a composition only when
                    // composites are not followed.
                    if(hashPropertyNames == null || !hashPropertyNames.containsKey(relationMetaData.getRelationName()) || followComposites || !useHashForRelationCompare || !relationHashValuesEqual(sourceObject, targetObject, relationMetaData.getRelationName())) {
                        Collection<VersionedDomainObject> relatedSourceObjects = getRelatedObjects(sourceObject, relationMetaData.getRelationName());
                        Collection<VersionedDomainObject> relatedTargetObjects = getRelatedObjects(targetObject, relationMetaData.getRelationName());
                        Map<Long, VersionedDomainObject> searchCollection = createSearchCollection(relatedTargetObjects);

                        if (relatedSourceObjects != null && !relatedSourceObjects.isEmpty()) {
                            for(VersionedDomainObject relatedSourceObject : relatedSourceObjects) {
                                VersionedDifferenceObject relatedNode;
                                // A source child that walk did not cache is an error only when
                                // following composites outside mandatory mode. Otherwise it is
                                // silently skipped.
                                if ((relatedNode = nodeExists(relatedSourceObject)) == null) {
                                    if(followComposites && !followMandatoryAssociation) {
                                        throw new COSERuntimeException(MessageFormat.format("Expected object to have been processed already - ObjectId = {0}", relatedSourceObject.getObjectId()));
                                    }
                                } else {
                                    // The target counterpart, matched by entity id. It is null
                                    // when the counterpart is missing or deleted.
                                    relatedTargetObject = domainObjectExistsInsearchCollectionIgnoringRevisionId(relatedSourceObject, searchCollection);
                                    if(followComposites) {
                                        // Descends only when following composites, and always with
                                        // mandatory mode switched off.
                                        link(relatedNode, relatedSourceObject, relatedTargetObject, followComposites, false);
                                    }
                                }
                            }
                        }
                        else if (relatedTargetObjects != null) {
                            // Reached only when the source has no children under this relation, so
                            // every target child is examined.
                            for(VersionedDomainObject relatedTargetObj : relatedTargetObjects) {
                                VersionedDifferenceObject relatedNode;
                                if((relatedNode = nodeExists(relatedTargetObj)) == null) {
                                    // An uncached target child is an error when following
                                    // composites, unless the target is being undeleted. Otherwise
                                    // it gets a dummy node and a DELETED link with the child flag
                                    // false.
                                    if(followComposites && !targetObject.getEntity().isUndeleting()) {
                                        throw new COSERuntimeException(MessageFormat.format("Expected object to have been processed already - ObjectId = {0}", relatedTargetObj.getObjectId()));
                                    }
                                    relatedNode = createDummyNode(relatedTargetObj, followComposites);
                                    node.addLink(new VersionedDifferenceRelation(relatedNode, relationMetaData, Difference.DELETED, false, null));
                                } else {
                                    // The child's source side is passed as null, since the source
                                    // has no children under this relation.
                                    link(relatedNode, null, relatedTargetObj, followComposites, false);
                                }
                            }
                        }                    
                    }                
                }
            }
        }
    }

    /**
     * Wraps a related object in a relation, reusing its walked node when one exists and otherwise
     * creating a dummy node. For a dummy node it looks up the opposite end of the relation on the
     * related object's class. If that end is a composition, the relation is flagged as a child and
     * stores that end's name.
     */
    private VersionedDifferenceRelation createLink(VersionedDomainObject relatedObject, RelationMetaData relationMetaData, boolean followComposites, Difference difference) {
        VersionedDifferenceObject relatedNode;
        boolean dummyNode = false;
        if((relatedNode = nodeExists(relatedObject)) == null) {
            relatedNode = createDummyNode(relatedObject, followComposites);
            dummyNode = true;
        }
        boolean isAChild = false;      
        String parentEndRelationName = "";
        // Only dummy nodes are checked. Links to walked nodes keep the flag false and the name
        // empty.
        if(dummyNode && (relationMetaData.getOtherRelationName() != null)) {
            RelationMetaData otherRelationMeta = relatedObject.getClassMetaData().getRelationMetaData().get(relationMetaData.getOtherRelationName());
            if(otherRelationMeta != null) {
                if(otherRelationMeta.getRelationType().equals(RelationCategory.COMPOSITION)) {
                    isAChild = true;
                    parentEndRelationName = otherRelationMeta.getRelationName();
                }
            }
        }


        return new VersionedDifferenceRelation(relatedNode, relationMetaData, difference, isAChild, parentEndRelationName);
    }

    /**
     * Looks up a counterpart by entity object id and ignores revisions. A null object, a null map,
     * a missing entry or a deleted match all return null.
     */
    private VersionedDomainObject domainObjectExistsInsearchCollectionIgnoringRevisionId(VersionedDomainObject queryingDomainObject, Map<Long, VersionedDomainObject> searchCollection) {
        if(queryingDomainObject == null) {
            return null;
        }
        if(searchCollection != null) {
            VersionedDomainObject object = searchCollection.get(queryingDomainObject.getEntity().getObjectId());
            if ((object != null) && !object.isDeleted()) {
                return object;
            }
        }
        return null;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Set<VersionedDomainObject> getRelatedObjects(VersionedDomainObject drivingObject, String relationName)  {
        if(drivingObject == null) {
            return Collections.emptySet();
        }

        COSESecurityManager security = new COSESecurityManager();
        // Read access is forced for the duration of the load and then released in the finally
        // block, even if loading throws.
        security.forceReadable(drivingObject);
        try {  
            if(considerDiscrepancyStatuses && (mergerHelper != null)) {
                mergerHelper.beforeLoadingCollection(drivingObject, relationName);
            }
            Object relation = drivingObject.getRelation(relationName);
            if(relation == null) {
                return Collections.emptySet();
            }
            if (relation instanceof Set) {
                // Copied, so callers can iterate or modify the result without touching the
                // object's own collection.
                return new HashSet(((Set)relation));
            }
            else
            {
                Set<VersionedDomainObject> relationSet = new HashSet<VersionedDomainObject>();
                relationSet.add((VersionedDomainObject)relation);
                return relationSet;
            }
        }
        finally {
            security.clearForcedReadable();
        }
    }

    private VersionedDifferenceObject nodeExists(VersionedDomainObject searchObject) {
        return nodeCache.get(searchObject.getObjectId());
    }

    private VersionedDifferenceObject nodeExists(String id) {
        return nodeCache.get(id);
    }

    /**
     * Dummy nodes go into the tree's dummy list but not into nodeCache. Linking the same unwalked
     * object twice therefore creates two separate dummy nodes.
     */
    private VersionedDifferenceObject createDummyNode(VersionedDomainObject domainObject, boolean followComposite) {
        VersionedDifferenceObject node = new VersionedDifferenceObject(createDelta(domainObject.getObjectId(), domainObject.getClass().getName(), followComposite));
        differenceTree.addDummyNode(node);
        return node;
    }

    private VersionedContextDelta<VersionedDomainObject> createDelta(String objectId, String domainClassName, boolean followComposite) {
        // Uses the contexts stored by reset, so it must not be called before a run has started.
        return domainManager.getBranchManager().createContextDelta(objectId, domainClassName, sourceContext, targetContext, followComposite);
    }

    /**
     * Returns null for null input, which callers treat as having no counterparts. If two objects
     * share an entity id, the later one replaces the earlier.
     */
    private Map<Long, VersionedDomainObject> createSearchCollection(Collection<VersionedDomainObject> relatedObjects)  {
        Map<Long, VersionedDomainObject> searchCollection = null;
        if(relatedObjects != null) {
            searchCollection = new HashMap<Long, VersionedDomainObject>();
            for(VersionedDomainObject relObj : relatedObjects) {
                searchCollection.put(relObj.getEntity().getObjectId(), relObj);
            }
        }
        return searchCollection;
    }

}
