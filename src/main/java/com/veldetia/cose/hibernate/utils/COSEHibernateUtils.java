/*
 * Hibernate-side helpers that read and write a named slot of a persister state array, delete
 * orphaned composite children, queue delayed back-reference removals on sets, and record deletes
 * or restores on related versioned entities. prepareOrphans and deleteOrphans each walk a snapshot
 * of the session's entity entries and visit every composite child relation of each HibernateEntity
 * whose status is managed, saving, read-only or deleted. Whether the child's side of a relation is
 * optional is read reflectively from the related class's static CLASS_METADATA field, and together
 * with the flag from isCascadeDeleteIgnoreOptionalParentOrphans it decides if an orphan is touched
 * at all. Removals queued on lazy sets are remembered per persistence context in one shared
 * weak-keyed map, so a given element is queued at most once per context until
 * clearQueuedRemovalOperationEntities drops that context's entries.
 */
package com.veldetia.cose.hibernate.utils;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.HibernateDomainManagerFactory;
import com.veldetia.cose.hibernate.HibernateEntity;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.versions.persistence.VersionedDomainObjectTablePerClassPersister;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.VersionedDomainObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.hibernate.collection.AbstractPersistentCollection;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.collection.PersistentSet;
import org.hibernate.engine.CollectionEntry;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.StatefulPersistenceContext;
import org.hibernate.engine.Status;
import org.hibernate.event.EventSource;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.SetType;
import org.hibernate.type.Type;
import org.hibernate.util.CollectionHelper;
import org.hibernate.util.IdentityMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the single piece of shared mutable state is
 * QUEUED_REMOVAL_OPERATION_ENTITIES.
 */
