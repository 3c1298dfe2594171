/*
 * Persists entities through Hibernate's union-subclass (table per concrete class) persister,
 * adding relationship knowledge and back-reference dirty checking. At construction it reads the
 * JPA OneToOne, OneToMany and ManyToMany annotations on each mapped field and records their
 * mappedBy names by property index. Loaders for unique-key lookups are built through a protected
 * factory method and kept in a map by property name; loadByUniqueKey picks a cached or freshly
 * built loader and dispatches on its class. During flush, findDirtyBackReferences uses the same
 * property indices to report which relationship properties changed.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.HibernateEntity;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.model.RelationMetaData;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.MappingException;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.intercept.FieldInterceptionHelper;
import org.hibernate.intercept.FieldInterceptor;
import org.hibernate.loader.entity.AbstractEntityLoader;
import org.hibernate.loader.entity.EntityLoader;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SyntheticProperty;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.UnionSubclassEntityPersister;
import org.hibernate.property.DirectPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.tuple.StandardProperty;
import org.hibernate.tuple.entity.EntityTuplizer;
import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

public class DomainObjectTablePerClassPersister extends UnionSubclassEntityPersister {
    /**
     * Indexed like getPropertyNames(); an entry stays null when the property has no relationship
     * annotation or is a OneToOne whose mappedBy is empty.
     */
    protected final String[] mappedByProperties;
    /**
     * Only set and read through its accessors.
     */
    private boolean usingDataLevelSecurity;
    // stock AbstractEntityPersister keeps its unique key loaders private and builds them in a private createUniqueKeyLoader
    private final Map<String, AbstractEntityLoader> uniqueKeyLoaders = new HashMap<String, AbstractEntityLoader>();

    public DomainObjectTablePerClassPersister(final PersistentClass persistentClass,
                                              final EntityRegionAccessStrategy cacheAccessStrategy,
                                              final SessionFactoryImplementor factory,
                                              final Mapping mapping)
            throws HibernateException {
        super(persistentClass, cacheAccessStrategy, factory, mapping);
        final int propertySpan = getPropertySpan();
        this.mappedByProperties = new String[propertySpan];
        // The POJO tuplizer's getter for a property index tells how the property is accessed,
        // which decides how its Field is found.
        final EntityTuplizer tuplizer = getEntityMetamodel().getTuplizer(EntityMode.POJO);
        // The closure iterator yields inherited properties too, so positions come from
        // getPropertyIndex rather than from iteration order.
        Iterator<Property> i = persistentClass.getPropertyClosureIterator();
        while (i.hasNext()) {
            Property property = i.next();
            // Ignore Synthetic properties.
            if (property instanceof SyntheticProperty) {
                continue;
            }
            String propertyName = property.getName();
            int propertyIndex = getPropertyIndex(propertyName);
            Getter getter = tuplizer.getGetter(propertyIndex);
            Field field;
            // With field access the getter wraps the Field itself; with method access the field of
            // the same name is looked up through the class hierarchy instead.
            if (getter instanceof DirectPropertyAccessor.DirectGetter) {
                field = (Field) getter.getMember();
            } else {
                field = getField(persistentClass.getMappedClass(), propertyName);
                // A mapped property with no same-named field anywhere up the hierarchy aborts
                // persister construction.
                if (field == null) {
                    throw new COSERuntimeException(MessageFormat.format("Internal error: field \"{0}\" not found on class {1}",
                            propertyName, persistentClass.getClassName()));
                }
            }
            OneToOne oneToOne = field.getAnnotation(OneToOne.class);
            if (oneToOne != null) {
                // An empty mappedBy on a OneToOne is its default and leaves the entry null.
                if (!"".equals(oneToOne.mappedBy())) {
                    mappedByProperties[propertyIndex] = oneToOne.mappedBy();
                }
            }
            OneToMany oneToMany = field.getAnnotation(OneToMany.class);
            if (oneToMany != null) {
                // OneToMany and ManyToMany store mappedBy as is, so an empty string can be
                // recorded; when a field carries several of these annotations, the one checked
                // last wins.
                mappedByProperties[propertyIndex] = oneToMany.mappedBy();
            }
            ManyToMany manyToMany = field.getAnnotation(ManyToMany.class);
            if (manyToMany != null) {
                mappedByProperties[propertyIndex] = manyToMany.mappedBy();
            }
        }
    }

    public void setUsingDataLevelSecurity(boolean usingDataLevelSecurity) {
        this.usingDataLevelSecurity = usingDataLevelSecurity;
    }

    public boolean isUsingDataLevelSecurity() {
        return usingDataLevelSecurity;
    }

    /**
     * The fork's hook for the loader of a unique key; stock Hibernate builds an EntityLoader.
     */
    protected AbstractEntityLoader constructUniqueKeyLoader(String[] uniqueKey, Type uniqueKeyType, int batchSize, LockMode lockMode,
            SessionFactoryImplementor factory, LoadQueryInfluencers loadQueryInfluencers) {
        // The batch size and lock mode come from createUniqueKeyLoader, so an override here
        // receives one-row, unlocked lookups.
        return new EntityLoader(this, uniqueKey, uniqueKeyType, batchSize, lockMode, factory, loadQueryInfluencers);
    }

    /**
     * The fork's hook for the unique key loader used when filters or fetch profiles are enabled, or for a component property.
     */
    protected AbstractEntityLoader getNonStaticLoader(String propertyName, SessionImplementor session) {
        // propertyMapping resolves dotted component paths into a type and columns, and the
        // session's influencers carry its active filters and fetch profiles into the new loader;
        // nothing is cached.
        return createUniqueKeyLoader(propertyMapping.toType(propertyName), propertyMapping.toColumns(propertyName), session.getLoadQueryInfluencers());
    }

    private AbstractEntityLoader createUniqueKeyLoader(Type uniqueKeyType, String[] columns, LoadQueryInfluencers loadQueryInfluencers) {
        // For a many-to-one unique key the columns hold the associated entity's identifier, so the
        // loader binds with that identifier type instead of the entity type.
        if (uniqueKeyType.isEntityType()) {
            uniqueKeyType = getFactory().getEntityPersister(((EntityType) uniqueKeyType).getAssociatedEntityName()).getIdentifierType();
        }
        return constructUniqueKeyLoader(columns, uniqueKeyType, 1, LockMode.NONE, getFactory(), loadQueryInfluencers);
    }

    /**
     * As stock createUniqueKeyLoaders(), through the constructUniqueKeyLoader hook.
     */
    @Override
    protected void createUniqueKeyLoaders() throws MappingException {
        // Only properties flagged unique get a cached loader, and these are built with
        // LoadQueryInfluencers.NONE so they apply no filters or fetch profiles.
        for (int i = 0; i < getPropertySpan(); i++) {
            if (getPropertyUniqueness()[i]) {
                uniqueKeyLoaders.put(getPropertyNames()[i], createUniqueKeyLoader(getPropertyTypes()[i], getPropertyColumnNames(i), LoadQueryInfluencers.NONE));
            }
        }
    }

    /**
     * As stock loadByUniqueKey(), with the loaders of the hooks above.
     */
    @Override
    public Object loadByUniqueKey(String propertyName, Object uniqueKey, SessionImplementor session) throws HibernateException {
        // The cached loader is used only with no enabled filters or fetch profiles and a plain
        // property name; for example "code" without filters reads the map, while "address.code" or
        // any enabled filter builds a new loader.
        final boolean useStaticLoader = !session.getLoadQueryInfluencers().hasEnabledFilters()
                && !session.getLoadQueryInfluencers().hasEnabledFetchProfiles() && propertyName.indexOf('.') < 0;
        AbstractEntityLoader loader = useStaticLoader ? uniqueKeyLoaders.get(propertyName) : getNonStaticLoader(propertyName, session);
        // VersionedEntityLoader is checked first because it has its own loadByUniqueKey; any other
        // loader reaching the cast must be an EntityLoader or a ClassCastException is thrown.
        if (loader instanceof VersionedEntityLoader) {
            return ((VersionedEntityLoader) loader).loadByUniqueKey(session, uniqueKey);
        }
        return ((EntityLoader) loader).loadByUniqueKey(session, uniqueKey);
    }

    /**
     * Searches declared fields of any visibility, starting at mappedClass and recursing into
     * superclasses until one declares the name; returns null once the top of the hierarchy has no
     * such field.
     */
    protected Field getField(Class<?> mappedClass, String fieldName) {
        try {
            return mappedClass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException ex) {
            if (mappedClass.getSuperclass() != null) {
                return getField(mappedClass.getSuperclass(), fieldName);
            }
            return null;
        }
    }

    /**
     * Get the name of the property on the related class that this property
     * is mapped by. Very useful when navigating back references.
     * @param i property index
     * @return the mapped-by property name, or null if there is none
     */
    public String getPropertyMappedByValue(int i) {
        // Indices past the array end give null rather than an exception.
        if (i >= this.mappedByProperties.length) return null;
        return this.mappedByProperties[i];
    }

    /**
     * Determine if this persister knows about the relationship specified. In this
     * implementation, all it does is look in the domain object's relation meta data
     * for a relation of the same name. If it doesn't find it, then we don't know about it.
     *
     * @param propertyName property name
     * @param entity                entity being flushed
     * @return does this persister know about the relationship specified.
     */
    protected boolean hasKnowledgeOfRelationship(final String propertyName, final HibernateEntity entity) {
        // Entity, domain object and class metadata must all be non-null here, since the chain
        // dereferences each.
        final RelationMetaData propertyMetaData = entity.getDomainObject().getClassMetaData().getRelationMetaData().get(propertyName);
        // return true if we can find the property in the class meta data.
        return propertyMetaData != null;
    }

    /**
     * Returns, in ascending order, the indices of relationship properties known to the entity's
     * relation metadata that changed; currentState and previousState are indexed like
     * getPropertyNames().
     */
    protected List<Integer> findDirtyBackReferences(final Object[] currentState,
                                                    final Object[] previousState,
                                                    final HibernateEntity entity,
                                                    final SessionImplementor session) {
        List<Integer> dirtyBackReferences = new ArrayList<Integer>();
        // Whether lazy properties are still unloaded decides below whether an entity-valued
        // property counts as dirty-checkable.
        final boolean uninitializedProperties = hasUninitializedLazyProperties(entity, session.getEntityMode());
        final Type[] types = getPropertyTypes();
        final StandardProperty[] properties = getEntityMetamodel().getProperties();
        final String[] propertyNames = getPropertyNames();

        // Only bytecode-instrumented entities have an interceptor; it lets the entity comparison
        // below skip associations that were never loaded.
        FieldInterceptor interceptor = null;
        if (FieldInterceptionHelper.isInstrumented(entity)) {
            interceptor = FieldInterceptionHelper.extractFieldInterceptor( entity );
        }

        for (int i = 0; i < properties.length; i++) {
            if (hasKnowledgeOfRelationship(properties[i].getName(), entity)) {
                boolean dirty = false;
                // For collections, pending back references queued on the entity make the property
                // dirty without inspecting the collection; additions are checked before removals.
                if (types[i].isCollectionType()) {
                    //First let's see if there are any delayed changes in here. They must be added
                    //to the list.
                    Set<? extends InventoryEntity> delayedReferences = entity.getDelayedBackReferencesToAdd(properties[i].getName());
                    if (delayedReferences != null && !delayedReferences.isEmpty()) {
                        dirty = true;
                    }
                    if (!dirty) {
                        delayedReferences = entity.getDelayedBackReferencesToRemove(properties[i].getName());
                        if (delayedReferences != null && !delayedReferences.isEmpty()) {
                            dirty = true;
                        }
                    }
                }
                if (!dirty) {
                    if (types[i].isCollectionType()) {
                        PersistentCollection persistentCollection;
                        // For arrays the state holds the raw array, so the wrapping
                        // PersistentCollection is fetched from the persistence context; other
                        // collection states are the wrapper itself.
                        if (((CollectionType) types[i]).isArrayType()) {
                            persistentCollection = session.getPersistenceContext().getCollectionHolder(currentState[i]);
                        } else {
                            persistentCollection = (PersistentCollection) currentState[i];
                        }
                        dirty = persistentCollection.isDirty();
                        // If this is a versioned entity then check for restored back references /
                        // deleted back references
                        if (entity instanceof VersionedHibernateEntity) {
                            // The revision key's deleted and restored maps must have an entry for
                            // every relationship collection name, since isEmpty() is called on
                            // whatever get returns.
                            if (!dirty) {
                                dirty = !((VersionedHibernateEntity) entity).getRevisionKey().getDeletedBackReferencedObjects().get(properties[i].getName()).isEmpty();
                            }
                            if (!dirty) {
                                dirty = !((VersionedHibernateEntity) entity).getRevisionKey().getRestoredBackReferencedObjects().get(properties[i].getName()).isEmpty();
                            }
                        }
                    }
                    else if (types[i].isEntityType() && !properties[i].isDirtyCheckable(uninitializedProperties) ) {
                        // Entity-valued properties reach this branch only when not dirty-checkable
                        // by the metamodel, and are compared here by identifier and deleted state.
                        final String associatedEntityName = ((EntityType)types[i]).getAssociatedEntityName();
                        final EntityPersister entityPersister = session.getFactory().getEntityPersister( associatedEntityName );
                        // Null transitions: null to null is clean, while null to a value or a
                        // value to null is dirty.
                        if (currentState[i] == null) {
                            dirty = previousState[i] != null;
                        } else if (previousState[i] == null){
                            dirty = true;
                        }
                        else if ( interceptor == null || interceptor.isInitialized( properties[i].getName() ) ) {
                            final Object currentStateId=entityPersister.getIdentifier( currentState[i], session );
                            final Object previousStateId=entityPersister.getIdentifier( previousState[i], session );
                            // The associated entity's identifier type compares the two ids;
                            // different ids mean the reference now points at another row.
                            dirty = session.getFactory().getIdentifierType( associatedEntityName ).isDirty( previousStateId, currentStateId, session );
                            if (!dirty) {
                                // Same target row: a versioned target is dirty when its deleted
                                // flag changed since load; the loaded value is a Long read as
                                // deleted when above zero, so loaded 1 with isDeleted() now false
                                // counts as dirty.
                                if (currentState[i] instanceof VersionedHibernateEntity) {
                                    final EntityEntry relatedEntityEntry = (EntityEntry) session.getPersistenceContext().getEntityEntries().get(currentState[i]);
                                    // A target with no entry in the persistence context stays
                                    // clean.
                                    if (relatedEntityEntry != null) {
                                        boolean currentlyDeleted = ((VersionedHibernateEntity)currentState[i]).isDeleted();
                                        boolean previouslyDeleted = false;
                                        Long previouslyDeletedVal = (Long) COSEHibernateUtils.getProperty(relatedEntityEntry.getLoadedState(), "deleted", relatedEntityEntry.getPersister().getPropertyNames());
                                        previouslyDeleted = previouslyDeletedVal > 0;
                                        dirty = (previouslyDeleted != currentlyDeleted);
                                    }
                                } else if (currentState[i] instanceof UnversionedHibernateEntity) {
                                    // An unversioned target with the same id is dirty only when it
                                    // is currently deleted.
                                    dirty = ((UnversionedHibernateEntity)currentState[i]).isDeleted();
                                }
                            }
                        }
                    }
                }
                if (dirty) {
                    dirtyBackReferences.add(i);
                }
            }
        }
        return dirtyBackReferences;
    }

}
