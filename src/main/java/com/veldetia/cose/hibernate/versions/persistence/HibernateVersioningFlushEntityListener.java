package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.LatestInBranchException;
import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.BranchHibernateEntity;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.StartingObjectReference;
import com.veldetia.cose.hibernate.versions.VersioningSession;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;
import com.veldetia.cose.model.DiscrepancyManager;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.versions.Branch;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.hibernate.EntityMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.action.EntityInsertAction;
import org.hibernate.action.EntityUpdateAction;
import org.hibernate.collection.PersistentSet;
import org.hibernate.engine.CollectionEntry;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.EventSource;
import org.hibernate.event.FlushEntityEvent;
import org.hibernate.event.def.DefaultFlushEntityEventListener;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.Type;

/**
 * Listen to flushing entities and generate the insert and update actions for new versions.
 */
public class HibernateVersioningFlushEntityListener extends DefaultFlushEntityEventListener {
    private static final long serialVersionUID = 1L;

    /**
     * Runs during the default dirty check, so every flushed versioned entity gets its insert
     * action here. Its pending mop-up for this revision key is then cancelled because this flush
     * has already handled it.
     */
    @Override
    protected boolean invokeInterceptor(SessionImplementor session, Object entity, EntityEntry entry, Object[] values,
        EntityPersister persister) {
        if (entity instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) entity;

            generateInsertAction(session, versionedHibernateEntity, entry, values, persister);
            VersioningSessionImpl versioningSession = (VersioningSessionImpl) versionedHibernateEntity.getRevisionKey()
                .getVersioningSession();
            FlushMopUp mopUp = versioningSession.getFlushMopUp();
            mopUp.cancelMopUp(versionedHibernateEntity.getRevisionKey());
        }

