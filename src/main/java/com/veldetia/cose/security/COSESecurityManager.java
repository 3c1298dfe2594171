/*
 * Keeps two pieces of data-level security state: a query mode that decides how query results
 * containing unreadable objects are handled, and a list of Permissible entities whose read flag
 * this manager itself switched on. forceReadable records only the entities it flips from
 * unreadable to readable. unforceReadable and clearForcedReadable switch just those back off, so
 * forcing should be paired with clearing. processQueryResults applies the mode to a list or a
 * single result, but only when the DomainManager reports that data-level security is in use;
 * otherwise results pass through untouched.
 */
package com.veldetia.cose.security;

import com.veldetia.cose.exceptions.PermissionDeniedException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.session.DomainManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class COSESecurityManager {

    /**
     * FULL_SECURITY is the starting mode; processQueryResults handles it, and any mode other than
     * the two named cases, in its default branch.
     */
    private SecurityQueryMode queryMode = SecurityQueryMode.FULL_SECURITY;
    private List<Permissible> forcedReadable = new ArrayList<Permissible>();

    /**
     * Non-Permissible entities and entities that are already readable are neither changed nor
     * recorded, so a later clear never revokes a read flag that was granted elsewhere.
     */
    public void forceReadable(DomainObject object) {
        if (object.getEntity() instanceof Permissible) {
            Permissible entity = (Permissible) object.getEntity();
            if (!entity.isReadPermitted()) {
                entity.setReadPermitted(true);
                forcedReadable.add(entity);
            }
        }
    }

    public void forceReadable(Collection<? extends DomainObject> objects) {
        for (DomainObject object : objects) {
            forceReadable(object);
        }
    }

    public void unforceReadable(DomainObject object) {
        // The cast below holds because only Permissible entities are ever added to forcedReadable;
        // an object this manager never forced is ignored.
        if (forcedReadable.contains(object.getEntity())) {
            Permissible forced = (Permissible) object.getEntity();
            forced.setReadPermitted(false);
            forcedReadable.remove(forced);
        }
    }

    public void unforceReadable(Collection<? extends DomainObject> objects) {
        for (DomainObject object : objects) {
            unforceReadable(object);
        }
    }

    public void clearForcedReadable() {
        for (Permissible object : forcedReadable) {
            object.setReadPermitted(false);
        }
        forcedReadable.clear();
    }

    public SecurityQueryMode getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(SecurityQueryMode queryMode) {
        this.queryMode = queryMode;
    }

    public <T extends DomainObject> List<T> processQueryResults(List<T> results, DomainManager domainManager) {
        if (domainManager.isUsingDataLevelSecurity()) {
            switch (queryMode) {
                case RETURN_UNREADABLE:
                    PermissionUtilities.setReadPermitted(results);
                    return results;
                case FILTER_UNREADABLE:
                    return PermissionUtilities.checkResultsReadPermitted(results);
                default:
                    // Default branch: nothing is filtered, and a single unreadable result fails
                    // the whole query.
                    List<T> unreadable = PermissionUtilities.extractUnreadable(results);
                    if (unreadable.isEmpty()) {
                        return results;
                    }
                    List<PermissionBuilder> builders = new ArrayList<PermissionBuilder>();
                    // seenClass keeps one READ permission per canonical class name; for example,
                    // unreadable objects of classes A, A and B give two builders, for A and B,
                    // which are attached to the exception.
                    List<String> seenClass = new ArrayList<String>();
                    for (T obj : unreadable) {
                        if (!seenClass.contains(obj.getClass().getCanonicalName())) {
                            PermissionBuilder builder = new PermissionBuilder("object");
                            builder.addAction(PermissionAction.READ);
                            builder.setInstance(obj.getClass().getCanonicalName());
                            builders.add(builder);
                            seenClass.add(obj.getClass().getCanonicalName());
                        }
                    }
                    throw new PermissionDeniedException(
                            "The current user does not have permission to read all objects returned by the query",
                            builders);
            }
        }
        return results;
    }

    public <T extends DomainObject> T processQueryResults(T result, DomainManager domainManager) {
        if (domainManager.isUsingDataLevelSecurity()) {
            switch (queryMode) {
                case RETURN_UNREADABLE:
                    PermissionUtilities.setReadPermitted(result);
                    return result;
                case FILTER_UNREADABLE:
                    return PermissionUtilities.checkResultReadPermitted(result);
                default:
                    // A null result is returned as it is, without a read check.
                    if (result != null) {
                        PermissionUtilities.checkReadPermitted(result);
                    }
                    return result;
            }
        }
        return result;
    }

}
