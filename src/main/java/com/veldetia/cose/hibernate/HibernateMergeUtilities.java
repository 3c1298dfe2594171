package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.persistence.HibernateVersionHashCalculator;
import com.veldetia.cose.model.DiscrepancyVersionHashEvent;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.DomainObjectAttributeMerger;
import com.veldetia.cose.utils.MergeUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.hibernate.Session;
import org.hibernate.action.EntityUpdateAction;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.CollectionEntry;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.EventSource;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.CollectionType;
import org.hibernate.type.Type;
import org.hibernate.util.IdentityMap;

/**
 * Implementation of functions for merging.
 */
public class HibernateMergeUtilities implements MergeUtilities {
	// stock Hibernate 3.6.10 keeps no per-role batch loadable collections: COSE keeps the excluded ones per session,
	// cleared by HibernateDomainManager.clear() and when the transaction completes (HibernateDomainManagerFactory)
	private static final Map<PersistenceContext, Set<PersistentCollection>> EXCLUDED_BATCH_COLLECTIONS = Collections
			.synchronizedMap(new WeakHashMap<PersistenceContext, Set<PersistentCollection>>());

	private HibernateDomainManager domainManager = null;

	public HibernateMergeUtilities(HibernateDomainManager domainManager) {
		this.domainManager = domainManager;
	}

	@Override
	public void beforeLoadingCollection(DomainObject drivingObject, String relationName) {
		removeCleanCollectionEntriesFromHibernateBatchFetchQueue(drivingObject, relationName);
	}

	/**
	 * From the Entity discover what type the relation property is. If it is a
	 * collection then from the persistent context batch fetch queue remove all
	 * collection references whose owner has the status CLEAN.
	 * 
	 * @param drivingObject
	 *            Entity in which the relation property exists
	 * @param relationName
	 *            Relation field name
	 */
	protected void removeCleanCollectionEntriesFromHibernateBatchFetchQueue(DomainObject drivingObject, String relationName) {
		// A null object, or a null or empty relation name, is a no-op.
		if (drivingObject == null || relationName == null || relationName.isEmpty()) {
			return;
		}
		SessionImplementor session = (SessionImplementor) domainManager.getHibernateSession();
		SessionFactoryImplementor factory = session.getFactory();
		ClassMetadata cmd = factory.getClassMetadata(drivingObject.getEntity().getClass());
		Type propertyType = cmd.getPropertyType(relationName);
		// Only collection relations are handled. A single-valued relation leaves the exclusion set
		// unchanged.
		if (propertyType.isCollectionType()) {
			CollectionType collType = (CollectionType) propertyType;
			Map map = getBatchLoadableCollection(session, collType.getRole());
			if (map != null) {
				Iterator itr = map.values().iterator();
				while (itr.hasNext()) {
					PersistentCollection collection = (PersistentCollection) itr.next();
					// Every owner in the role must be a VersionedHibernateEntity, otherwise the
					// cast fails. Collections are added to the exclusion set, while the map itself
					// is a fresh copy and is left unchanged.
					VersionedHibernateEntity owner = (VersionedHibernateEntity) collection.getOwner();
					if (isNodeClean(owner)) {
						getExcludedBatchCollections(session).add(collection);
					}
				}
			}
		}
	}

	/**
	 * Stock Hibernate 3.6.10 has no BatchFetchQueue.getBatchLoadableCollection(role): the uninitialized collections of
	 * the role, taken from the persistence context as stock BatchFetchQueue.getCollectionBatch does.
	 */
	private static Map<PersistentCollection, PersistentCollection> getBatchLoadableCollection(SessionImplementor session, String role) {
		// An IdentityHashMap compares collections by identity rather than by content, which would
		// need them loaded. The entries are a snapshot, so the persistence context may change
		// while they are walked. Only uninitialized collections of the given role are returned.
		Map<PersistentCollection, PersistentCollection> map = new IdentityHashMap<PersistentCollection, PersistentCollection>();
		for (Map.Entry entry : IdentityMap.concurrentEntries(session.getPersistenceContext().getCollectionEntries())) {
			PersistentCollection collection = (PersistentCollection) entry.getKey();
			if (!collection.wasInitialized() && role.equals(((CollectionEntry) entry.getValue()).getRole())) {
				map.put(collection, collection);
			}
		}
		return map;
	}