        // The default result is returned unchanged, so the versioning work does not change whether
        // Hibernate treats the entity as dirty.
        return super.invokeInterceptor(session, entity, entry, values, persister);
    }

    /**
     * Repairs the state of many-to-many versioned collections before a new version is written. On the
     * owning side the snapshot is cleared so all original entries are deleted; on the inverse side the
     * entity is removed from the snapshots of the target collections. This "mop-up" operation clears out
     * the cruft that could be left behind.
     */
    static void manyToManyRepair(SessionImplementor session, VersionedHibernateEntity versionedHibernateEntity,
        EntityEntry entry, EntityPersister persister) {
        // Repairs both ends of a many-to-many association. On the owning side the join rows are
        // rewritten in full. On the inverse side this entity is removed from the owners' snapshots
        // so that stale links are dropped.
        SessionFactoryImplementor factory = session.getFactory();

        Type[] persisterType = persister.getPropertyTypes();
        for (int i = 0; i < persisterType.length; i++) {
            if (persisterType[i].isCollectionType()) {
                String propertyName = persister.getPropertyNames()[i];
                CollectionPersister collectionPersister = null;

                // Collection roles are registered under the class that declares the property, such
                // as "Base.items" for a subclass of Base. The search therefore walks up the
                // hierarchy until a persister is found.
                Class<?> currentClass = versionedHibernateEntity.getClass();
                while (collectionPersister == null && currentClass != null) {
                    try {
                        collectionPersister = factory.getCollectionPersister(currentClass.getName() + "."
                            + propertyName);
                    } catch (MappingException me) {
                        // Reaching the top of the hierarchy with no role found is a mapping error,
                        // not a reason to skip the property.
                        currentClass = currentClass.getSuperclass();
                        if (currentClass == null) {
                            throw new COSERuntimeException("Failed to find property: " + propertyName, me);
                        }
                    }
                }
                // Only collections with the versioned many-to-many persister need repair. All
                // other collections are left as Hibernate handles them.
                if (collectionPersister instanceof ManyToManyVersionedPersister) {
                    PersistentSet manyToManyCollection = (PersistentSet) persister.getPropertyValue(
                        versionedHibernateEntity, i, EntityMode.POJO);
                    // make sure the collection is initialised
                    manyToManyCollection.iterator();
                    if (!collectionPersister.isInverse()) {
                        // make sure we operate on the state as it will be flushed
                        CollectionEntry collectionEntry = session.getPersistenceContext().getCollectionEntry(
                            manyToManyCollection);
                        @SuppressWarnings("unchecked")
                        Map<Serializable, Serializable> snapshot = (Map<Serializable, Serializable>) collectionEntry
                            .getSnapshot();
                        // clear out the snapshot. This will trigger a delete of all the
                        // original entries
                        snapshot.clear();
                        // the persisters seem to go missing, put them back
                        // current persister is used to detect replaced collections
                        if (collectionEntry.getCurrentPersister() == null) {
                            collectionEntry.setCurrentPersister(collectionEntry.getLoadedPersister());
                        }
                        if (collectionEntry.getCurrentKey() == null) {
                            collectionEntry.setCurrentKey(collectionEntry.getKey());
                        }
                        // Forces the collection to be written in this flush even when no element
                        // changed. The emptied snapshot then deletes and re-inserts every row.
                        collectionEntry.setDoupdate(true);
                    } else {
                        // this is the inverse side of the association. remove the entry
                        // from any other main collections that may have it
                        for (Object targetEntity : manyToManyCollection) {
                            if (targetEntity instanceof HibernateProxy) {
                                targetEntity = ((HibernateProxy) targetEntity).getHibernateLazyInitializer()
                                    .getImplementation();
                            }
                            if (targetEntity instanceof VersionedHibernateEntity) {
                                EntityEntry targetEntry = session.getPersistenceContext().getEntry(targetEntity);
                                // Targets that are transient or not yet stored have no flushed
                                // snapshot that could hold this entity.
                                if (targetEntry == null || !targetEntry.isExistsInDatabase()) {
                                    // ignore transient entities
                                    continue;
                                }
                                // The mappedBy value names the owning collection on the target,
                                // which is where the link to this entity is kept.
                                String otherRelName = ((VersionedDomainObjectTablePerClassPersister) persister)
                                    .getPropertyMappedByValue(i);
                                // force initialisation
                                PersistentSet targetSet = (PersistentSet) targetEntry.getPersister().getPropertyValue(
                                    targetEntity, otherRelName, EntityMode.POJO);
                                targetSet.iterator();
                                CollectionEntry targetCollectionEntry = session.getPersistenceContext()
                                    .getCollectionEntry(targetSet);
                                // the persisters seem to go missing, put them back
                                // current persister is used to detect replaced collections
                                if (targetCollectionEntry.getCurrentPersister() == null) {
                                    targetCollectionEntry.setCurrentPersister(targetCollectionEntry
                                        .getLoadedPersister());
                                }
                                if (targetCollectionEntry.getCurrentKey() == null) {
                                    targetCollectionEntry.setCurrentKey(targetCollectionEntry.getKey());
                                }
                                @SuppressWarnings("unchecked")
                                Map<Object, Object> targetSnapshot = (Map<Object, Object>) targetCollectionEntry
                                    .getSnapshot();
                                // remove us from the target collection in the snapshot
                                targetSnapshot.remove(versionedHibernateEntity);
                                // mark for update
                                if (!((VersionedHibernateEntity) targetEntity).isDeleted()) {
                                    // Deleted targets are not marked for update, so their
                                    // collections are not rewritten.
                                    targetCollectionEntry.setDoupdate(true);
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onFlushEntity(FlushEntityEvent event) throws HibernateException {
        // Default processing runs first, which may already have built the insert action through
        // invokeInterceptor. The check below only covers a new version that still has none.
        super.onFlushEntity(event);
        Object entity = event.getEntity();

        if (entity instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) entity;
            if (versionedHibernateEntity.getRevisionKey().isNewVersion()
                && versionedHibernateEntity.getRevisionKey().getInsertAction() == null) {
                EntityEntry entry = event.getEntityEntry();
                generateInsertAction(event.getSession(), versionedHibernateEntity, entry, event.getPropertyValues(),
                    entry.getPersister());
            }
        } else if (entity instanceof RevisionHibernateEntity) {
            VersioningSession versioningSession = ((RevisionHibernateEntity) entity).getVersioningSession();
            if (versioningSession instanceof VersioningSessionImpl) {
                VersioningSessionImpl versioningSessionImpl = (VersioningSessionImpl) versioningSession;
                // A revision entity being flushed sets up the mop-up queue for its versioning
                // session.
                versioningSessionImpl.getFlushMopUp().createMopUpQueue(event.getSession(), versioningSessionImpl);
            }
        }

    }

    static void setParentDiscrepanciesAndAddStartingObjectsToBranch(VersionedHibernateEntity versionedHibernateEntity,
        EventSource session) {
        setParentDiscrepanciesAndAddStartingObjectsToBranch(versionedHibernateEntity, session, true);
    }

    /**
     * Calculates the discrepancies of the entity when branching is enabled. On a child branch the starting
     * objects found are optionally added to the branch; on the main branch the discrepancies are cleaned.
     * 
     * @param versionedHibernateEntity the entity to calculate discrepancies for
     * @param session the current session
     * @param addStartingObjects whether the starting objects are added to the open branch
     * @return the starting objects found, or an empty set if none were calculated.
     */
    static Set<DomainObject> setParentDiscrepanciesAndAddStartingObjectsToBranch(
        VersionedHibernateEntity versionedHibernateEntity, EventSource session, boolean addStartingObjects) {
        VersioningSession versioningSession = versionedHibernateEntity.getRevisionKey().getVersioningSession();

        // With branching disabled nothing is calculated and an empty set is returned.
        if (versioningSession.getSessionConfiguration().getDiscrepancyMode().isBranchingEnabled()) {

            // Making this FlushMode.COMMIT stops oodles of entity flushes occurring in the discrepancy calculation.
            FlushMode previousFlushMode = session.getFlushMode();

            try {
                // The previous flush mode is restored in the finally block even when the
                // calculation throws.
                session.setFlushMode(FlushMode.COMMIT);

                HibernateDiscrepancyWorkerProvider worker = new HibernateDiscrepancyWorkerProvider(session,
                    (HibernateDomainManager) versioningSession.getDomainManager(),
                    versioningSession.getSessionConfiguration());
                DiscrepancyManager discrepancyManager = new DiscrepancyManager(versioningSession.getBranchManager(), worker,
                    versioningSession.getSessionConfiguration(), versioningSession.getOpenRevision(),
                    versioningSession.getDelayedVersionsForDiscrepanciesCalculation());

                Branch branch = versioningSession.getOpenRevision().getBranch();
                // On a child branch the starting objects are returned. On the main branch
                // discrepancies are only cleaned and no starting objects exist.
                if (!branch.isMainBranch()) {
                    Set<DomainObject> startingObjects = discrepancyManager.calculateDiscrepancies(versionedHibernateEntity
                        .getDomainObject());

                    if (addStartingObjects){
                        addStartingObjects(startingObjects, session);
                    }

                    return startingObjects;
                } else {
                    // we do want to clean the discrepancies, as they will need tidy up in main
                    discrepancyManager.cleanDiscrepancies(versionedHibernateEntity.getDomainObject());
                    // Collections.emptySet() is immutable, so callers must not add to the returned
                    // set.
                    return Collections.emptySet();
                }
            } finally {
                session.setFlushMode(previousFlushMode);
            }
        }

        return Collections.emptySet();
    }

    /**
     * All starting objects are taken to share the versioning session of the first one. An empty
     * set persists nothing and leaves the branch unset.
     */
    public static void addStartingObjects(Set<DomainObject> startingObjects, EventSource session) {
        // the branch entity must be persisted before starting objects can be added to it
        Branch branch = null;
        if (!startingObjects.isEmpty()){
            VersioningSession versioningSession = ((VersionedHibernateEntity)startingObjects.iterator()
                    .next().getEntity()).getRevisionKey().getVersioningSession();
            branch = versioningSession.getOpenRevision().getBranch();
            // An object id of 0 marks an unsaved branch. It is persisted first so that the
            // references below point at a stored branch.
            if (branch.getEntity().getObjectId() == 0) {
                session.persist(branch.getEntity());
            }
        }

        for (DomainObject startingObject : startingObjects) {
            VersionedHibernateEntity startingObjectEntity;
            try {
                // A non-versioned entity is reported as an unsupported operation rather than as a
                // bare ClassCastException.
                startingObjectEntity = (VersionedHibernateEntity) startingObject.getEntity();
            } catch (ClassCastException ex) {
                throw new UnsupportedOperationException(MessageFormat.format(
                    "Attempt to add non-versioned starting object to branch: {0}", startingObject), ex);
            }
            StartingObjectReference startingObjectReference = ((BranchHibernateEntity) branch.getEntity())
                .addStartingObject(startingObjectEntity);
            // Only a reference the branch actually returns is persisted, and a null result is
            // skipped.
            if (startingObjectReference != null) {
                session.persist(startingObjectReference);
            }
        }
    }

    /**
     * Builds the insert for a new version and the update that bumps the previous row. It requires
     * a versioning session that is versioned and has an open revision, otherwise it throws.
     */
    static void generateInsertAction(SessionImplementor session, VersionedHibernateEntity versionedHibernateEntity,
        EntityEntry entry, Object[] values, EntityPersister persister) {
        RevisionKey revisionKey = (RevisionKey) entry.getId();

        if (revisionKey.getVersioningSession() == null) {
            throw new COSERuntimeException(MessageFormat.format("No versioning session found on entity {0}: {1}",
                versionedHibernateEntity, revisionKey));
        }
        if (!revisionKey.getVersioningSession().isVersioned()) {
            throw new COSERuntimeException(MessageFormat.format("Versioning session not enabled for entity {0}: {1}",
                versionedHibernateEntity, revisionKey));
        }

        VersioningSessionImpl versioningSession = (VersioningSessionImpl) revisionKey.getVersioningSession();

        if (versioningSession.getRevisionEntity() == null) {
            throw new COSERuntimeException("No open revision found - transaction not started?");
        }

        // A change that only sets the other-branch discrepancy flag cancels its queued direct
        // action and creates no version.
        if (revisionKey.isOtherBranchDiscrepancyChange()) {
            versioningSession.getDirectActionQueue().cancelQueue(revisionKey);
            // no further processing required if we are setting the other branch discrepancy change flag
            return;
        }

        /*
         * A new version is needed if the entity belongs to another revision than the open one, or if it is
         * already marked as a new version and is not deleted.
         */
        boolean needsNewVersion = false;
        // Revisions are compared by identity. Any entity loaded under an earlier revision object
        // needs a new version.
        if (revisionKey.getRevision() != versioningSession.getRevisionEntity()
            || (revisionKey.isNewVersion() && !versionedHibernateEntity.isDeleted())) {
            needsNewVersion = true;
        }

        if (needsNewVersion) {

            // Fix issue with many to many collections - please see method javadoc for more information
            manyToManyRepair(session, versionedHibernateEntity, entry, persister);

            // The revision is ensured before the branch is copied into values, because the save
            // action reads values rather than the entity.
            revisionKey.getVersioningSession().ensureRevision(versionedHibernateEntity);
            // property must be set in values as well, even though we set it in the entity
            // the values will be used by the save action.

            COSEHibernateUtils.setProperty(values, "branch", persister.getPropertyNames(), versionedHibernateEntity.getBranch());
            revisionKey.setNewVersion(true);
        }

        // This runs again on each call until the previous-version update has executed. A later
        // pass within the same flush records its insert as the updated insert action.
        if (revisionKey.isNewVersion() && !revisionKey.hasUpdatedPreviousVersion()) {

            // check latest in branch is correct
            if (!versionedHibernateEntity.isLatestInBranch()
                && (versionedHibernateEntity.getBranch().isNew()
                    || versionedHibernateEntity.getRetrievedBranch().getObjectId() == versionedHibernateEntity
                        .getBranch().getObjectId() || versionedHibernateEntity.getLatestInBranch() <= versionedHibernateEntity
                    .getBranch().getStartingRevision().getObjectId())) {
                // Saving a version that is not latest in its branch is refused in three cases: the
                // branch is new, the version was read from this same branch, or its
                // latest-in-branch marker is not after the branch's starting revision.
                throw new LatestInBranchException(versionedHibernateEntity.getClass(), revisionKey);
            } else {
                versionedHibernateEntity.setLatestInBranch(true);
            }

            // the inserted version is sent to the database with latestInBranch set to 0
            COSEHibernateUtils.setProperty(values, "latestInBranch", persister.getPropertyNames(), 0L);

            // increment the lockVersion; the same value is inserted for the new version and
            // written to the previous version
            int nextVersion = versionedHibernateEntity.getLockVersion() + 1;
            // For example, a lockVersion of 4 inserts the new row with 5, and the previous row is
            // updated from 4 to 5.
            COSEHibernateUtils.setProperty(values, "lockVersion", persister.getPropertyNames(), nextVersion);

            // The counts are copied only when they are set and the entity is not deleted.
            // Otherwise values keep what they already hold.
            if (versionedHibernateEntity.getDiscrepantChildCount() != null && !versionedHibernateEntity.isDeleted()) {
                COSEHibernateUtils.setProperty(values, "discrepantChildCount", persister.getPropertyNames(),
                    versionedHibernateEntity.getDiscrepantChildCount());
            }
            if (versionedHibernateEntity.getStaleChildCount() != null && !versionedHibernateEntity.isDeleted()) {
                COSEHibernateUtils.setProperty(values, "staleChildCount", persister.getPropertyNames(),
                    versionedHibernateEntity.getStaleChildCount());
            }

            // insert the new object
            EntityInsertAction insertAction = new EntityInsertAction(revisionKey, values, versionedHibernateEntity,
                nextVersion, persister, session);
            ((EventSource) session).getActionQueue().addAction(insertAction);
            // A second pass in the same flush keeps the first insert action and records the later
            // one separately.
            if (revisionKey.getInsertAction() != null) {
                // there is already an insert pending
                revisionKey.setUpdatedInsertAction(insertAction);
            } else {
                // first pass
                revisionKey.setInsertAction(insertAction);
            }

            // mark the old one as archived
            int[] dirtyProperties = new int[persister.getEntityMetamodel().getPropertySpan()];
            // Every property index is marked dirty, so the update writes all columns of the
            // previous row. A span of 6 gives {0,1,2,3,4,5}.
            for (int i = 0; i < dirtyProperties.length; i++) {
                dirtyProperties[i] = i;
            }

            // Copying keeps the loaded state unchanged, because the loaded state is also passed to
            // the update as the old state.
            Object[] updateValues = Arrays.copyOf(entry.getLoadedState(), persister.getEntityMetamodel()
                .getPropertySpan());
            // increment the previous version's lockVersion column in the database.
            COSEHibernateUtils.setProperty(updateValues, "lockVersion", persister.getPropertyNames(), nextVersion);

            // This update is not added to the action queue here. It is held on the revision key
            // until it is run.
            EntityUpdateAction updateAction = new EntityUpdateAction(revisionKey, updateValues, dirtyProperties, false,
                entry.getLoadedState(), versionedHibernateEntity.getLockVersion(), nextVersion,
                versionedHibernateEntity, null, persister, session);
            revisionKey.setUpdatePreviousVersionAction(updateAction);
            // false = updateAction has not been executed
            revisionKey.setHasUpdatedPreviousVersion(false);

        }
    }
}
