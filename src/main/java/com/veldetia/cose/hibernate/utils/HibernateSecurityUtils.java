package com.veldetia.cose.hibernate.utils;

import com.veldetia.cose.hibernate.HibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.security.PermissionAction;
import com.veldetia.cose.security.PermissionBuilder;
import com.veldetia.cose.security.PermissionUtilities;

/**
 * Data-level security helpers used when Hibernate loads entities.
 */
public final class HibernateSecurityUtils {

    private HibernateSecurityUtils() { }

    /**
     * Checks the READ permission of the current subject on the domain object of a freshly loaded entity and marks the
     * entity as not readable if the permission is not granted. Property access on its domain object then throws a
     * {@link com.veldetia.cose.exceptions.PermissionDeniedException}.
     *
     * @param entity the loaded entity, may be null
     */
    public static void blockReadIfNecessary(final HibernateEntity entity) {
        // A null entity has nothing to protect, so the method returns without a permission check.
        if (entity == null) {
            return;
        }
        final DomainObject domainObject = entity.getDomainObject();
        // The permission instance is the domain object's canonical class name, so the grant is
        // looked up per type, alongside the object itself.
        final PermissionBuilder permission = new PermissionBuilder(PermissionBuilder.OBJECT).addAction(PermissionAction.READ)
                .setInstance(domainObject.getClass().getCanonicalName());
        // This only ever clears the flag. A granted permission leaves any earlier value untouched.
        if (!PermissionUtilities.isPermitted(domainObject, permission)) {
            entity.setReadPermitted(false);
        }
    }
}
