package com.veldetia.cose.security;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;

/**
 * 
 * Extends SimpleAuthorizationInfo with a method to retrieve the permission objects that match a given permission
 * string.
 *
 */
public class COSEAuthorizationInfo extends SimpleAuthorizationInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the actual permission objects that correspond to the permissionString, rather than only checking
     * whether it is permitted.
     *
     * @param permissionString
     *            The permission string to check.
     * @return A collection of all permissions that match the permission string param
     */
    public Collection<COSEWildcardPermission> getPermissionsForPermissionString(final String permissionString) {
        if (permissionString == null) {
            // A null string matches nothing and returns an empty set rather than throwing.
            return Collections.emptySet();
        }

        Collection<COSEWildcardPermission> matchedPermissions = new HashSet<>();
        // The probe carries no criteria. Each stored permission is asked whether it implies the
        // probe, so broader grants such as "*" match a narrower request.
        COSEWildcardPermission permissionToMatch = new COSEWildcardPermission(permissionString, null);

        if (objectPermissions != null) {
            for (final Permission objectPermission : objectPermissions) {
                if (objectPermission.implies(permissionToMatch)) {
                    // Every object permission is assumed to be a COSEWildcardPermission. Any other
                    // Permission type that matches throws ClassCastException.
                    matchedPermissions.add((COSEWildcardPermission) objectPermission);
                }
            }
        }

        if (stringPermissions != null) {
            for (final String stringPermission : stringPermissions) {
                // String permissions are converted on each call with null criteria, so any match
                // returned from this loop carries no criteria object.
                Permission objectPermission = new COSEWildcardPermission(stringPermission, null);
                if (objectPermission.implies(permissionToMatch)) {
                    matchedPermissions.add((COSEWildcardPermission) objectPermission);
                }
            }
        }
        return matchedPermissions;
    }

}