	/**
	 * The collections this session keeps out of batch loads (the fork removed them from its BatchFetchQueue);
	 * VersionedBatchingCollectionInitializer skips them.
	 */
	private static Set<PersistentCollection> getExcludedBatchCollections(SessionImplementor session) {
		// Locking the synchronized map makes get-then-put atomic, so two threads on one
		// persistence context get the same set. Keys are weak, so a set disappears once its
		// persistence context is collected. Each set compares collections by identity.
		synchronized (EXCLUDED_BATCH_COLLECTIONS) {
			Set<PersistentCollection> excluded = EXCLUDED_BATCH_COLLECTIONS.get(session.getPersistenceContext());
			if (excluded == null) {
				excluded = Collections.newSetFromMap(new IdentityHashMap<PersistentCollection, Boolean>());
				EXCLUDED_BATCH_COLLECTIONS.put(session.getPersistenceContext(), excluded);
			}
			return excluded;
		}
	}

	public static boolean isExcludedFromBatch(SessionImplementor session, PersistentCollection collection) {
		// This only reads: no set is created, and false is returned when none was recorded for
		// this persistence context.
		Set<PersistentCollection> excluded = EXCLUDED_BATCH_COLLECTIONS.get(session.getPersistenceContext());
		return excluded != null && excluded.contains(collection);
	}

	public static void clearExcludedBatchCollections(PersistenceContext persistenceContext) {
		EXCLUDED_BATCH_COLLECTIONS.remove(persistenceContext);
	}

	private boolean isNodeClean(VersionedHibernateEntity node) {
		if (node.getPlannedDiscrepancyStatus() == DomainObjectDiscrepancyStatus.CLEAN
				&& node.getLocalDiscrepancyStatus() == DomainObjectDiscrepancyStatus.CLEAN) {
			return true;
		}
		return false;
	}

	@Override
	public <T extends DomainObject> T cloneToBranch(T domainObject, DomainManager domainManager,
			DomainObjectAttributeMerger attributeMerger) {
		HibernateDomainManager hibernateDomainManager = ((HibernateDomainManager) domainManager.getDelegate());
		// The merger may return another object, so its result replaces the target. The object id
		// is copied afterwards so the branch copy keeps the source's id, and the revision is
		// ensured before the persistence branch is added.
		T targetObject = (T) domainManager.newInstance(domainObject.getClass());
		targetObject = attributeMerger.merge(domainManager, domainObject, targetObject);
		targetObject.setObjectId(domainObject.getObjectId());
		hibernateDomainManager.getVersioningSession().ensureRevision(targetObject.getEntity());
		hibernateDomainManager.getVersioningSession().addPersistenceBranch(targetObject.getEntity());

		return targetObject;
	}

