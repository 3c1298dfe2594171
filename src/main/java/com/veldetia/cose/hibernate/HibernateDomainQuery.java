/*
 * Wraps a Hibernate Query so that its results pass through versioning and security handling before
 * callers see them. The result methods run the query and replace each InventoryEntity result with
 * whatever the versioning session returns after associating it. Some of them also mark deleted
 * versioned entities as included, and the list or single object then goes through the domain
 * manager's security manager. The parameter setters unwrap DomainObject values to their entities,
 * except for the typed and AllowNulls variants, and the setters return this for chaining.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.versions.VersioningSession;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectList;
import com.veldetia.cose.session.DomainManager;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.type.Type;

/**
 * Wraps a Hibernate query and associates query results with the versioning session.
 */
public class HibernateDomainQuery {

    private final Query query;
    private final VersioningSession versioningSession;
    private DomainManager domainManager;

    /**
     * Creates a new {@code HibernateDomainQuery} that acts as a wrapper around
     * the Hibernate API.
     *
     * @param query the native Hibernate query.
     */
    public HibernateDomainQuery(Query query, VersioningSession versioningSession, DomainManager domainManager) {
        // The checks run in order query, versioningSession, domainManager, so when several are
        // null the message names the first one missing.
        if (query == null) {
            throw new IllegalArgumentException("HibernateDomainQuery: missing query");
        }
        this.query = query;
        if (versioningSession == null) {
            throw new IllegalArgumentException("HibernateDomainQuery: missing versioningSession");
        }
        this.versioningSession = versioningSession;
        if (domainManager == null) {
            throw new IllegalArgumentException("HibernateDomainQuery: missing domainManager");
        }
        this.domainManager = domainManager;
    }

    /**
     * A DomainObject is bound as its entity so the query compares persistent entities; any other
     * value, null included, is passed through as it is.
     */
    private Object getEntityValue(Object value) {
        if (value instanceof DomainObject) {
            return ((DomainObject) value).getEntity();
        } else {
            return value;
        }
    }

    /**
     * The list from query.list() is changed in place. Rows that are not entities, such as scalar
     * projections, are kept as they are, and deleted-entity flags are not touched.
     */
    @SuppressWarnings("unchecked")
    public List getResultList() {
        List<Object> entityObjects = query.list();
        for (int i = 0; i < entityObjects.size(); i++) {
            Object entity = entityObjects.get(i);
            if (entity instanceof InventoryEntity) {
                entityObjects.set(i, associateVersioning((InventoryEntity) entity));
            }
        }
        return domainManager.getSecurityManager().processQueryResults(new DomainObjectList(entityObjects), domainManager);
    }

    /**
     * Deleted flags are set on each versioned entity before versioning association, and
     * allOpenBranches is passed on to the versioning session.
     */
    @SuppressWarnings("unchecked")
    public List getResultList(boolean allOpenBranches, boolean queryForDeleted) {
        List<Object> entityObjects = query.list();
        for (int i = 0; i < entityObjects.size(); i++) {
            Object entity = entityObjects.get(i);
            if (entity instanceof InventoryEntity) {
                enableEntityDeletedFlags((InventoryEntity) entity, queryForDeleted);
                entityObjects.set(i, associateVersioning((InventoryEntity) entity, allOpenBranches));
            }
        }
        return domainManager.getSecurityManager().processQueryResults(new DomainObjectList(entityObjects), domainManager);
    }

    public DomainObject getSingleResult() {
        return getSingleResult(false);
    }

    /**
     * A result that is not an entity is cast to DomainObject; null passes the cast and goes to the
     * security manager, while any other type throws ClassCastException.
     */
    public DomainObject getSingleResult(boolean queryForDeleted) {
        Object result = query.uniqueResult();
        if (InventoryEntity.class.isInstance(result)) {
            InventoryEntity entity = (InventoryEntity) result;
            enableEntityDeletedFlags(entity, queryForDeleted);
            InventoryEntity replacedEntity = associateVersioning(entity);
            return domainManager.getSecurityManager().processQueryResults(replacedEntity.getDomainObject(), domainManager);
        } else {
            return domainManager.getSecurityManager().processQueryResults((DomainObject) result, domainManager);
        }
    }

    private InventoryEntity associateVersioning(InventoryEntity entity) {
        versioningSession.associateVersioningSession(entity);
        return versioningSession.addQueryingBranchOrRevision(entity);
    }

    private InventoryEntity associateVersioning(InventoryEntity entity, boolean allOpenBranches) {
        versioningSession.associateVersioningSession(entity);
        return versioningSession.addQueryingBranchOrRevision(entity, allOpenBranches);
    }

    /**
     * Acts only on a VersionedHibernateEntity marked deleted: includeDeleted is always set on its
     * revision key, and queriedVersionOfDeleted is set only when queryForDeleted is true.
     */
    private void enableEntityDeletedFlags(InventoryEntity entity, boolean queryForDeleted) {
        if (entity instanceof VersionedHibernateEntity) {
            if (((VersionedHibernateEntity) entity).isDeleted()) {
                ((VersionedHibernateEntity) entity).getRevisionKey().setIncludeDeleted(true);
                if (queryForDeleted) {
                    ((VersionedHibernateEntity) entity).getRevisionKey().setQueriedVersionOfDeleted(true);
                }
            }
        }
    }

    /**
     * Returns the affected row count directly, with no versioning or security processing.
     */
    public int executeUpdate() {
        return query.executeUpdate();
    }

    public HibernateDomainQuery setMaximumResults(int maxResult) {
        query.setMaxResults(maxResult);
        return this;
    }

    public HibernateDomainQuery setStartPosition(int startPosition) {
        query.setFirstResult(startPosition);
        return this;
    }

    public Query getHibernateQuery() {
        return query;
    }

    public HibernateDomainQuery setQueryParameter(String name, Object value) {
        query.setParameter(name, getEntityValue(value));
        return this;
    }

    /**
     * The value is bound with the given type and is not unwrapped from a DomainObject.
     */
    public HibernateDomainQuery setQueryParameter(String name, Object value, Type type) {
        query.setParameter(name, value, type);
        return this;
    }

    /**
     * Binds with Hibernate.STRING as an explicit type, so a null value can still be bound; the
     * value is not unwrapped.
     */
    public HibernateDomainQuery setQueryParameterAllowNulls(String name, Object value) {
        query.setParameter(name, value, Hibernate.STRING);
        return this;
    }

    public HibernateDomainQuery setQueryParameter(int position, Object value) {
        query.setParameter(position, getEntityValue(value));
        return this;
    }

    @Override
    public String toString() {
        return "HibernateDomainQuery [query=" + query + "]";
    }

}
