/*
 * Dynamic-map tuplizer that keeps nothing but the entity's name, which is used in the message of
 * every exception it raises. Its methods fall into three kinds: fixed answers (MAP mode, no proxy,
 * no instrumentation, null getters and resolvers, Map.class as the mapped class), an empty
 * afterInitialize, and everything else, which throws the exception built by unsupported(). Nothing
 * is stored beyond the name, so one instance can answer any number of calls.
 */
package com.veldetia.cose.hibernate.utils;

import java.io.Serializable;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.EntityNameResolver;
import org.hibernate.HibernateException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.property.Getter;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.EntityTuplizer;

/**
 * A no-op {@link EntityMode#MAP} tuplizer. Registered for entities that are only used as POJOs, so that Hibernate
 * does not build a dynamic-map tuplizer for each of them. Queries made while building the session factory answer
 * "nothing"; any attempt to actually use the dynamic-map representation fails with
 * {@link UnsupportedOperationException}.
 */
public class NullEntityTuplizer implements EntityTuplizer {

    /**
     * The only state, taken from the persistent class when the tuplizer is built.
     */
    private final String entityName;

    public NullEntityTuplizer(final EntityMetamodel entityMetamodel, final PersistentClass persistentClass) {
        // Captured now so each exception can name the entity without keeping the mapping objects.
        this.entityName = persistentClass.getEntityName();
    }

    /**
     * Returns rather than throws, so callers write "throw unsupported()" and each method visibly
     * ends in a throw; a new exception per call carries that caller's stack trace.
     */
    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Entity mode " + EntityMode.MAP + " is not supported for entity " + entityName);
    }

    @Override
    public EntityMode getEntityMode() {
        // Reports MAP, the mode this tuplizer stands in for, matching getMappedClass.
        return EntityMode.MAP;
    }

    @Override
    public Object instantiate(final Serializable id) throws HibernateException {
        // Both instantiate variants throw, since no map instance is ever built.
        throw unsupported();
    }

    @Override
    public Object instantiate(final Serializable id, final SessionImplementor session) {
        throw unsupported();
    }

    @Override
    public Serializable getIdentifier(final Object entity) throws HibernateException {
        // Reading, setting and resetting the identifier all throw in every variant.
        throw unsupported();
    }

    @Override
    public Serializable getIdentifier(final Object entity, final SessionImplementor session) {
        throw unsupported();
    }

    @Override
    public void setIdentifier(final Object entity, final Serializable id) throws HibernateException {
        throw unsupported();
    }

    @Override
    public void setIdentifier(final Object entity, final Serializable id, final SessionImplementor session) {
        throw unsupported();
    }

    @Override
    public void resetIdentifier(final Object entity, final Serializable currentId, final Object currentVersion) {
        throw unsupported();
    }

    @Override
    public void resetIdentifier(final Object entity, final Serializable currentId, final Object currentVersion,
            final SessionImplementor session) {
        throw unsupported();
    }

    @Override
    public Object getVersion(final Object entity) throws HibernateException {
        // No version can be read either.
        throw unsupported();
    }

    @Override
    public void setPropertyValue(final Object entity, final int i, final Object value) throws HibernateException {
        // Property writes by index or by name throw.
        throw unsupported();
    }

    @Override
    public void setPropertyValue(final Object entity, final String propertyName, final Object value) throws HibernateException {
        throw unsupported();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Object[] getPropertyValuesToInsert(final Object entity, final Map mergeMap, final SessionImplementor session)
            throws HibernateException {
        // Insert values, single property reads and property reads by index also throw.
        throw unsupported();
    }

    @Override
    public Object getPropertyValue(final Object entity, final String propertyName) throws HibernateException {
        throw unsupported();
    }

    /**
     * Left empty instead of throwing, so a call after initialization passes silently.
     */
    @Override
    public void afterInitialize(final Object entity, final boolean lazyPropertiesAreUnfetched, final SessionImplementor session) {
        // nothing to do
    }

    @Override
    public boolean hasProxy() {
        // Reports no proxy support; createProxy itself throws.
        return false;
    }

    @Override
    public Object createProxy(final Serializable id, final SessionImplementor session) throws HibernateException {
        throw unsupported();
    }

    @Override
    public boolean isLifecycleImplementor() {
        // Neither lifecycle nor validation callbacks are offered.
        return false;
    }

    @Override
    public boolean isValidatableImplementor() {
        return false;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class getConcreteProxyClass() {
        // Null, in line with hasProxy returning false.
        return null;
    }

    @Override
    public boolean hasUninitializedLazyProperties(final Object entity) {
        // No lazy properties and no bytecode instrumentation are reported.
        return false;
    }

    @Override
    public boolean isInstrumented() {
        return false;
    }

    /**
     * Returns null: no entity name resolvers (called for every tuplizer when the session factory is built).
     */
    @Override
    public EntityNameResolver[] getEntityNameResolvers() {
        return null;
    }

    @Override
    public String determineConcreteSubclassEntityName(final Object entityInstance, final SessionFactoryImplementor factory) {
        // No subclass name can be determined without a map instance.
        throw unsupported();
    }

    @Override
    public Getter getIdentifierGetter() {
        // Null getters: there is no identifier or version property to expose.
        return null;
    }

    @Override
    public Getter getVersionGetter() {
        return null;
    }

    @Override
    public Object[] getPropertyValues(final Object entity) {
        // Bulk property reads and writes throw like the single ones.
        throw unsupported();
    }

    @Override
    public void setPropertyValues(final Object entity, final Object[] values) {
        throw unsupported();
    }

    @Override
    public Object getPropertyValue(final Object entity, final int i) {
        throw unsupported();
    }

    @Override
    public Object instantiate() {
        // The no-argument instantiate throws as well.
        throw unsupported();
    }

    /**
     * Returns false: no object is represented by this tuplizer (used by entity mode guessing).
     */
    @Override
    public boolean isInstance(final Object object) {
        return false;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class getMappedClass() {
        // Map.class, the class of the dynamic-map representation, answered without any instance.
        return Map.class;
    }

    @Override
    public Getter getGetter(final int i) {
        // No property getter by index is available.
        throw unsupported();
    }
}