	@Override
	public DomainObject restore(DomainObject deletedTargetDomainObject, DomainObject restoringFromSourceObject,
			DomainManager domainManager, DomainObjectAttributeMerger attributeMerger) {
		// Only versioned objects are restored. Any other object is returned unchanged.
		if (deletedTargetDomainObject instanceof VersionedDomainObject) {
			VersionedHibernateEntity deletedEntity = (VersionedHibernateEntity) deletedTargetDomainObject.getEntity();
			DomainObject newInstance = cloneToBranch(restoringFromSourceObject, domainManager, attributeMerger);
			VersionedHibernateEntity restoringEntity = (VersionedHibernateEntity) newInstance.getEntity();
			// The new instance takes the deleted object's id instead of the source's id set by
			// cloneToBranch.
			newInstance.setObjectId(deletedTargetDomainObject.getObjectId());
			// set pointers
			for (RelationMetaData relation : deletedTargetDomainObject.getClassMetaData().getRelationMetaData().values()) {
				Object relationOnDeletedObject = deletedTargetDomainObject.getRelation(relation.getRelationName());
				if (relationOnDeletedObject != null) {
					// handle a to many relationship
					if (relationOnDeletedObject instanceof Set) {
						// Each element is cast to VersionedDomainObject, so to-many relations here
						// must hold only versioned objects. The copy, not the original set,
						// becomes the new relation.
						Set collectionToCopy = new HashSet<>();
						for (Object obj : (Set) relationOnDeletedObject) {
							// the collection could contain deleted 1 to many
							// objects wich will be a problem as the
							// restoringParent is not set and referential
							// integrity would not be met in the db
							// we only handle this problem it if the relation is
							// not mandatory, if it is mandatory
							// it means the parent should have been restored
							// from the belongsTo side
							if (relation.getOtherRelationName() != null
									&& !((VersionedDomainObject) obj).getClassMetaData()
											.getRelationMetaData().get(relation.getOtherRelationName()).isMandatory()
									&& ((VersionedDomainObject) obj).isDeleted()) {
								continue;
							}
							collectionToCopy.add(obj);
							// we also need to remove the original from the
							// other side
							if (relation.getOtherRelationName() != null) {
								Object otherRelation = ((VersionedDomainObject) obj).getRelation(
										relation.getOtherRelationName());
								if (otherRelation != null && otherRelation instanceof Set) {
									// if it is a many to many the deleted object's
									// link would otherwise remain next to the
									// link to the new object
									((Set) otherRelation).remove(deletedTargetDomainObject);
								}
							}
						}
						newInstance.setRelation(relation.getRelationName(), collectionToCopy);
					}
					// if this is a single object reference
					else if (relationOnDeletedObject instanceof VersionedDomainObject) {
						// A deleted target is dropped only when the relation is optional. For a
						// mandatory relation it is kept.
						if (!relation.isMandatory() && ((VersionedDomainObject) relationOnDeletedObject).isDeleted()) {
							continue;
						}
						newInstance.setRelation(relation.getRelationName(), relationOnDeletedObject);
						if (relation.getOtherRelationName() != null) {
							Object otherRelation = ((VersionedDomainObject) relationOnDeletedObject).getRelation(
									relation.getOtherRelationName());
							if (otherRelation != null && otherRelation instanceof Set) {
								// If it is contained in the collection, there
								// is a two way relation between the restored
								// version
								// and its parent. In such case the deleted one
								// should not be in the relation.
								((Set) otherRelation).remove(deletedTargetDomainObject);
								// if the mustRemove set exists and contains the
								// link and the mustAdd set exists and also
								// contains the link remove both, as we are
								// "undeleting" this link by removal it from both
								// sets
								Set relationToAdd = ((VersionedDomainObject) relationOnDeletedObject).getEntity()
										.getRelationToAdd(relation.getOtherRelationName());
								Set relationToRemove = ((VersionedDomainObject) relationOnDeletedObject).getEntity()
										.getRelationToRemove(relation.getOtherRelationName());
								// A pending add and a pending remove of the same link cancel out
								// only when both sets hold it. Otherwise both stay.
								if (relationToAdd != null
										&& relationToAdd.contains(newInstance.getEntity())
										&& (relationToRemove != null && relationToRemove
												.contains(deletedTargetDomainObject.getEntity()))) {
									relationToAdd.remove(newInstance.getEntity());
									relationToRemove.remove(deletedTargetDomainObject.getEntity());
								}
							}
						}
					}
				}
			}
			// for each of the previously related entities replace the deleted
			// entity on their to remove lists with the new entity
			if (deletedEntity.getRevisionKey().getRemovedRelatedEntitiesForUndeletingObject() != null) {
				// This list is filled through handleRemovalOfRelatedObjectForUndeletingObject. The
				// new entity takes the deleted entity's place in every pending removal set that
				// holds it.
				for (InventoryEntity previouslyRelatedEntity : deletedEntity.getRevisionKey()
						.getRemovedRelatedEntitiesForUndeletingObject()) {
					for (RelationMetaData relation : deletedTargetDomainObject.getClassMetaData()
							.getRelationMetaData().values()) {
						if (previouslyRelatedEntity.getRelationToRemove(relation.getOtherRelationName()) != null
								&& previouslyRelatedEntity.getRelationToRemove(relation.getOtherRelationName())
										.contains(deletedEntity)) {
							previouslyRelatedEntity.getRelationToRemove(relation.getOtherRelationName())
									.remove(deletedEntity);
							((Set<InventoryEntity>) previouslyRelatedEntity.getRelationToRemove(relation.getOtherRelationName())).add(
									newInstance.getEntity());
						}
					}
				}
			}
			restoringEntity.getRevisionKey().setUndeleting(true);
			// the restored version is not deleted
			restoringEntity.setDeleted(false);
			// assume the discrepancy of a restored object should be set to deleted
			restoringEntity.setLocalDiscrepancyStatus(DomainObjectDiscrepancyStatus.DELETED);

			// flag the restoring version as the restored version of the deleted object
			restoringEntity.getRevisionKey().setRestoredVersionOfDeleted(true);
			// carry over the HUR previously set on the old object
			Long versionHUR = deletedEntity.getVersionHUR();
			// Without a HUR on the deleted entity, the object id of its versioning session's
			// revision entity is used.
			if (versionHUR == null) {
				versionHUR = deletedEntity.getRevisionKey().getVersioningSession().getRevisionEntity().getObjectId();
			}
			restoringEntity.setVersionHUR(versionHUR);

			if (deletedEntity.getDiscrepantChildCount() != null) {
				restoringEntity.setDiscrepantChildCount(deletedEntity.getDiscrepantChildCount());
			}

			// create and set the update action, marking every property as dirty
			SessionImplementor session = (SessionImplementor) ((HibernateDomainManager) domainManager).getHibernateSession();
			// The deleted entity must be managed by this session, since its entry and loaded state
			// are read here.
			EntityEntry entry = session.getPersistenceContext().getEntry(deletedEntity);
			EntityPersister persister = session.getEntityPersister(null, deletedEntity);
			// Every property is marked dirty. With a property span of 5 the indexes are
			// {0,1,2,3,4}.
			int[] dirtyProperties = new int[persister.getEntityMetamodel().getPropertySpan()];
			for (int i = 0; i < dirtyProperties.length; i++) {
				dirtyProperties[i] = i;
			}
			// we must increase the version of the updated state by one so when hibernate does the flush it does not realise the version in the state is older.
			Object[] updateValues = Arrays.copyOf(entry.getLoadedState(), persister.getEntityMetamodel().getPropertySpan());
			// The lock version must be non-null. With lock version 3 the new state holds 4, and
			// the action moves the version from 3 to 4.
			COSEHibernateUtils.setProperty(updateValues, "lockVersion", persister.getPropertyNames(), deletedEntity.getLockVersion()
					.intValue() + 1);
			EntityUpdateAction updateAction = new EntityUpdateAction(deletedEntity.getRevisionKey(), updateValues, dirtyProperties, false,
					entry.getLoadedState(), deletedEntity.getLockVersion(), deletedEntity.getLockVersion() + 1, deletedEntity, null,
					persister, session);
			// Both revision keys share one action, and the false flag leaves it pending.
			deletedEntity.getRevisionKey().setUpdatePreviousVersionAction(updateAction);
			restoringEntity.getRevisionKey().setUpdatePreviousVersionAction(updateAction);
			restoringEntity.getRevisionKey().setHasUpdatedPreviousVersion(false);

			// set the revision to be the restoring one so the fact the deleted one is not the current will be ignored
			deletedEntity.setRevision(restoringEntity.getRevisionKey().getVersioningSession().getRevisionEntity());

			// mark the deleted one as being restored
			deletedEntity.getRevisionKey().setBeingRestored(true);
			return newInstance;
		}
		return deletedTargetDomainObject;
	}