public class COSEHibernateUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(COSEHibernateUtils.class);

    // stock Hibernate 3.6.10's StatefulPersistenceContext keeps no queued removals: COSE keeps them per session
    // (object id -> entity); HibernateDomainManager.clear() clears them as the fork's SessionImpl.clear() did, and
    // HibernateDomainManagerFactory drops them when the transaction completes (the entities reach back to the session)
    private static final Map<PersistenceContext, Map<Object, Object>> QUEUED_REMOVAL_OPERATION_ENTITIES = Collections
            .synchronizedMap(new WeakHashMap<PersistenceContext, Map<Object, Object>>());

    /**
     * Returns the object-id-to-entity map for the session's persistence context, creating and
     * registering an empty one on first use, so callers can both test and add entries through the
     * returned map.
     */
    private static Map<Object, Object> getQueuedRemovalOperationEntities(SessionImplementor session) {
        // The get-then-put must run under the map's own lock: the synchronized wrapper guards
        // single calls only, so two callers could otherwise each install a new map and one
        // caller's entries would be lost.
        synchronized (QUEUED_REMOVAL_OPERATION_ENTITIES) {
            Map<Object, Object> queued = QUEUED_REMOVAL_OPERATION_ENTITIES.get(session.getPersistenceContext());
            if (queued == null) {
                queued = new HashMap<Object, Object>();
                QUEUED_REMOVAL_OPERATION_ENTITIES.put(session.getPersistenceContext(), queued);
            }
            return queued;
        }
    }

    /**
     * Drops every queued-removal record of this context at once; the next lookup for it starts
     * again from an empty map, and removing a context that has no entry does nothing.
     */
    public static void clearQueuedRemovalOperationEntities(PersistenceContext persistenceContext) {
        QUEUED_REMOVAL_OPERATION_ENTITIES.remove(persistenceContext);
    }

    /**
     * Stock Hibernate 3.6.10 has no PersistentSet.queueRemoveOperation and its queueOperation is protected final:
     * queue the stock delayed SimpleRemove through it, as PersistentSet.remove() does for a lazy set.
     */
    private static void queueRemoveOperation(PersistentSet set, Object element) {
        try {
            // The nested class is loaded by its binary name with PersistentSet's own class loader,
            // and the constructor taking the enclosing PersistentSet plus the element is looked
            // up.
            Constructor<?> simpleRemove = Class.forName(PersistentSet.class.getName() + "$SimpleRemove", true, PersistentSet.class.getClassLoader())
                    .getDeclaredConstructor(PersistentSet.class, Object.class);
            // Both the nested class's constructor and queueOperation are not public, so access
            // checks are lifted before they are invoked reflectively.
            simpleRemove.setAccessible(true);
            Method queueOperation = AbstractPersistentCollection.class.getDeclaredMethod("queueOperation", Object.class);
            queueOperation.setAccessible(true);
            // The new SimpleRemove is bound to this same set and element, and queueOperation
            // appends it to the set's pending operations and marks the set dirty.
            queueOperation.invoke(set, simpleRemove.newInstance(set, element));
        } catch (ReflectiveOperationException e) {
            throw new COSERuntimeException("Could not queue the removal of an element of a lazy set", e);
        }
    }

    /**
     * Hands back the domain object's entity typed as VersionedHibernateEntity; a null domain
     * object yields null and an entity of any other type raises IllegalArgumentException naming
     * its class.
     */
    public static VersionedHibernateEntity validateVersionedHibernateEntity(VersionedDomainObject domainObject) {
        if (domainObject == null) {
            return null;
        }
        InventoryEntity entity = domainObject.getEntity();
        if (entity instanceof VersionedHibernateEntity) {
            return (VersionedHibernateEntity) entity;
        } else {
            throw new IllegalArgumentException(MessageFormat.format("Expected a VersionedHibernateEntity. Entity provided={0}", entity.getClass()));
        }
    }

    /**
     * Treats propertyNames and currentState as parallel arrays: the position of the first equal
     * name selects the slot, so names {"name","owner"} with "owner" return currentState[1]; an
     * unknown name throws IllegalStateException.
     */
    public static Object getProperty(Object[] currentState, String propertyName, String[] propertyNames) {
        int propertyIndex = Arrays.asList(propertyNames).indexOf(propertyName);
        if (propertyIndex < 0) {
            throw new IllegalStateException(MessageFormat.format("No match for {0} found in {1}", propertyName, propertyNames));
        }
        return currentState[propertyIndex];
    }

    /**
     * Same lookup as getProperty, but overwrites the matching slot in place and returns its
     * position, so the caller sees the change in its own array.
     */
    public static int setProperty(Object[] currentState, String propertyName, String[] propertyNames, Object propertyValue) {
        int propertyIndex = Arrays.asList(propertyNames).indexOf(propertyName);
        if (propertyIndex < 0) {
            throw new IllegalStateException(MessageFormat.format("No match for {0} found in {1}", propertyName, propertyNames));
        }
        currentState[propertyIndex] = propertyValue;
        return propertyIndex;
    }

    /**
     * Same name lookup, returning only the position; currentState is neither read nor changed.
     */
    public static int getPropertyIndex(Object[] currentState, String propertyName, String[] propertyNames) {
        int propertyIndex = Arrays.asList(propertyNames).indexOf(propertyName);
        if (propertyIndex < 0) {
            throw new IllegalStateException(MessageFormat.format("No match for {0} found in {1}", propertyName, propertyNames));
        }
        return propertyIndex;
    }

    /**
     * Session-wide pass: runs the per-entity deleteOrphans for every entity in the persistence
     * context that is a HibernateEntity, skipping all others.
     */
    public static void deleteOrphans(final EventSource session, boolean isCascadeDeleteIgnoreOptionalParentOrphans) {
        // The entries are copied into an array before looping, so entities added or deleted by
        // session.delete during the pass do not disturb the iteration.
        final Map.Entry[] list = IdentityMap.concurrentEntries(session.getPersistenceContext().getEntityEntries());
        for (Map.Entry me : list) {
            Object entity = me.getKey();
            if (entity instanceof HibernateEntity) {
                HibernateEntity hibernateEntity = (HibernateEntity) entity;
                EntityEntry entry = (EntityEntry) me.getValue();
                deleteOrphans(hibernateEntity, entry, session, isCascadeDeleteIgnoreOptionalParentOrphans);
            }
        }
    }

    /**
     * For each composite child relation of the entity, finds children that have left it and
     * deletes them, unless they are already deleted, optional-parent orphans are to be ignored,
     * they now belong to another parent, or they are being undeleted.
     */
    public static void deleteOrphans(final HibernateEntity hibernateEntity, EntityEntry entry, final EventSource session, boolean isCascadeDeleteIgnoreOptionalParentOrphans) {
        final Status status = entry.getStatus();
        EntityPersister persister = entry.getPersister();
        // Entries in any other state, such as loading or gone, are passed over untouched.
        if (status == Status.MANAGED || status == Status.SAVING || status == Status.READ_ONLY || status == Status.DELETED) {
            for (String property : hibernateEntity.getCompositeChildRelations()) {

                Type type = persister.getPropertyType(property);
                // Metadata is expected for every composite child relation name; the related class
                // and the name of the back relation on the child are taken from it.
                RelationMetaData relationMetaData = hibernateEntity.getDomainObject().getClassMetaData().getRelationMetaData().get(property);
                String otherProperty = relationMetaData.getOtherRelationName();
                // False whenever the relation has no other side, which makes such orphans always
                // eligible regardless of the ignore flag.
                boolean otherRelationOptional = getOtherRelationOptional(relationMetaData.getRelatedClass(), otherProperty);
                Object child = persister.getPropertyValue(hibernateEntity, property, session.getEntityMode());
                if (type.isCollectionType()) {
                    if (child instanceof PersistentCollection) {
                        final String entityName = ((CollectionType) type).getAssociatedEntityName(session.getFactory());
                        Collection orphans;
                        PersistentCollection pc = (PersistentCollection) child;
                        // An initialized collection yields its orphans from the CollectionEntry's
                        // loaded snapshot compared with current contents, and no entry means none;
                        // an uninitialized one only knows elements removed through queued
                        // operations.
                        if (pc.wasInitialized()) {
                            CollectionEntry ce = session.getPersistenceContext().getCollectionEntry(pc);
                            orphans = ce == null ? CollectionHelper.EMPTY_COLLECTION : ce.getOrphans(entityName, pc);
                        } else {
                            orphans = pc.getQueuedOrphans(entityName);
                        }
                        for (Object orphan : orphans) {
                            // With the ignore flag on and an optional back relation the orphan is
                            // always kept; otherwise it is deleted unless already deleted, pointed
                            // at a different parent, or being undeleted under a parent revision
                            // that includes deleted rows.
                            if (!isDeleted(orphan)
                                    && (!otherRelationOptional || !isCascadeDeleteIgnoreOptionalParentOrphans)
                                    && !isReParented(hibernateEntity, (HibernateEntity) orphan, otherProperty, session)
                                    && !restoredAsOrphan(hibernateEntity, (HibernateEntity) orphan)) {
                                // Deletes through EventSource.delete with cascade-delete disabled
                                // and a fresh empty set of transient entities for this one call.
                                session.delete(entityName, orphan, false, new HashSet<Object>());
                            }
                        }
                    }
                } else {
                    // For a single-valued relation the orphan candidate is the value as loaded,
                    // which counts only when it is non-null and no longer equal to the current
                    // child.
                    final Object previousChild = entry.getLoadedValue(property);

                    if (previousChild != null
                            && !previousChild.equals(child)
                            && !isDeleted(previousChild)
                            && (!otherRelationOptional || !isCascadeDeleteIgnoreOptionalParentOrphans)
                            && !isReParented(hibernateEntity, (HibernateEntity) previousChild, otherProperty, session)) {
                        // The entity name passed to delete is the runtime class name of the
                        // previously loaded child.
                        session.delete(previousChild.getClass().getName(), previousChild, false, new HashSet<Object>());
                    }
                }
            }
        }
    }

    /**
     * Only a versioned parent whose revision key includes deleted rows, paired with a versioned
     * orphan that is being undeleted, counts as restored; any other pairing, including unversioned
     * entities, returns false.
     */
    private static boolean restoredAsOrphan(HibernateEntity parent, HibernateEntity orphan) {
        if (parent instanceof VersionedHibernateEntity && orphan instanceof VersionedHibernateEntity) {
            return ((VersionedHibernateEntity) parent).getRevisionKey().includeDeleted()
                    && ((VersionedHibernateEntity) orphan).isUndeleting();
        } else {
            return false;
        }
    }

    /**
     * Selects whether notifyRelations records this entity on its related entities as a deleted or
     * as a restored back-reference.
     */
    public enum NotifyAction {
        DELETE, RESTORE
    }

    /**
     * For an entity present in this session, walks every non-null entity or collection property,
     * loads lazy proxies, and records this entity's object id under the other end's relation name
     * on each related versioned entity's revision key, as deleted or restored per action.
     */
    public static void notifyRelations(EventSource session, VersionedHibernateEntity entity, NotifyAction action) {
        EntityEntry entityEntry = session.getPersistenceContext().getEntry(entity);
        if (entityEntry != null) {
            // The entry's persister is cast to the versioned table-per-class persister, which
            // supplies the mapped-by fallback used by getOtherEndRelationName.
            VersionedDomainObjectTablePerClassPersister persister = (VersionedDomainObjectTablePerClassPersister) entityEntry.getPersister();
            Object[] values = persister.getPropertyValues(entity, session.getEntityMode());
            Type[] types = persister.getPropertyTypes();
            String[] propertyNames = persister.getPropertyNames();
            for (int i = 0; i < values.length; i++) {
                Type type = types[i];
                Object value = values[i];

                if (value != null && (type.isEntityType() || type.isCollectionType()) && entity instanceof VersionedHibernateEntity) {
                    RelationMetaData relationMetaData = entity.getDomainObject().getClassMetaData().getRelationMetaData().get(propertyNames[i]);
                    boolean notifyRelations = false;
                    // Many-to-one properties notify only when metadata exists, this side holds the
                    // foreign key and the relation is bidirectional; every set-typed property
                    // notifies, with or without metadata; other entity or collection types never
                    // do.
                    if (type instanceof ManyToOneType) {
                        notifyRelations = relationMetaData != null && relationMetaData.getHasForeignKey() && !relationMetaData.isUniDirectional();
                    } else if (type instanceof SetType) {
                        notifyRelations = true;
                    }
                    // Collecting into a set per property means each related entity is notified
                    // once, even if it appears more than once in the value.
                    Set<VersionedHibernateEntity> seenEntities = new HashSet<VersionedHibernateEntity>();
                    if (value instanceof Set<?>) {
                        Set<?> relations = (Set<?>) value;
                        for (Object relation : relations) {
                            if (relation instanceof HibernateProxy) {
                                //Triggers Hibernate to load entity
                                ((HibernateProxy) relation).getHibernateLazyInitializer().getImplementation();
                            }
                            if (relation instanceof VersionedHibernateEntity && notifyRelations) {
                                seenEntities.add((VersionedHibernateEntity) relation);
                            }
                        }

                    } else {
                        // A single-valued proxy is unwrapped, and it is the loaded implementation,
                        // not the proxy, that gets recorded.
                        if (value instanceof HibernateProxy) {
                            //Triggers Hibernate to load entity
                            Object relation = ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation();
                            if (relation instanceof VersionedHibernateEntity && notifyRelations) {
                                seenEntities.add((VersionedHibernateEntity) relation);
                            }
                        } else if (value instanceof VersionedHibernateEntity && notifyRelations) {
                            seenEntities.add((VersionedHibernateEntity) value);
                        }
                    }
                    if (notifyRelations) {
                        for (VersionedHibernateEntity seenEntity : seenEntities) {
                            if (action == NotifyAction.DELETE) {
                                // A null other-end name, meaning neither metadata nor mapped-by
                                // gives one, leaves the related entity without a record.
                                String otherEndRelName = getOtherEndRelationName(persister, relationMetaData, i);
                                if (otherEndRelName != null) {
                                    seenEntity.getRevisionKey().addDeletedBackReferencedObject(otherEndRelName, entity.getObjectId());
                                }
                            } else if (action == NotifyAction.RESTORE) {
                                String otherEndRelName = getOtherEndRelationName(persister, relationMetaData, i);
                                if (otherEndRelName != null) {
                                    seenEntity.getRevisionKey().addRestoredBackReferencedObject(otherEndRelName, entity.getObjectId());
                                }
                                // On restore of a bidirectional relation, the related entity's own
                                // side is inspected; metadata for that side is expected to exist.
                                if (relationMetaData != null && !relationMetaData.isUniDirectional()) {
                                    Object relation = seenEntity.getRelation(relationMetaData.getOtherRelationName());
                                    RelationMetaData otherRelationMetaData = seenEntity.getDomainObject().getClassMetaData().getRelationMetaData()
                                            .get(relationMetaData.getOtherRelationName());
                                    // Only a multi-valued other side that is still an
                                    // uninitialized PersistentSet gets this entity's
                                    // includeDeleted setting copied onto the related entity's
                                    // revision key.
                                    if (otherRelationMetaData.isMultiple()) {
                                        Set<HibernateEntity> relations = (Set<HibernateEntity>) relation;
                                        if (relations instanceof PersistentSet && !((PersistentSet) relations).wasInitialized()) {
                                            // Signal seen entity that when its relation is committed it needs to check this entity
                                            // (which includes its property values which are restored) for deleted relations
                                            // which need deleting.
                                            seenEntity.getRevisionKey().setIncludeDeleted(entity.getRevisionKey().includeDeleted());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The other end's name comes from relation metadata when it has one; otherwise, including when
     * metadata is null, from the persister's mapped-by value at the same property index, which may
     * itself be null.
     */
    private static String getOtherEndRelationName(VersionedDomainObjectTablePerClassPersister persister, RelationMetaData relationMetaData,
            int propertyIndex) {
        String otherEndRelName = null;
        if (relationMetaData != null) {
            otherEndRelName = relationMetaData.getOtherRelationName();
        }
        if (otherEndRelName == null) {
            otherEndRelName = persister.getPropertyMappedByValue(propertyIndex);
        }
        return otherEndRelName;
    }

    /**
     * Only the unversioned and versioned entity kinds carry a deleted flag; anything else,
     * including null, counts as not deleted.
     */
    private static boolean isDeleted(Object entity) {
        if (entity instanceof UnversionedHibernateEntity) {
            return ((UnversionedHibernateEntity) entity).isDeleted();
        }
        if (entity instanceof VersionedHibernateEntity) {
            return ((VersionedHibernateEntity) entity).isDeleted();
        }
        return false;
    }

    /**
     * Reports whether the child's back relation, named by property, now points at some parent
     * other than this one: a non-null element of a collection, or a non-null single value, unequal
     * to the parent gives true.
     */
    private static boolean isReParented(final HibernateEntity parent, final HibernateEntity child, final String property,
            final EventSource session) {
        // A null property, meaning no back relation, or a child not in this persistence context,
        // gives false.
        if (property != null) {
            final EntityEntry entry = session.getPersistenceContext().getEntry(child);
            if (entry != null) {
                final EntityPersister persister = entry.getPersister();
                final Type type = persister.getPropertyType(property);
                Object currentParent = persister.getPropertyValue(child, property, session.getEntityMode());
                if (type.isCollectionType()) {
                    if (currentParent instanceof PersistentCollection) {
                        final PersistentCollection pc = (PersistentCollection) currentParent;
                        // The parent collection is loaded if lazy so every current parent is
                        // checked; its CollectionEntry is expected to exist once initialized.
                        pc.forceInitialization();
                        final CollectionEntry ce = session.getPersistenceContext().getCollectionEntry(pc);
                        for (Iterator iterator = pc.entries(ce.getCurrentPersister()); iterator.hasNext();) {
                            final Object currentParentInstance = iterator.next();
                            if (currentParentInstance != null && !currentParentInstance.equals(parent)) {
                                return true;
                            }
                        }
                    }
                } else {
                    // A proxied single parent is resolved to its implementation before the equals
                    // comparison, so a proxy of the same parent is not mistaken for a different
                    // one.
                    currentParent = session.getPersistenceContext().unproxyAndReassociate(currentParent);
                    if (currentParent != null && !currentParent.equals(parent)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the related class's static metadata and reports the named relation as optional when it
     * is not mandatory; a null relation name returns false, treated like a mandatory relation.
     */
    private static boolean getOtherRelationOptional(final Class<? extends DomainObject> domainClass, final String relationName) {
        if (relationName != null) {
            try {
                ClassMetaData classMetaData = null;
                Field classMetaDataField = getClassMetadataDeclaredField(domainClass);

                try {
                    classMetaDataField.setAccessible(true);
                    // The field is static, so it is read with a null target.
                    classMetaData = (ClassMetaData) classMetaDataField.get(null);
                } finally {
                    // The accessible flag is reset even when the read fails.
                    classMetaDataField.setAccessible(false);
                }

                // A relation name missing from the metadata fails here too, and the catch below
                // rethrows every failure as COSERuntimeException.
                return !classMetaData.getRelationMetaData().get(relationName).isMandatory();
            } catch (Exception e) {
                throw new COSERuntimeException("Could not get class meta data", e);
            }
        }
        return false;
    }

    /**
     * Session-wide pass: same snapshot walk over the entity entries as deleteOrphans, calling the
     * per-entity prepareOrphans for each HibernateEntity.
     */
    @SuppressWarnings("unchecked")
    public static void prepareOrphans(final EventSource session, boolean isCascadeDeleteIgnoreOptionalParentOrphans) {
        final Map.Entry[] list = IdentityMap.concurrentEntries(session.getPersistenceContext().getEntityEntries());
        for (Map.Entry me : list) {
            Object entity = me.getKey();
            if (entity instanceof HibernateEntity) {
                HibernateEntity hibernateEntity = (HibernateEntity) entity;
                EntityEntry entry = (EntityEntry) me.getValue();
                prepareOrphans(hibernateEntity, entry, session, isCascadeDeleteIgnoreOptionalParentOrphans);
            }
        }
    }

    /**
     * Applies the entity's delayed back-reference removals to its composite child collections, and
     * for a deleted entity reconciles delayed additions on initialized collections; the
     * collections are handled as PersistentSets.
     */
    public static void prepareOrphans(final HibernateEntity hibernateEntity, EntityEntry entry, final EventSource session,
            boolean isCascadeDeleteIgnoreOptionalParentOrphans) {
        final Status status = entry.getStatus();
        final EntityPersister persister = entry.getPersister();
        if (status == Status.MANAGED || status == Status.SAVING || status == Status.READ_ONLY || status == Status.DELETED) {
            for (String property : hibernateEntity.getCompositeChildRelations()) {

                final Type type = persister.getPropertyType(property);
                RelationMetaData relationMetaData = hibernateEntity.getDomainObject().getClassMetaData().getRelationMetaData().get(property);
                String otherProperty = relationMetaData.getOtherRelationName();
                boolean otherRelationOptional = getOtherRelationOptional(relationMetaData.getRelatedClass(), otherProperty);
                final Object child = persister.getPropertyValue(hibernateEntity, property, session.getEntityMode());
                if (type.isCollectionType()) {
                    if (child instanceof PersistentCollection) {
                        @SuppressWarnings("rawtypes")
                        Set<? extends InventoryEntity> delayBackReferences = hibernateEntity.getDelayedBackReferencesToRemove(property);
                        if (delayBackReferences != null) {
                            for (Object delayBackReference : delayBackReferences) {
                                final PersistentCollection pc = (PersistentCollection) child;
                                // A lazy set gets a queued removal so it need not be loaded; an
                                // initialized set has the element removed directly, with no
                                // optional-parent, deleted or duplicate check.
                                if (!pc.wasInitialized()) {
                                    // The element is queued only if the back relation is mandatory
                                    // or the ignore flag is off, it is not deleted, and no equal
                                    // entity is already recorded as queued in this persistence
                                    // context.
                                    if ((!otherRelationOptional || !isCascadeDeleteIgnoreOptionalParentOrphans)
                                            && !isDeleted(delayBackReference)
                                            && !getQueuedRemovalOperationEntities(session).containsValue(delayBackReference)) {
                                        queueRemoveOperation((PersistentSet) child, delayBackReference);
                                        // Queueing marks the set dirty; for a versioned parent
                                        // that mark is cleared so the queued removal alone does
                                        // not make the set dirty.
                                        if (hibernateEntity instanceof VersionedHibernateEntity) {
                                            ((PersistentSet) child).clearDirty();
                                        }
                                        // Recorded by object id so later passes in the same
                                        // persistence context do not queue this element again.
                                        getQueuedRemovalOperationEntities(session).put(
                                                ((HibernateEntity) delayBackReference).getObjectId(), delayBackReference);
                                    }
                                } else {
                                    ((PersistentSet) child).remove(delayBackReference);
                                }
                            }
                        }
                        // Delayed additions are acted on only for a deleted entity, and only when
                        // the collection is already initialized; a lazy collection is left as it
                        // is.
                        if (isDeleted(hibernateEntity)) {
                            @SuppressWarnings("rawtypes")
                            Set<? extends InventoryEntity> delayBackReferencesToAdd = hibernateEntity.getDelayedBackReferencesToAdd(property);
                            if (delayBackReferencesToAdd != null) {
                                if (((PersistentCollection) child).wasInitialized()) {
                                    hibernateEntity.reconcileBackReference(property);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the ignore-optional-parent-orphans flag: the current domain manager's setting wins,
     * then the realm's own setting, and a realm without a provider gives false.
     */
    public static boolean isCascadeDeleteIgnoreOptionalParentOrphans(final COSERealm realm) {
        boolean isCascadeDeleteIgnoreOptionalParentOrphans = false;
        // The realm's provider is assumed to be the Hibernate-based factory.
        HibernateDomainManagerFactory provider = (HibernateDomainManagerFactory) realm.getDomainManagerProvider();
        if (provider != null) {
            if (provider.hasCurrentDomainManager()) {
                isCascadeDeleteIgnoreOptionalParentOrphans = provider.getDomainManager().isCascadeDeleteIgnoreOptionalParentOrphans();
            } else {
                isCascadeDeleteIgnoreOptionalParentOrphans = realm.isCascadeDeleteIgnoreOptionalParentOrphans();
            }
        }
        return isCascadeDeleteIgnoreOptionalParentOrphans;
    }

    /**
     * Finds the static CLASS_METADATA field, first on the direct superclass and then on the class
     * itself, so a superclass declaration wins; finding neither throws IllegalArgumentException.
     */
    private static Field getClassMetadataDeclaredField(final Class<?> domainClass) {
        Field classMetaDataField;
        try {
            classMetaDataField = domainClass.getSuperclass().getDeclaredField("CLASS_METADATA");
        } catch (NoSuchFieldException ex) {
            try {
                classMetaDataField = domainClass.getDeclaredField("CLASS_METADATA");
            } catch (NoSuchFieldException | SecurityException e) {
                throw new IllegalArgumentException("Cannot find class metadata for domain class " + domainClass.getName(), e);
            }
        }
        return classMetaDataField;
    }

    /**
     * Refuses changes to a deleted entity reached as a queried version of a deleted object unless
     * it is being restored; in every other case it returns without effect.
     */
    public static void checkForDeletedVersions(VersionedHibernateEntity versionedHibernateEntity) {
        if (versionedHibernateEntity.isDeleted() && versionedHibernateEntity.getRevisionKey().isQueriedVersionOfDeleted()
                && !versionedHibernateEntity.getRevisionKey().isBeingRestored()) {
            throw new COSERuntimeException(MessageFormat.format(
                    "Trying to modify a deleted entity is not allowed for entity {0}: {1}", versionedHibernateEntity, versionedHibernateEntity.getRevisionKey()));
        }
    }
}
