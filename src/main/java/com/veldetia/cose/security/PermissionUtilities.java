package com.veldetia.cose.security;

import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.DataSecurityException;
import com.veldetia.cose.exceptions.PermissionDeniedException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.session.AbstractDomainManager;
import com.veldetia.cose.session.DomainManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only permitted way of checking the permissions of the current user, see {@link COSEDelegatingSubject}.
 * <br>
 * The permissions of the current subject are taken from the {@link COSEDataSecurity} realm of the security manager
 * bound to the current thread. A permission without instance criteria permits every object of the classes it
 * matches. A permission with instance criteria only permits the objects that match the criteria (see
 * {@link CriteriaWalker}).
 */
public final class PermissionUtilities {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionUtilities.class);

    private static final String SECURITY_REALM = "COSESecurity";

    /**
     * The class (of the security model) holding the instance criteria referenced by a permission.
     */
    private static final String CRITERIA_CLASS = "com.veldetia.cose.internal.security.CosePermissionCriteria";

    /**
     * The attribute of {@link #CRITERIA_CLASS} holding the permission criteria string.
     */
    private static final String CRITERIA_ATTRIBUTE = "criteria";

    private PermissionUtilities() {
        // static utility
    }

    /**
     * Checks whether the current user has the permission for the given object, including instance criteria.
     *
     * @param object            the object to check
     * @param permissionBuilder the permission requested
     * @return true if permitted
     */
    public static boolean isPermitted(DomainObject object, PermissionBuilder permissionBuilder) {
        // Throws DataSecurityException before any permission is read when the thread's security
        // manager has no COSEDataSecurity realm.
        COSEDataSecurity dataSecurity = getDataSecurity();
        Collection<COSEWildcardPermission> permissions = getPermissions(dataSecurity, permissionBuilder);

        // Any matching permission without instance criteria grants access outright. This pass
        // therefore runs before the object is looked at, and even a null object is permitted here.
        for (COSEWildcardPermission permission : permissions) {
            if (!permission.hasInstanceCriteria()) {
                return true;
            }
        }
        // Only criteria-bound permissions matched. A null object cannot satisfy any criteria, so
        // it is refused.
        if (object == null) {
            return false;
        }
        COSERealm realm = dataSecurity.getRealm();
        // Each permission loads its own criteria object from the security realm. The first match
        // wins, so later criteria are neither loaded nor evaluated.
        for (COSEWildcardPermission permission : permissions) {
            PermissionCriteria criteria = loadCriteria(realm, permission.getInstanceCriteriaObjectId());
            if (new CriteriaWalker(realm, criteria).isCriteriaMatch(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the current user has the permission regardless of any particular object.
     *
     * @param permissionBuilder the permission requested
     * @return {@link PermissionResponse#PERMITTED} if a permission without instance criteria matches,
     *         {@link PermissionResponse#MAYBE_PERMITTED} if only permissions with instance criteria match, otherwise
     *         {@link PermissionResponse#NOT_PERMITTED}
     */
    public static PermissionResponse isPermitted(PermissionBuilder permissionBuilder) {
        // A subject without principals or without authorization info yields an empty collection,
        // which is reported as NOT_PERMITTED.
        Collection<COSEWildcardPermission> permissions = getPermissions(getDataSecurity(), permissionBuilder);
        if (permissions.isEmpty()) {
            return PermissionResponse.NOT_PERMITTED;
        }
        for (COSEWildcardPermission permission : permissions) {
            if (!permission.hasInstanceCriteria()) {
                return PermissionResponse.PERMITTED;
            }
        }
        // Only criteria-bound permissions matched. The answer depends on an object this overload
        // never sees.
        return PermissionResponse.MAYBE_PERMITTED;
    }

    /**
     * Sets the read permitted flag of every object according to the read permission of the current user.
     */
    public static <T extends DomainObject> void setReadPermitted(List<T> objects) {
        for (T object : objects) {
            setReadPermitted(object);
        }
    }

    /**
     * Sets the read permitted flag of the object according to the read permission of the current user.
     */
    public static <T extends DomainObject> void setReadPermitted(T object) {
        // Only entities implementing Permissible carry the flag. Null objects and other entities
        // are left untouched.
        if (object != null && object.getEntity() instanceof Permissible) {
            ((Permissible) object.getEntity()).setReadPermitted(isReadPermitted(object));
        }
    }

    /**
     * Sets the read permitted flags and returns only the objects the current user may read.
     */
    public static <T extends DomainObject> List<T> checkResultsReadPermitted(List<T> objects) {
        List<T> readable = new ArrayList<T>();
        for (T object : objects) {
            setReadPermitted(object);
            if (object.isReadPermitted()) {
                readable.add(object);
            }
        }
        return readable;
    }

    /**
     * Sets the read permitted flags and returns the objects the current user may not read.
     */
    public static <T extends DomainObject> List<T> extractUnreadable(List<T> objects) {
        List<T> unreadable = new ArrayList<T>();
        for (T object : objects) {
            setReadPermitted(object);
            if (!object.isReadPermitted()) {
                unreadable.add(object);
            }
        }
        return unreadable;
    }

    /**
     * Sets the read permitted flag and returns the object if the current user may read it, otherwise null.
     */
    public static <T extends DomainObject> T checkResultReadPermitted(T object) {
        if (object == null) {
            return null;
        }
        setReadPermitted(object);
        return object.isReadPermitted() ? object : null;
    }

    /**
     * @throws PermissionDeniedException if the current user may not read the object
     */
    public static void checkReadPermitted(DomainObject object) {
        checkPermitted(object, PermissionAction.READ);
    }

    /**
     * @throws PermissionDeniedException if the current user may not create any object of the class
     */
    public static void checkCreateMightBePermitted(Class<? extends DomainObject> domainClass) {
        PermissionBuilder permission = newPermission(PermissionAction.CREATE, domainClass);
        // MAYBE_PERMITTED passes here, because a criteria-bound create permission can only be
        // judged against a concrete object (see checkCreatePermitted).
        if (isPermitted(permission) == PermissionResponse.NOT_PERMITTED) {
            throw new PermissionDeniedException("The current user does not have permission to create "
                + domainClass.getSimpleName() + " (" + permission.toString() + ")", permission);
        }
    }

    /**
     * @throws PermissionDeniedException if the current user may not create the object
     */
    public static void checkCreatePermitted(DomainObject object) {
        checkPermitted(object, PermissionAction.CREATE);
    }

    /**
     * @throws PermissionDeniedException if the current user may not update the object
     */
    public static void checkUpdatePermitted(DomainObject object) {
        checkPermitted(object, PermissionAction.UPDATE);
    }

    /**
     * @throws PermissionDeniedException if the current user may not delete the object
     */
    public static void checkDeletePermitted(DomainObject object) {
        checkPermitted(object, PermissionAction.DELETE);
    }

    private static boolean isReadPermitted(DomainObject object) {
        // The runtime class of the object, not a declared type, names the permission instance.
        return isPermitted(object, newPermission(PermissionAction.READ, object.getClass()));
    }

    private static void checkPermitted(DomainObject object, PermissionAction action) {
        PermissionBuilder permission = newPermission(action, object.getClass());
        if (!isPermitted(object, permission)) {
            throw new PermissionDeniedException("The current user does not have permission to "
                + action.toString().toLowerCase(Locale.ENGLISH) + " " + object.getClass().getSimpleName()
                + " (" + permission.toString() + ")", permission);
        }
    }

    private static PermissionBuilder newPermission(PermissionAction action, Class<?> domainClass) {
        // The permission domain is always "object". Only the action and the canonical class name
        // vary.
        return new PermissionBuilder("object").addAction(action).setInstance(domainClass.getCanonicalName());
    }

    private static COSEDataSecurity getDataSecurity() {
        // If several COSEDataSecurity realms are registered, the first one in the security
        // manager's realm order is used.
        SecurityManager securityManager = SecurityUtils.getSecurityManager();
        if (securityManager instanceof RealmSecurityManager) {
            Collection<Realm> realms = ((RealmSecurityManager) securityManager).getRealms();
            if (realms != null) {
                for (Realm realm : realms) {
                    if (realm instanceof COSEDataSecurity) {
                        return (COSEDataSecurity) realm;
                    }
                }
            }
        }
        throw new DataSecurityException("No COSEDataSecurity is available to the current security manager");
    }

    private static Collection<COSEWildcardPermission> getPermissions(COSEDataSecurity dataSecurity,
        PermissionBuilder permissionBuilder) {

        // No principals means there is nobody to authorize. Such a subject gets no permissions
        // rather than an exception.
        PrincipalCollection principals = SecurityUtils.getSubject().getPrincipals();
        if (principals == null || principals.isEmpty()) {
            return Collections.emptySet();
        }
        AuthorizationInfo authorizationInfo = dataSecurity.getAuthorizationInfo(principals);
        if (authorizationInfo == null) {
            return Collections.emptySet();
        }
        // Returns every permission of the subject that matches the built string, whether it has
        // criteria or not.
        return dataSecurity.getPermissionsForPermissionString(authorizationInfo, permissionBuilder.toString());
    }

    /**
     * Loads the instance criteria object from the security realm and parses its criteria for the given realm.
     */
    private static PermissionCriteria loadCriteria(COSERealm realm, String criteriaObjectId) {
        // Criteria objects are stored in the COSESecurity realm, but they are parsed against the
        // realm of the object being checked.
        COSERealm securityRealm = VeldetiaObjectStorageEngine.getRealm(SECURITY_REALM);
        // The class is resolved by name from the security model at run time. A missing or
        // non-domain class is reported as DataSecurityException, not as a ClassCastException
        // later.
        Class<?> criteriaClass = securityRealm.getModel().getAllClasses().get(CRITERIA_CLASS);
        if (criteriaClass == null || !DomainObject.class.isAssignableFrom(criteriaClass)) {
            throw new DataSecurityException("Unable to load permission criteria, class " + CRITERIA_CLASS
                + " is not part of realm " + SECURITY_REALM);
        }

        DomainManager domainManager = securityRealm.getDomainManager(null);

        // The load only reads. A transaction begun here is always rolled back in the finally
        // block. A container-managed one is left to the container, and only the security session
        // is closed.
        if (!domainManager.getTransaction().isContainerManaged()) {
            // open the transaction here unless the container manages it
            domainManager.getTransaction().begin();
        }

        try {
            DomainObject criteriaObject = domainManager.findById(criteriaClass.asSubclass(DomainObject.class),
                criteriaObjectId);
            if (criteriaObject == null) {
                throw new DataSecurityException("Permission criteria " + criteriaObjectId + " not found");
            }
            String criteriaString = (String) criteriaObject.getAttributeValue(CRITERIA_ATTRIBUTE);
            // Exactly one criteria string is passed in, so only the first parsed criteria is used.
            return PermissionCriteria.parsePermissionString(realm, Collections.singletonList(criteriaString)).get(0);

        } finally {
            try {
                if (!domainManager.getTransaction().isContainerManaged()) {
                    domainManager.getTransaction().rollback();

                } else {
                    ((AbstractDomainManager) domainManager).closeSecuritySession();
                }

            } catch (Exception e) {
                // Cleanup failures are only logged, so they never replace the result or the
                // exception of the try block.
                LOGGER.warn("Unable to rollback transaction after loading the permission criteria", e);

            }
        }
    }

}
