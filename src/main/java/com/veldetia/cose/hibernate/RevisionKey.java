package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.versions.BranchHibernateEntity;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.VersioningSession;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;
import com.veldetia.cose.hibernate.versions.persistence.PersistenceContextRefresher;
import com.veldetia.cose.hibernate.versions.persistence.PropertyUpdateAction;
import com.google.common.collect.HashMultimap;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.action.EntityInsertAction;
import org.hibernate.action.EntityUpdateAction;
import org.hibernate.proxy.HibernateProxy;

/**
 * Objects of this class are used as keys of a versioned entity: the pair of object id and
 * revision, together with transient state relevant to the object that is gathered while
 * querying and committing.
 * <p>
 * There can be more than one object of this type for given object id.
 * </p>
 * <p>
 * Comparison of objects of this class can be relied upon only in the scope of the same
 * {@link VersioningSession}. This is relevant especially if objects in question are compared by
 * identity.
 * </p>
 */
@Embeddable
public class RevisionKey implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Id of object this RevisionKey relates to i.e. object's OBJECT_ID.
	 */
	@Column(name = "OBJECT_ID")
	protected long id;

	/**
	 * Revision in which the object's version in question exists.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.REFRESH, CascadeType.PERSIST})
	@JoinColumn(name = "REVISION_ID", referencedColumnName = "OBJECT_ID", nullable = false)
	protected RevisionHibernateEntity revision;

	/**
	 * Fields marked transient are neither mapped as columns nor serialized; only id and revision
	 * are persisted. After deserialization these fields come back as null or false, whatever their
	 * initializers say.
	 */
	protected transient VersioningSession versioningSession;

	/**
	 * Branch in the scope of which the object's version in question was queried.
	 */
	protected transient BranchHibernateEntity queryingBranch;

	/**
	 * Revision (<b>not</b> branch) in the scope of which the object's version in question was queried.
	 */
	protected transient RevisionHibernateEntity queryingRevision;

	/**
	 * Keys here are compared by identity, since equals is not overridden, so two keys for the same
	 * id and revision are kept apart.
	 */
	protected transient Set<RevisionKey> waitingKeys = null;

	protected transient RevisionHibernateEntity previousRevision;
	protected transient boolean newEntity = false;
	
	protected transient boolean newVersion = false;
	protected transient boolean insertingNewVersion = false;
	protected transient boolean otherBranchDiscrepancyChange = false;
	protected transient boolean hasUpdatedPreviousVersion = false;
	protected transient Object outstandingUpdateLockVersion = null;

	/** EntityInsertAction for this entity (may be null) */
	protected transient EntityInsertAction insertAction;
	protected transient boolean includeDeleted;
	protected transient boolean undeleting;

	/** Updated EntityInsertAction for this entity (may be null) */
	protected transient EntityInsertAction updatedInsertAction;
	protected transient boolean hasUpdatedInsertAction;

	/**
	 * The EntityUpdateAction that updates the previous version.
	 */
	protected transient EntityUpdateAction updatePreviousVersionAction;
	protected transient EntityUpdateAction updateAction;

	/**
	 * The update action that updates this entity to deleted (may be null)
	 */
	protected transient EntityUpdateAction updateToDeletedAction;
	protected transient boolean executingUpdateToDeletedAction = false;

	protected transient Map<BranchEntity, EntityUpdateAction> otherVersionDiscrepancyUpdates = null;
	protected transient PersistenceContextRefresher persistenceContextRefresher;
	
	/**
	 * Indicates that there is a need to repair counters.
	 */
	protected transient boolean needsRepairing = false;
	
	protected transient String scheduledPlannedDiscrepancyStatusAsString = null;
	
	protected transient RevisionKey previousRevisionKey = null;
	
	protected transient boolean fromDeletedEntity = false;

	protected transient boolean beingRestored = false;
	
	/** Used to track whether this is a restored version of a deleted object */
	protected transient boolean restoredVersionOfDeleted = false;
	
	/**
	 * Deleted objects that were placed into this revision.
	 * Key = relationship name, Value = the object id.
	 */
	protected transient HashMultimap<String, Long> deletedBackReferencedObjects = null;
	
	/**
	 * Deleted objects that were restored into this revision.
	 * Key = relationship name, Value = the object id.
	 */
	protected transient HashMultimap<String, Long> restoredBackReferencedObjects = null;
	
	/**
	 * Ids of inventory objects that are related directly or indirectly to this RevisionKey
	 * and that are going to be discrepant when this entity is persisted.
	 */
	protected transient boolean plannedDiscrepantChildrenInitialised = false;
	/**
	 * Null together with the initialised flag means an empty set; see
	 * getPlannedDiscrepantChildren.
	 */
	protected transient Set<Long> plannedDiscrepantChildren = null;
	protected transient boolean locallyDiscrepantChildrenInitialised = false;
	protected transient Set<Long> locallyDiscrepantChildren = null;
	
	/** Difference in the scheduled discrepant child count */
	protected transient Integer scheduleDiscrepantChildCount = null;
	
	/** Difference in the scheduled stale child count */
	protected transient Integer scheduleStaleChildCount = null;
	
	/**
	 * keeps information if runtime counter has been initialised
	 */
	protected transient boolean counterInitiased = false;

	
	/**
	 * keeps state about whether counter has been initiased on 
	 * the fork branch
	 */
	protected transient boolean counterInitiasedOnForkBranch = false;
	
	/**
	 * Indicates that counter has been initialised from RevisionKey#locallyDiscrepantChildren
	 */
	private transient boolean counterInitialisedFromContainsDiscrepancies = false;
	
	/**
	 * Set of parent (containing) objects that are versioned by the owner BUT not versioned by the changed version.
	 */
	protected transient Set<InventoryEntity> parentVersionedHibernateEntities = null;

	/** Planned local discrepancy status property transition values for any branches to be propagated */
	protected transient Map<Long, PropertyUpdateAction.Values> localDiscrepancyStatusTransitionValues = null;
	
	/** Planned stale status property transition values for any branches to be propagated */
	protected transient Map<Long, PropertyUpdateAction.Values> staleStatusTransitionValues = null;
	
	/** Set to store the related objects that were removed from a RevisionHibernateEntity when carrying out undelete. */
	protected transient Set<InventoryEntity> removedRelatedEntitiesForUndeletingObject = null;

	/** Used to track whether a version of a deleted object is being retrieved */
	protected transient boolean queriedVersionOfDeleted = false;
	
	/** If not {@code null} then use this as the lock version value instead of the version value loaded from the DB */
	protected transient Integer overriddenLockVersion = null;
	
	/**
	 * Creates empty RevisionKey. Pair object ID and revision is expected to be set afterwards.
	 */
	public RevisionKey() {
	}

	/**
	 * Creates RevisionKey for given pair object ID and revision.
	 *
	 * @param id  see {@link RevisionKey#id}
	 * @param revision
	 *           see {@link RevisionKey#revision}
	 */
	public RevisionKey(final long id, final RevisionHibernateEntity revision) {
		this.id = id;
		this.revision = revision;
	}

	public Integer getOverriddenLockVersion() {
		return overriddenLockVersion;
	}

	public void setOverriddenLockVersion(Integer overriddenLockVersion) {
		this.overriddenLockVersion = overriddenLockVersion;
	}

	public HashMultimap<String, Long> getDeletedBackReferencedObjects() {
		if(deletedBackReferencedObjects==null) {
			// When nothing has been added, a new empty multimap is returned on each call. Entries
			// put into it are not kept on this key; use the add methods instead.
			return HashMultimap.create();
		} else {
			return deletedBackReferencedObjects;
		}
	}
	
	public void addDeletedBackReferencedObjects(String relationshipName, Collection<Long> objectIds) {		
		if(deletedBackReferencedObjects == null) {
			deletedBackReferencedObjects = HashMultimap.create();
		}

		// HashMultimap keeps each relationship and id pair once, so repeated ids for the same
		// relationship are dropped.
		deletedBackReferencedObjects.putAll(relationshipName, objectIds);		
	}
	
	public void addDeletedBackReferencedObject(String relationshipName, Long objectId) {		
		if(deletedBackReferencedObjects == null) {
			deletedBackReferencedObjects = HashMultimap.create();
		}
		
		deletedBackReferencedObjects.put(relationshipName, objectId);		
	}

	public void addRestoredBackReferencedObject(String relationshipName, Long objectId) {		
		if(restoredBackReferencedObjects == null) {
			restoredBackReferencedObjects = HashMultimap.create();
		}
		
		restoredBackReferencedObjects.put(relationshipName, objectId);		
	}

	public HashMultimap<String, Long> getRestoredBackReferencedObjects() {
		if(restoredBackReferencedObjects==null) {
			return HashMultimap.create();
		} else {
			return restoredBackReferencedObjects;
		}
	}
	/**
	 * @see #id
	 */
	public long getObjectId() {
		return id;
	}

	/**
	 * @see #revision
	 */
	public RevisionHibernateEntity getRevision() {
		return revision;
	}

	
	/**
	 * If the entity that this key belongs to was retrieved from a deleted VersionedObject, then this will be true
	 */
	public void setFromDeletedEntity(boolean fromDeletedEntity) {
		this.fromDeletedEntity = fromDeletedEntity;
	}
	
	public boolean isFromDeletedEntity() {
		return fromDeletedEntity;
	}
	
	/**
	 * If the entity is being viewed in the context of an include deleted query, the includeDeleted flag is set to use this in undeletation
	 */
	public void setIncludeDeleted(boolean includeDeleted) {
		this.includeDeleted = includeDeleted;
	}
	
	public boolean includeDeleted() {
		return includeDeleted;
	}
	
	/**
	 * If we are undeleting this revision key object. then this falg is set.
	 */
	public void setUndeleting(boolean undeleting) {
		this.undeleting = undeleting;
	}
	
	public boolean isUndeleting() {
		return undeleting;
	}

	
	/**
	 * @see #versioningSession
	 */
	public VersioningSession getVersioningSession() {
		return  versioningSession;
	}

	/**
	 * @see #versioningSession
	 */
	public void setVersioningSession(VersioningSession versioningSession) {
		// Once assigned, the session can only be set again to the same instance. Any other value,
		// null included, throws. This keeps a key, and every key copied from it, within one
		// VersioningSession.
		if (this.versioningSession != null && this.versioningSession != versioningSession) {
			throw new IllegalStateException("Attempt to transfer entity object between domain managers?");
		}
		this.versioningSession = versioningSession;
	}

	/**
	 * @see #previousRevision
	 */
	public RevisionKey getPreviousRevisionKey() {
		if (previousRevision != null) {
			// The key is built on the first call and cached, so every call returns the same
			// instance; this matters because keys are compared by identity. It receives this key's
			// session and querying state, or waits for them if no session is set yet.
			if (previousRevisionKey == null) {
				RevisionKey prevKey = new RevisionKey(id, previousRevision);
				copySessionTo(prevKey);
				previousRevisionKey = prevKey;		
			}
			return previousRevisionKey;
		}
		return null;
	}
	
	public BranchHibernateEntity getQueryingBranch() {
		return queryingBranch;
	}

	public void setQueryingBranch(BranchHibernateEntity queryingBranch) {
		this.queryingBranch = queryingBranch;
	}

	public BranchHibernateEntity getPersistentQueryingBranch() {
		return getQueryingBranch();
	}
	
	/**
	 * @see #queryingRevision
	 */
	public RevisionHibernateEntity getQueryingRevision() {
		return queryingRevision;
	}

	/**
	 * @see #queryingRevision
	 */
	public void setQueryingRevision(RevisionHibernateEntity queryingRevision) {
		this.queryingRevision = queryingRevision;
	}

	/**
	 * Check if either queryingBranch or queryingRevision is set
	 *
	 */
	public boolean hasQueryingBranchOrRevision() {
		return queryingBranch != null || queryingRevision != null;
	}

	public boolean isNewEntity() {
		return newEntity;
	}

	public void setNewEntity(boolean newEntity) {
		this.newEntity = newEntity;
	}

	public boolean isNewVersion() {
		return newVersion;
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}

	public EntityInsertAction getInsertAction() {
		return insertAction;
	}

	public void setInsertAction(EntityInsertAction insertAction) {
		this.insertAction = insertAction;
		// The flag is reset only when a non-null insert action arrives and no updated action is
		// held. Once a non-null updated action is set, the flag stays true.
		if (insertAction != null && updatedInsertAction == null) hasUpdatedInsertAction = false;
	}

	public void setUpdatedInsertAction(EntityInsertAction updateAction) {
		this.updatedInsertAction = updateAction;
		// The flag is set even when the argument is null, so hasUpdatedInsertAction() can be true
		// while getUpdatedInsertAction() returns null.
		hasUpdatedInsertAction = true;
	}
	
	public boolean hasUpdateToDeletedAction() {		
		return updateToDeletedAction != null;
	}

	public EntityUpdateAction getUpdateToDeletedAction() {
		return  updateToDeletedAction;
	}

	public void setUpdateToDeletedAction(EntityUpdateAction updateAction) {
		this.updateToDeletedAction = updateAction;
	}
	
	/**
	* Set to true, if the updateToDeletedaction is being executed.
	*/
	public boolean isExecutingUpdateToDeletedAction() {
		return executingUpdateToDeletedAction;
	}

	/**
	* Set to true, if the updateToDeletedaction is being executed.
	*/
	public void setExecutingUpdateToDeletedAction(boolean executingUpdateToDeletedAction) {
		this.executingUpdateToDeletedAction = executingUpdateToDeletedAction;
	}

	public EntityInsertAction getUpdatedInsertAction() {
		return updatedInsertAction;
	}

	public boolean hasUpdatedInsertAction() {
		return hasUpdatedInsertAction;
	}

	/**
	 * The EntityUpdateAction that updates the previous version.
	 */
	public EntityUpdateAction getUpdatePreviousVersionAction() {
		return updatePreviousVersionAction;
	}
	
	/**
	 * The EntityUpdateAction that updates the previous version. This method provides 
	 * direct access to set the action on the RevisionKey.
	 *   
	 * @param updatePreviousVersionAction EntityUpdateAction to be associated with the RevisionKey
	 */
	public void setUpdatePreviousVersionAction(EntityUpdateAction updatePreviousVersionAction) {
		this.updatePreviousVersionAction = updatePreviousVersionAction;
	}

	public boolean isInsertingNewVersion() {
		return insertingNewVersion;
	}

	public void setInsertingNewVersion(boolean insertingNewVersion) {
		this.insertingNewVersion = insertingNewVersion;
	}

	/**
	 * True when the previous version has been updated as part of the processes of
	 * setting the discrepancy states of previous versions
	 */
	public boolean hasUpdatedPreviousVersion() {
		return hasUpdatedPreviousVersion;
	}

	public void setHasUpdatedPreviousVersion(boolean hasUpdatedPreviousVersion) {
		this.hasUpdatedPreviousVersion = hasUpdatedPreviousVersion;
	}

	/**
	 * True when, as part of this Flush, we are updating a cell from one discrepancy state to another.
	 */
	public boolean isOtherBranchDiscrepancyChange() {
		return otherBranchDiscrepancyChange;
	}

	public void setOtherBranchDiscrepancyChange(boolean otherBranchDiscrepancyChange) {
		this.otherBranchDiscrepancyChange = otherBranchDiscrepancyChange;
	}
	
	/**
	 * If an update action is outstanding, then information about the update lock version is stored here while the update lock version  
	 * of the object is set to be overriden in the flush process.
	 */
	public Object getOutstandingUpdateLockVersion() {
		return outstandingUpdateLockVersion;
	}

	/**
	 * If an update action is outstanding, then information about the update lock version is stored here while the update lock version  
	 * of the object is set to be overriden in the flush process.
	 */
	public void setOutstandingUpdateLockVersion(Object outstandingUpdateLockVersion) {
		this.outstandingUpdateLockVersion = outstandingUpdateLockVersion;
	}

	public EntityUpdateAction getUpdateAction() {
		return updateAction;
	}

	public void setUpdateAction(EntityUpdateAction updateAction) {
		this.updateAction = updateAction;
	}

	/** A Map of other version discrepancy updates, used to ensure that updates for versions that are not included in the current
	 * branches have discrepancy information is calculated and updated.
	 */
	public  Map<BranchEntity, EntityUpdateAction> getOtherVersionDiscrepancyUpdates() {
		if(otherVersionDiscrepancyUpdates == null) {
			// A fresh map is returned when nothing was added, so changes to it are lost. Use
			// addOtherVersionDiscrepancyAction to record an action.
			return new HashMap<BranchEntity, EntityUpdateAction>();
		}
		return otherVersionDiscrepancyUpdates;
	}

	/**
	 * Adds a {@code EntityUpdateAction} that is used to update the version discrepancy status for the Branch.
	 */
	public void addOtherVersionDiscrepancyAction(BranchEntity otherBranch,  EntityUpdateAction updateAction) {
		 if(otherVersionDiscrepancyUpdates == null) {
			 otherVersionDiscrepancyUpdates = new HashMap<BranchEntity, EntityUpdateAction>();	
		 }
		 // One action is held per branch; a second call for the same branch replaces the first.
		 otherVersionDiscrepancyUpdates.put(otherBranch, updateAction);
	}

	public PersistenceContextRefresher getPersistenceContextRefresher() {
		return persistenceContextRefresher;
	}

	public void setPersistenceContextRefresher(PersistenceContextRefresher persistenceContextRefresher) {
		this.persistenceContextRefresher = persistenceContextRefresher;
	}

	/**
	 * Copies the querying state fields (
	 * {@link RevisionKey#versioningSession versioningSession},
	 * {@link RevisionKey#queryingBranch queryingBranch} and
	 * {@link RevisionKey#queryingRevision queryingRevision}) of given
	 * querying revision key to another one. If no versioning session is set yet,
	 * the target is kept as a waiting key until one is assigned.
	 *
	 * @param targetRevisionKey
	 * 			target revision key
	 */
	public void copySessionTo(RevisionKey targetRevisionKey) {
		// includeDeleted is copied to every target, whether or not it is the same object.
		targetRevisionKey.setIncludeDeleted(includeDeleted);
		if (targetRevisionKey.id == id) { // undeleting is the object's own, not that of the objects it relates to
			targetRevisionKey.setUndeleting(undeleting);
		}

		// Branch and revision are copied as a pair, and only when at least one of them is set. A
		// source with neither leaves the target's values alone. A source with only one set clears
		// the other on the target.
		if (this.hasQueryingBranchOrRevision()) {
			targetRevisionKey.setQueryingBranch(getQueryingBranch());
			targetRevisionKey.setQueryingRevision(getQueryingRevision());
		}
		// The session is set on the target before its waiting keys are pushed. Those keys are
		// copied from the target, so they must find the session already in place.
		if (getVersioningSession() != null) {
			targetRevisionKey.setVersioningSession(getVersioningSession());
			targetRevisionKey.pushToWaitingKeys();
		} else {
			// Without a session the target is parked here. It gets the session only when this key
			// is itself the target of copySessionTo from a key that has one, which then passes the
			// session on to everything waiting. The flags and querying state above are still
			// copied at once. Membership is by identity, since equals is not overridden.
			if (waitingKeys == null) {
				waitingKeys = new HashSet<RevisionKey>();
			}
			waitingKeys.add(targetRevisionKey);
		}
	}

	/*
	 * Push this temporary revision key to it's waiting keys since a major properties
	 * that is versioning session has been assigned now
	 */
	public void pushToWaitingKeys() {
		if (waitingKeys != null) {
			// Iterate over a copy, as copySessionTo may refill waitingKeys
			final Set<RevisionKey> keys = new HashSet<RevisionKey>(waitingKeys);
			// waitingKeys is cleared before copying so that, if the chain of waiting keys leads
			// back to this key, its own pushToWaitingKeys finds nothing to push and the recursion
			// stops. Keys re-added while this key still has no session go into a fresh set.
			waitingKeys = null;
			for (RevisionKey waitingKey : keys) {
				copySessionTo(waitingKey);
			}
		}
	}

	public void setNeedsRepairing(boolean needsRepairing) {
		this.needsRepairing = needsRepairing;
	}
	
	public boolean needsRepairing() {
		return this.needsRepairing;
	}
	
	/**
	 * If only one branch object is set, then return that object 
	 * otherwise both branch object and revision object are set or both are null.
	 */
	public Object getQueryingBranchOrRevision() {
		// Returns null both when neither value is set and when both are set, so a null result does
		// not mean nothing was queried.
		if (getQueryingBranch()!= null && getQueryingRevision() == null) return getQueryingBranch(); 
		else if (getQueryingRevision() != null && getQueryingBranch()==null) return getQueryingRevision();
		else return null;
	}
	
	/**
	 * This provides access to an instance of Set<Long> of planned children discrepancies. This is either: 
	 * an empty set if the planned discrepantChildren has been initialised yet but contains no content 
	 * or
	 * the planned discrepantChildren set that contains the audit information 
	 * @throws IllegalStateException if the set has not been initialised
	 * 
	 * @see #plannedDiscrepantChildrenInitialised
	 * @see #plannedDiscrepantChildren
	 */
	public Set<Long> getPlannedDiscrepantChildren() throws IllegalStateException {
		// Reading before initialisation throws. Once initialised, a null set reads as a new empty
		// set on each call, and that set is not stored.
		if (isPlannedDiscrepantChildrenInitialised()) {
			if (plannedDiscrepantChildren == null) {
				return new HashSet<Long>();
			}
			else return plannedDiscrepantChildren;
		}
		else throw new IllegalStateException("Must initialise Discrepant Children set before it can be retrievied");
	}
	
	/**
	 * Initialised the planned Discrepant child information set with an initial
	 * (possible empty set) of leaf object information pertinent to all the changes this 
	 * RevisionKey object makes
	 * @param initialValue - the initial set of objects that this object is known to have chaing
	 * 
	 * @see #plannedDiscrepantChildrenInitialised
	 * @see #plannedDiscrepantChildren
	 */
	public void initialisePlannedDiscrepancyChildren(Set<Long> initialValue) {
		if (plannedDiscrepantChildren == null)	{
			plannedDiscrepantChildren = new HashSet<Long>();
		}			
		// Stores the given set itself, not a copy, so later changes made by the caller are seen
		// here. Null is allowed and reads back as an empty set.
		plannedDiscrepantChildren = initialValue;
		this.setPlannedDiscrepantChildrenInitialised(true);
	}
	
	/**
	 * if set = then the planned discrepancy set has been initalised
	 * @see #plannedDiscrepantChildrenInitialised
	 */
	public boolean isPlannedDiscrepantChildrenInitialised() {
		return plannedDiscrepantChildrenInitialised;
	}
	
	/**
	 * if set = then the planned discrepancy set has been initalised
	 * @see #plannedDiscrepantChildrenInitialised
	 */
	public void setPlannedDiscrepantChildrenInitialised(boolean discrepantChildrenInitialised) {
		this.plannedDiscrepantChildrenInitialised = discrepantChildrenInitialised;
	}
	
	/**
	 * This provides access to an instance of Set<Long> of locally pending children discrepancies. This is either: 
	 * an empty set if the locally discrepantChildren has been initialised yet but contains no content 
	 * or
	 * the locally discrepantChildren set that contains the audit information 
	 * @throws IllegalStateException if the set has not been initialised
	 * 
	 * @see #locallyDiscrepantChildrenInitialised
	 * @see #locallyDiscrepantChildren
	 */
	public Set<Long> getLocallyDiscrepantChildren() throws IllegalStateException {
		// Throws before initialisation. Afterwards, a null set reads as a fresh empty set that is
		// not kept.
		if (isLocallyDiscrepantChildrenInitialised()) {
			if (locallyDiscrepantChildren == null) {
				return new HashSet<Long>();
			}
			else return locallyDiscrepantChildren;
		}
		else throw new IllegalStateException("Must initialise Discrepant Children set before it can be retrievied");
	}
	
	/**
	 * Initialised the loccaly pending (uncommitted) Discrepant child information set with an initial
	 * (possible empty set) of leaf object information pertinent to all the changes this 
	 * RevisionKey object makes within the local session or change scope
	 * @param initialValue - the initial set of objects that this object is known to have chained
	 * 
	 * @see #locallyDiscrepantChildrenInitialised
	 * @see #locallyDiscrepantChildren
	 */
	public void initialiseLocallyDiscrepancyChildren(Set<Long> initialValue) {
		if (locallyDiscrepantChildren == null)	{
			locallyDiscrepantChildren = new HashSet<Long>();
		}			
		// As with the planned set, the given set is kept by reference, and null reads back as
		// empty.
		locallyDiscrepantChildren = initialValue;
		this.setLocallyDiscrepantChildrenInitialised(true);
	}
	
	/**
	 * if set = then the locally pending discrepancy set has been initalised
	 * @see #locallyDiscrepantChildrenInitialised
	 */
	public boolean isLocallyDiscrepantChildrenInitialised() {
		return locallyDiscrepantChildrenInitialised;
	}
	
	/**
	 * if set = then the locally pending discrepancy set has been initalised
	 * @see #locallyDiscrepantChildrenInitialised
	 */
	public void setLocallyDiscrepantChildrenInitialised(boolean discrepantChildrenInitialised) {
		this.locallyDiscrepantChildrenInitialised = discrepantChildrenInitialised;
	}
	
	public PropertyUpdateAction.Values hasScheduledUpdate(String property) {
		// This needs a session to be set, and it must be a VersioningSessionImpl. Otherwise it
		// throws NullPointerException or ClassCastException.
		return ((VersioningSessionImpl)versioningSession).getDirectActionQueue().hasUpdate(this, property);
	}
	
	/**
	 * gets the delta count of number of discrepant children (under all versioned branches)
	 * that will be required to be added to the content count statistics.
	 */
	public Integer getScheduleDiscrepantChildCount() {
		return scheduleDiscrepantChildCount;
	}
	
	public void setScheduleDiscrepantChildCount(Integer scheduleDiscrepantChildCount) {
		this.scheduleDiscrepantChildCount = scheduleDiscrepantChildCount;
	}
	

	/**
	 * gets the delta count of number of stale children (under all versioned branches)
	 * that will be required to be added to the stale child count statistics.
	 */
	public Integer getScheduleStaleChildCount() {
		return scheduleStaleChildCount;
	}
	
	public void setScheduleStaleChildCount(Integer scheduleStaleChildCount) {
		this.scheduleStaleChildCount = scheduleStaleChildCount;
	}

	
	public boolean getCounterInitialised() {
		return counterInitiased;
	}
	
	public void setCounterInitialised(boolean counterInitialised) {
		this.counterInitiased = counterInitialised;
	}	
	
	public boolean getCounterInitialisedOnForkBranch() {
		return counterInitiasedOnForkBranch;
	}

	public void setCounterInitialisedOnForkBranch(boolean counterInitialisedOnForkBranch) {
		this.counterInitiasedOnForkBranch = counterInitialisedOnForkBranch;
	}

	public  Set<InventoryEntity> getParentVersionedHibernateEntities() {
		if(parentVersionedHibernateEntities == null) {
			// A fresh empty set is returned when none is held, and it is not stored on this key.
			return new HashSet<InventoryEntity>();
		}
		return parentVersionedHibernateEntities;
	}

		
	/**
	 * Replaces the set of parent objects with the given one.
	 */
	public  void setParentVersionedHibernateEntities(Set<InventoryEntity> parentVersionedHibernateEntities) {
		if(this.parentVersionedHibernateEntities == null) {
			 this.parentVersionedHibernateEntities = new HashSet<InventoryEntity>();	
		}
		
		 this.parentVersionedHibernateEntities = parentVersionedHibernateEntities;
	}
	

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("RevisionKey [");
		buf.append("id=");
		buf.append(id);
		
		buf.append(", revision=");
		if(revision != null){			
			Serializable revisionObjId;
			// For a proxy, the id is read from the lazy initializer, so printing the key does not
			// load the revision from the database.
			if(revision instanceof HibernateProxy) {
				revisionObjId = ((HibernateProxy) revision).getHibernateLazyInitializer().getIdentifier();
			}  else {
				revisionObjId = revision.getObjectId();
			}
			buf.append(revisionObjId);
		}
		
		if(queryingRevision != null) {
			buf.append(", queryingRevision=");
			buf.append(queryingRevision);
		}
		if(queryingBranch != null) {
			buf.append(", queryingBranch=");
			buf.append(queryingBranch);
		}

	    buf.append("]");
	    return buf.toString();
	}

	public boolean isCounterInitialisedFromContainsDiscrepancies() {
		return counterInitialisedFromContainsDiscrepancies;
	}

	public void setCounterInitialisedFromContainsDiscrepancies(boolean counterInitialisedFromContainsDiscrepancies) {
		this.counterInitialisedFromContainsDiscrepancies = counterInitialisedFromContainsDiscrepancies;
	}

	public Map<Long, PropertyUpdateAction.Values> getLocalDiscrepancyStatusTransitionValues() {
		// Unlike the other collection getters, this returns null, not an empty map, when no value
		// has been added.
		return localDiscrepancyStatusTransitionValues;
	}

	public PropertyUpdateAction.Values getLocalDiscrepancyStatusTransitionValue(Long branchId) {
		if(localDiscrepancyStatusTransitionValues != null) {
			return localDiscrepancyStatusTransitionValues.get(branchId);
		}
		return null;
	}
	
	public void addLocalDiscrepancyStatusTransitionValue(Long branchId, PropertyUpdateAction.Values localDiscrepancyStatusValue) {
		if(localDiscrepancyStatusTransitionValues == null) {
			localDiscrepancyStatusTransitionValues = new HashMap<Long, PropertyUpdateAction.Values>();
		}
		// A later value for the same branch does not replace the stored one; only its new value is
		// copied over. The first Values object, which is the caller's own instance, is kept and
		// changed in place. Example: adding a and then b for branch 7 leaves a stored, now holding
		// b's new value.
		if(localDiscrepancyStatusTransitionValues.containsKey(branchId)) {
			localDiscrepancyStatusTransitionValues.get(branchId).setNewValue(localDiscrepancyStatusValue.getNewValue());
		}
		else {
			localDiscrepancyStatusTransitionValues.put(branchId, localDiscrepancyStatusValue);
		}
	}

	public Map<Long, PropertyUpdateAction.Values> getStaleStatusTransitionValues() {
		// Returns null when nothing has been added.
		return staleStatusTransitionValues;
	}

	public PropertyUpdateAction.Values getStaleStatusTransitionValue(Long branchId) {
		if(staleStatusTransitionValues != null) {
			return staleStatusTransitionValues.get(branchId);
		}
		return null;
	}
	
	public void addStaleStatusTransitionValue(Long branchId, PropertyUpdateAction.Values localStaleStatusValue) {
		if(staleStatusTransitionValues == null) {
			staleStatusTransitionValues = new HashMap<Long, PropertyUpdateAction.Values>();
		}
		// This follows the same merge rule as the local discrepancy map: the first Values per
		// branch is kept, and only its new value is overwritten.
		if(staleStatusTransitionValues.containsKey(branchId)) {
			staleStatusTransitionValues.get(branchId).setNewValue(localStaleStatusValue.getNewValue());
		}
		else {
			staleStatusTransitionValues.put(branchId, localStaleStatusValue);
		}
	}

	public boolean isBeingRestored() {
		return beingRestored;
	}

	public void setBeingRestored(boolean beingRestoredFlag) {
		this.beingRestored = beingRestoredFlag;
	}
	
	
	public boolean isRestoredVersionOfDeleted() {
		return restoredVersionOfDeleted;
	}

	public void setRestoredVersionOfDeleted(boolean restoredVersionOfDeletedFlag) {
		this.restoredVersionOfDeleted = restoredVersionOfDeletedFlag;
	}

	public Set<InventoryEntity> getRemovedRelatedEntitiesForUndeletingObject() {
		// Returns null until a set is given or an entity is added.
		return removedRelatedEntitiesForUndeletingObject;
	}

	public void setRemovedRelatedEntitiesForUndeletingObject(Set<InventoryEntity> removedRelatedEntitiesForUndeletingObject) {
		this.removedRelatedEntitiesForUndeletingObject = removedRelatedEntitiesForUndeletingObject;
	}

	public void addRemovedRelatedEntitiesForUndeletingObject(InventoryEntity removedRelatedEntity) {
		if(this.removedRelatedEntitiesForUndeletingObject == null) {
			this.removedRelatedEntitiesForUndeletingObject = new HashSet<InventoryEntity>();
		}
		this.removedRelatedEntitiesForUndeletingObject.add(removedRelatedEntity);
	}

	public boolean isQueriedVersionOfDeleted() {
		return queriedVersionOfDeleted;
	}

	public void setQueriedVersionOfDeleted(boolean queriedVersionOfDeleted) {
		this.queriedVersionOfDeleted = queriedVersionOfDeleted;
	}
}
