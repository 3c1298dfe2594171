/*
 * Turns domain objects, their related objects and entities into object IDs, as strings or as
 * longs. The string methods unwrap a domain object to its entity and delegate to the long method,
 * which reads the ID of an uninitialized Hibernate proxy from its lazy initializer. Null input
 * gives null for strings and 0 for the long form.
 */
package com.veldetia.cose.hibernate.utils;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.utils.DomainObjectUtils;

import java.io.Serializable;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * Hibernate implementation of {@link DomainObjectUtils}. Object IDs of uninitialized proxies are read from their lazy
 * initializer, so that the referenced objects are not loaded.
 */
public class HibernateDomainObjectUtils implements DomainObjectUtils {

    @Override
    public String getObjectIdFromRelatedObject(final DomainObject obj, final String groupName) {
        // Null in, null out, not "0".
        if (obj == null) {
            return null;
        }
        // the entity-level relation does not wrap (and so initialize) the related entity
        Object related = obj.getEntity().getRelation(groupName);
        // Falls back to the domain-level relation only when the entity-level one is null.
        if (related == null) {
            related = obj.getRelation(groupName);
        }
        // Unwraps a domain object to its entity so both cases share one ID path.
        if (related instanceof DomainObject) {
            related = ((DomainObject) related).getEntity();
        }
        if (related instanceof InventoryEntity) {
            // For example, a related entity with ID 42 gives "42".
            return Long.toString(getIdFromObject((InventoryEntity) related));
        }
        // No relation, or a related value of another type, gives null.
        return null;
    }

    @Override
    public String getIdFromObject(final DomainObject obj) {
        if (obj == null) {
            return null;
        }
        // A domain object whose entity is null gives "0", because the long method returns 0 for a
        // null entity.
        return Long.toString(getIdFromObject(obj.getEntity()));
    }

    @Override
    public long getIdFromObject(final InventoryEntity entity) {
        if (entity == null) {
            // 0 stands for "no entity" here.
            return 0L;
        }
        if (entity instanceof HibernateProxy) {
            final LazyInitializer initializer = ((HibernateProxy) entity).getHibernateLazyInitializer();
            // Only uninitialized proxies take this path; initialized ones fall through to
            // getObjectId.
            if (initializer.isUninitialized()) {
                final Serializable id = initializer.getIdentifier();
                // A numeric identifier, e.g. Long 7, gives 7; a composite RevisionKey gives its
                // object ID part.
                if (id instanceof Number) {
                    return ((Number) id).longValue();
                }
                if (id instanceof RevisionKey) {
                    return ((RevisionKey) id).getObjectId();
                }
            }
        }
        // Also reached by an uninitialized proxy whose identifier is neither a Number nor a
        // RevisionKey.
        return entity.getObjectId();
    }
}
