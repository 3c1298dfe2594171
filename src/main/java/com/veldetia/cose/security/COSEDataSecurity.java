/*
 * Acts as the Shiro authorizing realm for one COSE realm, turning users, groups, roles and
 * permissions stored in the COSESecurity realm into authorization info; authentication always
 * throws. doGetAuthorizationInfo grants everything for the security realm and otherwise runs
 * populatePermissions, which loads the user and then feeds the roles and permissions of each user
 * group and of the user to addRoles and addPermissions. Each stored permission becomes a
 * COSEWildcardPermission carrying its criteria object id. The lookup runs in a transaction opened
 * and rolled back here unless the container manages it, and getPermissionsForPermissionString
 * expects the COSEAuthorizationInfo built by this realm.
 */
package com.veldetia.cose.security;

import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.DataSecurityException;
import com.veldetia.cose.exceptions.NonUniqueResultException;
import com.veldetia.cose.exceptions.ObjectNotFoundException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.session.AbstractDomainManager;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.StringComparisonType;
import com.veldetia.cose.utils.vo.StringFieldFilter;

import java.util.Collection;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The implementation of {@link AuthorizingRealm} used to implement all aspects of data security
 *
 */
public class COSEDataSecurity extends AuthorizingRealm {

    private static final Logger LOGGER = LoggerFactory.getLogger(COSEDataSecurity.class);

    private final COSERealm coseRealm;

    public COSEDataSecurity(final COSERealm coseRealm) {
        this.coseRealm = coseRealm;
        this.setName(coseRealm.getName());
        // Gives AuthorizingRealm an in-memory cache for the info built by doGetAuthorizationInfo,
        // so the security store is read again only when no cached entry exists for the principals.
        this.setCacheManager(new MemoryConstrainedCacheManager());
    }

    public COSERealm getRealm() {
        return this.coseRealm;
    }

    public boolean isUsingDataLevelSecurity() {
        return coseRealm.isUsingDataLevelSecurity();
    }

    public boolean isSecurityRealm() {
        return coseRealm.isSecurityRealm();
    }

