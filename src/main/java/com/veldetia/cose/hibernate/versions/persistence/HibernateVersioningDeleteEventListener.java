/*
 * Turns a Hibernate delete of a versioned entity into a new "deleted" row state rather than a
 * plain removal. Before delegating to the base delete listener it collects the entity's
 * composition parents from its loaded state. Afterwards it copies the loaded state and sets the
 * deleted marker, version and relation hashes, branch flags and discrepancy status in that copy.
 * It then either generates an insert action or schedules an update action on the revision key,
 * cancels the flush mop-up and records parent discrepancies. An open revision on a versioned
 * session is required; without one it throws COSERuntimeException.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;
import com.veldetia.cose.model.DiscrepancyVersionHashEvent;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.security.COSESecurityManager;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.action.EntityUpdateAction;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.EntityKey;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.event.DeleteEvent;
import org.hibernate.event.DeleteEventListener;
import org.hibernate.event.EventSource;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.util.IdentitySet;

/**
 * This handles object deletion because the versioning and branching logic results in some complications. Entities are the primary objects
 * that need to be removed, but there are also entity relations that needs to be updated, most of which can be handled by Hibernate itself, but
 * collection entities needs special handling to ensure version hash is recalculated and parent entity updated correctly.
 * 
 */
public class HibernateVersioningDeleteEventListener extends
        HibernateDeleteEventListener implements DeleteEventListener {

    private static final long serialVersionUID = 1l;
    /**
     * Used only to make the pre-delete domain object readable while its composition children are
     * counted on a non-main branch; transient, so it is not part of the serialized listener state.
     */
    private transient COSESecurityManager securityManager = new COSESecurityManager();

    @Override
    public void onDelete(DeleteEvent event) throws HibernateException {
        // An IdentitySet tracks transient entities by reference rather than equals, so distinct
        // objects that compare equal are still each visited once.
        onDelete(event, new IdentitySet());
    }

    @Override
    public void onDelete(DeleteEvent event, Set transientEntities)
            throws HibernateException {
        final EventSource session = event.getSession();
        final PersistenceContext persistenceContext = session.getPersistenceContext();
        // Unproxied before the base delete so the parent relations are read from the real entity
        // and its persistence context entry.
        Object entityBefore = persistenceContext.unproxyAndReassociate(event.getObject());

        // Parents are gathered here, before the base delete runs, and attached to the revision key
        // near the end; the HashSet collapses parents that are equal.
        Set<InventoryEntity> parentVersionedHibernateEntities = new HashSet<InventoryEntity>();

        VersionedInventoryEntity versionedHibernateEntityBefore = null;
        if (entityBefore instanceof VersionedInventoryEntity) {
            versionedHibernateEntityBefore = (VersionedInventoryEntity) entityBefore;
            // Names of the properties that point to this entity's composition parents; each is
            // looked up by position in the loaded state below.
            Set<String> compositionParentRelationsName = versionedHibernateEntityBefore
                    .getCompositeParentRelations();

            // Runs before the base listener, so its checks apply to the entity as loaded, before
            // any delete processing.
            COSEHibernateUtils
                    .checkForDeletedVersions((VersionedHibernateEntity) versionedHibernateEntityBefore);

            EntityEntry entityEntryBefore = persistenceContext.getEntry(entityBefore);
            // Without an entry no parents are collected and the set stays empty.
            if (entityEntryBefore != null) {
                // Loaded state holds the values as last loaded or flushed, so parents come from
                // the persisted relations, not unflushed edits.
                Object[] values = entityEntryBefore.getLoadedState();
                EntityPersister persister = entityEntryBefore.getPersister();
                String[] propertyNames = persister.getPropertyNames();

                for (String compositionRelation : compositionParentRelationsName) {
                    // Maps the relation name to its slot in the loaded-state array by matching it
                    // against the persister's property names.
                    int indexProperty = COSEHibernateUtils.getPropertyIndex(values,
                                    compositionRelation, propertyNames);
                    Object value = values[indexProperty];
                    // Only versioned parents are kept; null links and unversioned values are
                    // skipped.
                    if (value != null && value instanceof VersionedHibernateEntity) {
                        VersionedHibernateEntity vhe = (VersionedHibernateEntity) value;
                        parentVersionedHibernateEntities.add(vhe);
                    }
                }
            }

        }

        // Performs the standard delete processing; the entity is read again afterwards because it
        // may now resolve to a different session instance.
        super.onDelete(event, transientEntities);

        // entity after super.onDelete points to an object from the session
        Object entity = persistenceContext.unproxyAndReassociate(event.getObject());

        // Entities that are not versioned get only the base delete; everything below builds the
        // versioned "deleted" state.
        if (entity instanceof VersionedHibernateEntity) {
            final VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) entity;

            EntityEntry entityEntry = persistenceContext.getEntry(entity);
            if (entityEntry == null) {
                /*
                 * if the entity is detached or has been deleted in this session, the entity entry can be null. Just ignore in this case.
                 */
                if (versionedHibernateEntity.isDeleted() || versionedHibernateEntity.getObjectId() == 0) {
                    return;
                }
                // Should not happen - there should be entry, because we're just about to modify (delete) this entity.
                throw new COSERuntimeException(MessageFormat.format("Trying to delete an entity that could not be found in the Session persistence context, the entity may be detached: {0} - {1}", versionedHibernateEntity, versionedHibernateEntity.getRevisionKey()));
            }

            // unproxy and evict the current proxy so we can re-insert it
            final EntityPersister persister = entityEntry
                    .getPersister();
            // The proxy is keyed by the revision key, not the plain id, so the same key is built
            // here to remove it.
            final EntityKey entityKey = new EntityKey(
                    versionedHibernateEntity.getRevisionKey(), persister,
                    event.getSession().getEntityMode());
            persistenceContext.removeProxy(entityKey);

            Object[] currentState = entityEntry.getLoadedState();
            // Works on a copy so the original loaded state stays intact as the old state passed to
            // the update action further down.
            currentState = Arrays.copyOf(currentState, currentState.length);

            // we need to force the new object state as it points to a new object
            COSEHibernateUtils.setProperty(currentState, "deleted",
                    persister.getPropertyNames(),
                    versionedHibernateEntity.getRevision().getObjectId());
            // The "deleted" column in the state copy receives the revision's object id, while the
            // in-memory flag is the boolean true.
            versionedHibernateEntity.setDeleted(true);

            // The entry's id is cast to RevisionKey; the versioning session and pending actions
            // are carried on this key.
            RevisionKey revisionKey = (RevisionKey) entityEntry.getId();
            // Checked in order: a session must exist, be versioned, and have an open revision
            // entity, otherwise the delete is refused.
            if (revisionKey.getVersioningSession() == null) {
                throw new COSERuntimeException(MessageFormat.format("No versioning session found on entity {0}: {1}", versionedHibernateEntity, revisionKey));
            } else if (!revisionKey.getVersioningSession().isVersioned()) {
                throw new COSERuntimeException(MessageFormat.format("Versioning session not enabled for entity {0}: {1}", versionedHibernateEntity, revisionKey));
            }
            VersioningSessionImpl versioningSession = (VersioningSessionImpl) revisionKey.getVersioningSession();
            if (versioningSession.getRevisionEntity() == null) {
                throw new COSERuntimeException("No open revision found - transaction not started?");
            }

            // forwards child notifications for discrepancy manager
            if (versioningSession.getSessionConfiguration()
                    .getDiscrepancyMode().isBranchingEnabled()) {
                // Only when branching is enabled in the discrepancy mode are related objects
                // notified of the delete.
                COSEHibernateUtils
                        .notifyRelations(event.getSession(),
                                versionedHibernateEntity,
                                COSEHibernateUtils.NotifyAction.DELETE);
            }

            /*
             * first recalculate version hash
             */
            DiscrepancyVersionHashEvent hashEvent = new DiscrepancyVersionHashEvent(
                    versionedHibernateEntity.getDomainObject(),
                    true); // recalculation might be forced for deleted entity
            // The calculator is built from the session configuration; the true flag on the event
            // allows recalculation even though the entity is being deleted.
            HibernateVersionHashCalculator calculator = new HibernateVersionHashCalculator(
                    session, revisionKey.getVersioningSession().getSessionConfiguration());
            calculator.onCalculate(hashEvent);

            // Hashes change in two places at once, the state copy that will be written and the
            // entity's own fields, so both stay in step.
            if (hashEvent.isHashChanged()) {
                // version hash has changed - so change version hash property value for this entity.
                versionedHibernateEntity.setVersionHash(hashEvent.getHashResult());

                COSEHibernateUtils.setProperty(currentState, "versionHash",
                        persister.getPropertyNames(), hashEvent.getHashResult());

                // versioned entity has someone's collection relation hash changed - so change this property value for this entity.
                for (Map.Entry<String, Long> collectionChange : hashEvent.getCollectionHashChanges()
                        .entrySet()) {
                    // Entity metadata maps the relation name to its hash property and its HUR
                    // property; both are written for each changed collection.
                    String hashProperty = versionedHibernateEntity
                            .getEntityMetaData().getRelationHashProperties().get(collectionChange.getKey());
                    String hurProperty = versionedHibernateEntity.getEntityMetaData().getRelationHURProperties().get(collectionChange.getKey());
                    COSEHibernateUtils.setProperty(currentState, hashProperty,
                            persister.getPropertyNames(), collectionChange.getValue());
                    versionedHibernateEntity.setHashForRelation(collectionChange.getKey(), collectionChange.getValue());
                    // The HUR value is the object id of the open revision's entity, both in the
                    // state copy and on the entity.
                    COSEHibernateUtils.setProperty(currentState, hurProperty, persister.getPropertyNames(), versioningSession.getOpenRevision().getEntity().getObjectId());
                    versionedHibernateEntity.setHURForRelation(collectionChange.getKey(), versioningSession.getOpenRevision().getEntity().getObjectId());
                }
            }
            // The state column is written as 0L while the in-memory flag is set to true.
            COSEHibernateUtils.setProperty(currentState, "latestInBranch",
                    persister.getPropertyNames(), 0L);
            versionedHibernateEntity.setLatestInBranch(true);
            COSEHibernateUtils.setProperty(currentState, "branch",
                    persister.getPropertyNames(),
                    versionedHibernateEntity.getBranch());
            // The written row is marked DELETED for discrepancy tracking.
            COSEHibernateUtils.setProperty(currentState,
                    "localDiscrepancyStatus", persister.getPropertyNames(),
                    DomainObjectDiscrepancyStatus.DELETED);

            // Applies only when the pre-delete entity was versioned and the open revision is on a
            // non-main branch; readability is forced so the child count is taken from all
            // composition children, then released.
            if (versionedHibernateEntityBefore != null && !versionedHibernateEntity.getRevisionKey().getVersioningSession().getOpenRevision().getBranch().isMainBranch()) {
                securityManager.forceReadable(versionedHibernateEntityBefore.getDomainObject());
                COSEHibernateUtils.setProperty(currentState,
                        "discrepantChildCount", persister.getPropertyNames(),
                        versionedHibernateEntityBefore.getDomainObject()
                                .getCompositionChildren().size());
                securityManager.unforceReadable(versionedHibernateEntityBefore.getDomainObject());
            }

            // Hands the parents collected before the base delete to the revision key for later
            // processing.
            revisionKey
                    .setParentVersionedHibernateEntities(parentVersionedHibernateEntities);

            // Guards against scheduling a second write for the same key in one session. In both
            // branches below, the flush mop-up for this key is then cancelled and parent
            // discrepancies are set, adding starting objects to the branch.
            if (!revisionKey.hasUpdateToDeletedAction()) {
                // && binds before ||: an insert is generated when the key's revision is not the
                // open revision entity, or when it is a new version with no insert action yet;
                // otherwise an update is scheduled.
                if (revisionKey.getRevision() != versioningSession
                        .getRevisionEntity()
                        || revisionKey.isNewVersion()
                        && revisionKey.getInsertAction() == null) {
                    HibernateVersioningFlushEntityListener
                            .generateInsertAction(session, versionedHibernateEntity,
                                    entityEntry, currentState, persister);
                } else {
                    // Every property is marked dirty, so the update writes the whole row; for a
                    // span of 5 the array is {0, 1, 2, 3, 4}.
                    int[] dirtyProperties = new int[persister
                            .getEntityMetamodel().getPropertySpan()];
                    for (int i = 0; i < dirtyProperties.length; i++) {
                        dirtyProperties[i] = i;
                    }

                    Integer previousVersion = versionedHibernateEntity
                            .getLockVersion();
                    // Example: lockVersion 3 with an existing insert action gives previousVersion
                    // 4, which is also written into the state's lockVersion column; without one,
                    // previousVersion stays 3 and the next version passed is 4.
                    if (revisionKey.getInsertAction() != null) {
                        // The entity was updated within this session, but since
                        // the action is an insert, we need to increment the lock
                        // version, see HibernateVersioningFlushEntityListener.generateInsertAction().
                        previousVersion++;

                        COSEHibernateUtils.setProperty(currentState, "lockVersion",
                                persister.getPropertyNames(), previousVersion);
                    }

                    // schedule the update to delete operation - it will be done later in operation queue.
                    EntityUpdateAction updateToDeletedAction = new EntityUpdateAction(
                            revisionKey,
                            currentState,
                            dirtyProperties,
                            false,
                            entityEntry.getLoadedState(),
                            previousVersion,
                            versionedHibernateEntity.getLockVersion() + 1,
                            versionedHibernateEntity,
                            null,
                            persister,
                            session);
                    // The action is only stored on the revision key; hasUpdateToDeletedAction then
                    // turns true, so a repeated delete in this session schedules nothing new.
                    revisionKey
                            .setUpdateToDeletedAction(updateToDeletedAction);
                }

                ((VersioningSessionImpl) revisionKey.getVersioningSession())
                        .getFlushMopUp().cancelMopUp(revisionKey);

                // add parent discrepancies
                HibernateVersioningFlushEntityListener
                        .setParentDiscrepanciesAndAddStartingObjectsToBranch(versionedHibernateEntity,
                                session);
            }
        }

    }
}
