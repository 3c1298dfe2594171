/*
 * Reverts the changes a source branch made since its starting revision and writes the result into
 * a newly created revert branch. revert creates that branch and builds a difference tree for the
 * source branch. It then walks each root node twice: performRevert recreates, removes or merges
 * objects along composition children, and checkRelations restores or drops association links on
 * the objects it produced. Cloned objects are persisted only after the walk, active locks on
 * visited objects move to the revert branch, and the source branch is closed. objectCache,
 * deletedObjects, delayedPersists and lockChecker carry state between these steps and are never
 * cleared, so a second call on one instance starts with the first call's entries.
 */
package com.veldetia.cose.session;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.utils.MergeUtilities;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.VersionedContextDelta;
import com.veldetia.cose.versions.VersionedDifferenceObject;
import com.veldetia.cose.versions.VersionedDifferenceRelation;
import com.veldetia.cose.versions.VersionedDifferenceTree;
import com.veldetia.cose.versions.VersionedDifferenceWalker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainObjectReverter implements RevertParameters {
	private Branch revertBranch;
	private Branch sourceBranch;
	private Branch targetBranch;
	private DomainManager domainManager;
	private final DomainObjectAttributeMerger attributeMerger;
	private static final Logger LOGGER = LoggerFactory.getLogger(DomainObjectReverter.class);
	/**
	 * Set by revert after the branch is created; createDifferenceTree and hasLaterRevision read
	 * this field, so it must be set before the tree is built.
	 */
	private Revision startingRevision;
	private VersionedDifferenceTree versionDifferenceTree;
	/**
	 * Clones still waiting to be persisted, keyed by the clone's object id; insertion order is
	 * kept, so persists follow discovery order unless the domain manager reorders them.
	 */
	private Map<String, VersionedDomainObject> delayedPersists = new LinkedHashMap<String, VersionedDomainObject>();
	/**
	 * Objects removed during the walk, keyed by object id; checkRelations falls back to these, and
	 * together with objectCache they decide whether anything was reverted.
	 */
	private Map<String, VersionedDomainObject> deletedObjects = new HashMap<String, VersionedDomainObject>();
	/**
	 * Objects cloned or merged onto the revert branch, keyed by the difference node's object id; a
	 * hit also stops performRevert from walking that node again.
	 */
	private Map<String, VersionedDomainObject> objectCache = new HashMap<String, VersionedDomainObject>();
	/**
	 * Every node performRevert visits, repeats included, so a node can appear more than once;
	 * moveLocks reads it after persisting.
	 */
	private List<VersionedDifferenceObject> lockChecker = new ArrayList<VersionedDifferenceObject>();
	private final MergeUtilities mergeUtilities;

	/**
	 * Create a new DomainObjectReverter.
	 * 
	 * @param domainManager
	 *            a domain manager
	 * @param attributeMerger
	 *            an attribute merger
	 * @param mergeUtilities
	 *            merge utilities used to clone objects to the revert branch
	 */
	public DomainObjectReverter(final DomainManager domainManager, final DomainObjectAttributeMerger attributeMerger, final MergeUtilities mergeUtilities) {
		this.domainManager = domainManager;
		this.attributeMerger = attributeMerger;
		this.mergeUtilities = mergeUtilities;
	}

	/**
	 * An empty difference tree throws. If the walk cloned, merged and removed nothing, the result
	 * is FAILURE with a null branch. If any delayed persist threw, the result is FAILURE with the
	 * revert branch. Whenever the revert branch is returned, the source branch has been closed,
	 * even after failed persists.
	 */
	public RevertResult revert(final Branch sourceBranch, final Branch targetBranch, final String revertBranchName) {
		// Must come before createRevertBranch, which links the new branch through
		// this.sourceBranch.
		this.sourceBranch = sourceBranch;
		this.targetBranch = targetBranch;
		createRevertBranch(sourceBranch, revertBranchName);
		startingRevision = sourceBranch.getStartingRevision();

		versionDifferenceTree = createDifferenceTree(sourceBranch, targetBranch);

		if (versionDifferenceTree.getRootNodes().isEmpty()) {
			throw new COSERuntimeException("No changes found between sourceBranch and targetBranch to revert");
		} else {
			checkRequiredCompositionObjectsOnTree();
			// Nothing cached and nothing removed means no node changed anything, for example when
			// every modified node predates the starting revision; the revert branch is unlinked
			// and removed again.
			if (objectCache.isEmpty() && deletedObjects.isEmpty()) {
				Map<String, Exception> reasons = new HashMap<String, Exception>();
				final COSERuntimeException cre = new COSERuntimeException("No objects were reverted. RevertBranch empty, rollback recommended.");
				reasons.put(cre.getMessage(), cre);
				this.sourceBranch.setRevertBranch(null);
				this.domainManager.remove(revertBranch);
				return new RevertResultImpl(null, reasons, RevertResult.ResultCode.FAILURE);
			} else {
				Map<String, Exception> reasons = new HashMap<String, Exception>();
				// Runs only after every composition subtree has been walked, because association
				// links look up their related objects in objectCache.
				checkRequiredAssociationObjectsOnTree();

				// Persist exceptions are gathered in reasons instead of being thrown, so lock
				// moves and closing still follow.
				performPersists(reasons);
				moveLocks();
				closeSourceBranch();

				RevertResult.ResultCode overallResultCode = reasons.isEmpty() ? RevertResult.ResultCode.SUCCESS : RevertResult.ResultCode.FAILURE;
				return new RevertResultImpl(revertBranch, reasons, overallResultCode);
			}
		}
	}

	private void moveLocks() {
		for (Iterator<VersionedDifferenceObject> it = lockChecker.iterator(); it.hasNext();) {
			VersionedDifferenceObject object = it.next();
			Lock lock = checkLocked(object);
			if (lock != null) {
				lock.setBranch(revertBranch);
			}
		}
	}

	private void checkRequiredCompositionObjectsOnTree() {
		// Every getObjectByReference call during the walk resolves against the querying branch, so
		// it is fixed to the target branch here.
		domainManager.setQueryingBranch(targetBranch);

		for (VersionedDifferenceObject rootObject : versionDifferenceTree.getRootNodes()) {
			performRevert(rootObject);
		}
	}

	private void checkRequiredAssociationObjectsOnTree() {
		for (VersionedDifferenceObject rootObject : versionDifferenceTree.getRootNodes()) {
			checkRelations(rootObject);
		}

	}

	/**
	 * Treats revision entity ids as an ordering. A domain object at revision id 120 against a
	 * starting revision id 100 gives true, and 100 against 100 gives false.
	 */
	private boolean hasLaterRevision(VersionedDomainObject domainObject, Revision startingRevision) {
		return (domainObject.getRevision().getEntity().getObjectId() > startingRevision.getEntity().getObjectId());
	}

	/**
	 * Returns the node's object on the revert branch, or null when no clone or merge was made; a
	 * new node, for example, is only removed. Deleted nodes, and modified nodes missing from the
	 * querying branch, are cloned from the target object and queued. Modified nodes whose target
	 * object is deleted are removed. Other modified nodes are merged only if changed after the
	 * starting revision and their target object is on the target branch.
	 */
	private VersionedDomainObject performRevert(VersionedDifferenceObject node) {
		VersionedDomainObject domainObject = getObjectByReference(node.getObjectReference());
		VersionedDomainObject revertObject = null;
		VersionedDomainObject sourceObject = node.getObjectDelta().getSourceObject();
		VersionedDomainObject targetObject = node.getObjectDelta().getTargetObject();

		// Added before the cache check, so a cached node is added again on each visit.
		lockChecker.add(node);
		boolean parentDeleted = false;
		if (objectCache.containsKey(node.getObjectId()) == false) {

			if (node.isDeleted()) {
				if (domainObject == null) {
					revertObject = mergeUtilities.cloneToBranch(targetObject, domainManager, attributeMerger);
					objectCache.put(node.getObjectId(), revertObject);
					delayedPersists.put(revertObject.getObjectId(), revertObject);
				}
			} else

			if (node.isNew()) {
				if (domainObject != null) {
					domainManager.remove(domainObject);
					LOGGER.trace("Object id = {} will be deleted as part of the revert (as well as any composite children) ", sourceObject.getObjectId());
					deletedObjects.put(domainObject.getObjectId(), domainObject);
				}
			} else

			if (node.isModified()) {
				if (domainObject != null) {
					if (targetObject.isDeleted()) {
						domainManager.remove(domainObject);
						LOGGER.trace("Object id = {} will be deleted as part of the revert (as well as any composite children) ", sourceObject.getObjectId());
						deletedObjects.put(domainObject.getObjectId(), domainObject);
						// Marks the removal so that, below, children whose opposite relation is
						// mandatory are skipped instead of reverted.
						parentDeleted = true;
					} else if (hasLaterRevision(domainObject, startingRevision) && targetObject.getBranch().equals(targetBranch)) {

						// A merged object is cached but not queued in delayedPersists, unlike
						// clones.
						revertObject = attributeMerger.merge(domainManager, targetObject, domainObject);
						LOGGER.trace("Object id = {} will be updated as part of the revert", domainObject.getObjectId());
						objectCache.put(node.getObjectId(), revertObject);
					}

				} else {

					revertObject = mergeUtilities.cloneToBranch(targetObject, domainManager, attributeMerger);
					objectCache.put(node.getObjectId(), revertObject);
					delayedPersists.put(revertObject.getObjectId(), revertObject);
				}
			}

			for (VersionedDifferenceRelation child : node.getChildren()) {

				if (parentDeleted && child.getRelatedNode().getTargetObject() != null && child.getRelationMetaData().getOtherRelationName() != null) {
					RelationMetaData relationMetaData = child.getRelatedNode().getTargetObject().getClassMetaData().getRelationMetaData().get(child.getRelationMetaData().getOtherRelationName());
					if (relationMetaData.isMandatory()) {
						continue;
					}
				}
				// The child is reverted first, so relatedObject is the child's revert-branch
				// result, which may be null or a cached object.
				VersionedDomainObject relatedObject = performRevert(child.getRelatedNode());
				// Finds the child by object id among the revert object's current members of this
				// relation; when revertObject is null the search set is empty and the result is
				// null.
				VersionedDomainObject relatedTargetObject = MergeUtils.domainObjectExistsInsearchCollectionIgnoringRevisionId(child.getRelatedNode().getObjectId(), MergeUtils.getRelatedObjects(revertObject, child.getRelationName()));

				if (revertObject != null) {
					// A relation removed on the source is re-added unless it is already present; a
					// relation added on the source is dropped if it is present.
					if (child.isDeleted()) {
						if (relatedTargetObject == null) {
							revertObject.addRelatedObject(child.getRelationName(), relatedObject);
						}
					} else

					if (child.isNew()) {

						if (relatedTargetObject != null) {
							revertObject.removeRelatedObject(child.getRelationName(), relatedTargetObject);
						}
					}

				}
			}
			return revertObject;
		}

		else {
			return objectCache.get(node.getObjectId());

		}
	}

	/**
	 * Touches only association links, on the object found in objectCache or else in
	 * deletedObjects. It recurses into composition children even when the current node produced no
	 * object.
	 */
	private void checkRelations(VersionedDifferenceObject rootObject) {

		VersionedDomainObject revertObject = null;
		VersionedDomainObject relatedObject = null;
		if ((revertObject = objectCache.get(rootObject.getObjectId())) == null) {
			revertObject = deletedObjects.get(rootObject.getObjectId());
		}

		if (revertObject != null) {

			for (VersionedDifferenceRelation relation : rootObject.getLinks()) {

				if (relation.isNew()) {
					VersionedDomainObject relatedDeleteObject = MergeUtils.domainObjectExistsInsearchCollectionIgnoringRevisionId(relation.getRelatedNode().getObjectId(), MergeUtils.getRelatedObjects(revertObject, relation.getRelationName()));
					if (relatedDeleteObject != null) {
						revertObject.removeRelatedObject(relation.getRelationName(), relatedDeleteObject);
					}
				} else

				if (relation.isDeleted()) {
					// Prefers the related node's revert-branch result, falls back to its source
					// object, and leaves the link out when both are null.
					if ((relatedObject = objectCache.get(relation.getRelatedNode().getObjectId())) != null) {
						RelationMetaData relationMetaData = revertObject.getClassMetaData().getRelationMetaData().get(relation.getRelationName());

						// To-many relations get the object added, while OneToOne and ZeroToOne
						// relations are replaced through setRelation.
						if (!relationMetaData.getRelationMultiplicity().equals(RelationMultiplicity.OneToOne) && !relationMetaData.getRelationMultiplicity().equals(RelationMultiplicity.ZeroToOne)) {
							revertObject.addRelatedObject(relation.getRelationName(), relatedObject);
						} else {
							revertObject.setRelation(relation.getRelationName(), relatedObject);
						}
					} else

					if ((relatedObject = relation.getRelatedNode().getSourceObject()) != null) {
						RelationMetaData relationMetaData = revertObject.getClassMetaData().getRelationMetaData().get(relation.getRelationName());

						if (!relationMetaData.getRelationMultiplicity().equals(RelationMultiplicity.OneToOne) && !relationMetaData.getRelationMultiplicity().equals(RelationMultiplicity.ZeroToOne)) {
							revertObject.addRelatedObject(relation.getRelationName(), relatedObject);
						} else {
							revertObject.setRelation(relation.getRelationName(), relatedObject);
						}
					}

				}
			}
		}

		for (VersionedDifferenceRelation childObject : rootObject.getChildren()) {
			checkRelations(childObject.getRelatedNode());
		}
	}

	/**
	 * A null name falls back to the source name plus Revert, so Feature becomes FeatureRevert.
	 * Because the branch becomes the persistence branch, the walk's clones and persists land on
	 * it.
	 */
	private void createRevertBranch(final Branch sourceBranch, final String revertBranchName) {
		LOGGER.info("Creating revertBranch from source branch name = {}", sourceBranch.getName());

		String revertName;
		if (revertBranchName == null) {
			revertName = sourceBranch.getName() + "Revert";
			LOGGER.info("revertBranch name found to be null, defaulting to '{}'", revertName);
		} else {
			revertName = revertBranchName;
			LOGGER.info("revertBranch name set to '{}'", revertName);
		}

		try {
			this.revertBranch = domainManager.newBranch();
		} catch (Exception e) {
			throw new COSERuntimeException("Unable to create branch: " + revertName, e);
		}
		this.revertBranch.setName(revertName);
		domainManager.persist(this.revertBranch);
		this.sourceBranch.setRevertBranch(this.revertBranch);
		domainManager.setPersistenceBranch(this.revertBranch);
	}

	private VersionedDifferenceTree createDifferenceTree(final Branch sourceBranch, final Branch targetBranch) {

		VersionedDifferenceWalker walker = new VersionedDifferenceWalker(domainManager);

		return walker.determineDifference(sourceBranch, startingRevision);
	}

	private void performPersists(Map<String, Exception> reasons) {
		LOGGER.trace("Persisting neccessary objects.");

		// Without an AbstractDomainManager, clones are persisted in the order they were
		// discovered.
		Collection<VersionedDomainObject> persists = delayedPersists.values();
		if (domainManager instanceof AbstractDomainManager) {
			persists = ((AbstractDomainManager)domainManager).orderPersists(delayedPersists.values());
		}
		
		for (VersionedDomainObject object : persists) {
			try {
				this.domainManager.persist(object);
			} catch (Exception e) {
				// Reasons are keyed by message, so failures with the same message keep only the
				// last exception; the loop then goes on to the next object.
				reasons.put(e.getMessage(), e);
			}
		}

	}

	private void closeSourceBranch() {
		domainManager.getBranchManager().closeBranch(sourceBranch);

	}

	/**
	 * Uses the source object, or the target object when the source is null, and returns its lock
	 * only while the lock's entity is active.
	 */
	private Lock checkLocked(VersionedDifferenceObject object) {
		VersionedDomainObject objectToCheck = object.getObjectDelta().getSourceObject();
		if (objectToCheck == null) {
			objectToCheck = object.getObjectDelta().getTargetObject();
		}
		Lock lock = domainManager.getLock(objectToCheck);
		if (lock != null && lock.getEntity().isActive()) {
			return lock;
		} else {
			return null;
		}
	}

	/**
	 * Builds a context delta between the current querying branch and the source branch and returns
	 * its source object; performRevert treats null as the object being absent.
	 */
	private VersionedDomainObject getObjectByReference(DomainObjectReference objectReference) {

		VersionedContextDelta<VersionedDomainObject> delta = domainManager.getBranchManager().createContextDelta(objectReference.getDomainObjectId(), objectReference.getDomainClassName(),
				domainManager.getQueryingBranch(), sourceBranch);
		return delta.getSourceObject();
	}

}