	@Override
	public void delayedRestore(DomainObject domainObject, DomainManager domainManager) {
		VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) domainObject.getEntity();
		HibernateDomainManager hibernateDomainManager = (HibernateDomainManager) domainManager.getDelegate();
		// use the hibernate session from HibernateDomainManager
		Session session = hibernateDomainManager.getHibernateSession();
		DiscrepancyVersionHashEvent hashEvent = new DiscrepancyVersionHashEvent(versionedHibernateEntity.getDomainObject());
		HibernateVersionHashCalculator calculator = new HibernateVersionHashCalculator((EventSource) session, versionedHibernateEntity
				.getRevisionKey().getVersioningSession().getSessionConfiguration());
		calculator.onCalculate(hashEvent);
		// The hash and the per-relation values are written only when the recalculated hash
		// changed. Each changed relation gets its new hash and the open revision's entity id as
		// its HUR.
		if (hashEvent.isHashChanged()) {
			versionedHibernateEntity.setVersionHash(hashEvent.getHashResult());
			for (Map.Entry<String, Long> collectionChange : hashEvent.getCollectionHashChanges().entrySet()) {
				versionedHibernateEntity.setHashForRelation(collectionChange.getKey(), collectionChange.getValue());
				versionedHibernateEntity.setHURForRelation(
						collectionChange.getKey(),
						versionedHibernateEntity.getRevisionKey().getVersioningSession().getOpenRevision().getEntity().getObjectId());
			}
		}
	}

	@Override
	public void handleRemovalOfRelatedObjectForUndeletingObject(DomainObject domainObject, DomainObject removedRelatedObject,
			DomainManager domainManager) {
		// Only a versioned related entity records the undeleting object, and others are ignored.
		// restore reads this list back from the deleted entity's revision key.
		if (removedRelatedObject.getEntity() instanceof VersionedHibernateEntity) {
			VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) removedRelatedObject.getEntity();
			versionedHibernateEntity.getRevisionKey().addRemovedRelatedEntitiesForUndeletingObject(domainObject.getEntity());
		}
	}
}