    /**
     * Made public so callers can obtain the info to pass to getPermissionsForPermissionString; the
     * inherited cache lookup still runs before doGetAuthorizationInfo.
     */
    @Override
    public AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals) {
        // overridden to make the method public
        return super.getAuthorizationInfo(principals);
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // No credentials required in data security, because CRM land
        // provides this and we just extract the permissions etc based on the
        // user name ...
        // At the same time we use specifics, for controlling instance level
        // security

        // This implementation of doGetAuthorizationInfo will put all
        // permissions in the permissions list
        COSEAuthorizationInfo authorizationInfo = new COSEAuthorizationInfo();

        // The security realm gets the wildcard *, which implies every permission, and no user
        // lookup takes place.
        if (this.coseRealm.isSecurityRealm()) {
            // this is the security realm, the user is admin and can therefore do anything
            authorizationInfo.addStringPermission("*");
        } else {
            // The primary principal must be the username as a String; any other type fails with a
            // ClassCastException.
            populatePermissions((String) principals.getPrimaryPrincipal(), authorizationInfo);
        }

        return authorizationInfo;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        throw new UnsupportedOperationException("COSE doesn't support authentication");
    }

    private void populatePermissions(final String username, final SimpleAuthorizationInfo authorizationInfo) {

        // Users and permissions are always read from the realm registered as COSESecurity,
        // whichever realm this instance serves.
        DomainManager domainManager = VeldetiaObjectStorageEngine.getRealm("COSESecurity").getDomainManager(null);

        // Only a transaction begun here is rolled back in the finally block; a container-managed
        // one is left to the container.
        if (!domainManager.getTransaction().isContainerManaged()) {
            // open the transaction here unless the container manages it
            domainManager.getTransaction().begin();
        }

        try {
            // A missing or duplicated username makes the query throw, which ends as a
            // DataSecurityException.
            DomainObject user = getUser(domainManager, username);

            // Group roles and permissions are added first and the user's own afterwards, all into
            // the same info object.
            Set<DomainObject> userGroups = (Set<DomainObject>) user.getRelation("coseUserGroups");
            for (DomainObject userGroup : userGroups) {
                addRoles(authorizationInfo, (Set<DomainObject>) userGroup.getRelation("coseRoles"),
                    domainManager);
                addPermissions(authorizationInfo,
                    (Set<DomainObject>) userGroup.getRelation("cosePermissions"), domainManager);
            }

            addRoles(authorizationInfo, (Set<DomainObject>) user.getRelation("coseRoles"), domainManager);
            addPermissions(authorizationInfo, (Set<DomainObject>) user.getRelation("cosePermissions"),
                domainManager);

        } catch (Exception e) {
            throw new DataSecurityException("Unable to load data security for user " + username, e);

        } finally {
            try {
                // Rolling back discards the transaction begun above, as this method only reads;
                // under container management the security session is closed instead, which needs
                // an AbstractDomainManager.
                if (!domainManager.getTransaction().isContainerManaged()) {
                    domainManager.getTransaction().rollback();

                } else {
                    ((AbstractDomainManager) domainManager).closeSecuritySession();
                }

            } catch (Exception e) {
                // Cleanup failures are only logged so they cannot replace the result or the
                // exception already thrown.
                LOGGER.warn("Unable to rollback transaction after populating the permissions", e);

            }
        }
    }

    private DomainObject getUser(final DomainManager domainManager, final String username) throws ObjectNotFoundException,
        NonUniqueResultException, ClassNotFoundException {

        QueryRequest queryRequest = new QueryRequest();
        StringFieldFilter stringFieldFilter = new StringFieldFilter("username", username,
            StringComparisonType.EQUALS, false);
        queryRequest.getFilterList().add(stringFieldFilter);

        // The user class is resolved by name at run time; if it is absent or not a DomainObject
        // the lookup fails and the caller wraps the exception.
        return domainManager.querySingle(
            Class.forName("com.veldetia.cose.internal.security.CoseRiaUser").asSubclass(DomainObject.class),
            queryRequest);
    }

    private void addRoles(final SimpleAuthorizationInfo authorizationInfo, final Set<DomainObject> roles,
        final DomainManager domainManager) {

        for (DomainObject role : roles) {
            authorizationInfo.addRole(role.getName());
            // Each role contributes its name and its directly related permissions; roles are not
            // followed any further.
            addPermissions(authorizationInfo, (Set<DomainObject>) role.getRelation("cosePermissions"),
                domainManager);
        }
    }

    private void addPermissions(final SimpleAuthorizationInfo authorizationInfo, final Set<DomainObject> permissions,
        final DomainManager domainManager) {

        for (DomainObject permission : permissions) {
            String wildcardString = (String) permission.getAttributeValue("permissionString");
            // Both the permission string and the id of the related cosePermissionCriteria object
            // go into the permission, keeping the instance-level criteria attached to it.
            String criteriaObjectId = domainManager.getDomainObjectUtils().getObjectIdFromRelatedObject(permission,
                "cosePermissionCriteria");
            Permission wildcardPermission = new COSEWildcardPermission(wildcardString, criteriaObjectId);
            authorizationInfo.addObjectPermission(wildcardPermission);
        }
    }

    /**
     * Returns all permissions that match the permission string param.
     */
    public Collection<COSEWildcardPermission> getPermissionsForPermissionString(
        final AuthorizationInfo authorizationInfo, final String permissionString) {

        // A null info is rejected here; an info not built by this realm fails the cast below with
        // a ClassCastException.
        if (authorizationInfo == null) {
            throw new COSERuntimeException("authorizationInfo was unexpectedly null");
        }
        return ((COSEAuthorizationInfo) authorizationInfo).getPermissionsForPermissionString(permissionString);
    }
}
