/*
 * Shiro subject on which every permission query and check throws UnsupportedOperationException, so
 * callers must check permissions through PermissionUtilities or DomainManager instead. Roles,
 * login and session handling are inherited unchanged. The constructors chain down to
 * DelegatingSubject, filling in defaults at each step.
 */
package com.veldetia.cose.security;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.support.DelegatingSubject;

/**
 * Overrides the {@link DelegatingSubject} to make sure requests go down the path of explicitly checked permissions. <br>
 * All permission querying methods throw an {@link UnsupportedOperationException} because calling directly into the
 * subject does not check instance level security.
 *
 */
public class COSEDelegatingSubject extends DelegatingSubject {

    public COSEDelegatingSubject(final org.apache.shiro.mgt.SecurityManager securityManager) {
        // Creates a subject with no principals, not authenticated, and with no host or session.
        this(null, false, null, null, securityManager);
    }

    public COSEDelegatingSubject(final PrincipalCollection principals, final boolean authenticated, final String host,
        final Session session, final org.apache.shiro.mgt.SecurityManager securityManager) {
        // Session creation is enabled when the caller does not say otherwise.
        this(principals, authenticated, host, session, true, securityManager);
    }

    public COSEDelegatingSubject(final PrincipalCollection principals, final boolean authenticated, final String host,
        final Session session, final boolean sessionCreationEnabled, final org.apache.shiro.mgt.SecurityManager securityManager) {
        super(principals, authenticated, host, session, sessionCreationEnabled, securityManager);
    }

    @Override
    public boolean isPermitted(final String permission) {
        // The helper always throws, so the return that follows is never reached and only satisfies
        // the return type.
        throwUnsupportedException();
        return false;
    }

    @Override
    public boolean isPermitted(final Permission permission) {
        throwUnsupportedException();
        return false;
    }

    @Override
    public boolean[] isPermitted(final String... permissions) {
        throwUnsupportedException();
        // The empty array is likewise never returned.
        return new boolean[0];
    }

    @Override
    public boolean[] isPermitted(final List<Permission> permissions) {
        throwUnsupportedException();
        return new boolean[0];
    }

    @Override
    public boolean isPermittedAll(final String... permissions) {
        throwUnsupportedException();
        return false;
    }

    /**
     * The List and Collection variants are covered too, so no overload of permission checking
     * reaches the superclass.
     */
    @Override
    public boolean isPermittedAll(final Collection<Permission> permissions) {
        throwUnsupportedException();
        return false;
    }

    @Override
    public void checkPermission(final String permission) throws AuthorizationException {
        // Check methods throw UnsupportedOperationException, not AuthorizationException, so
        // callers catching only AuthorizationException will not catch it.
        throwUnsupportedException();
    }

    @Override
    public void checkPermission(final Permission permission) throws AuthorizationException {
        throwUnsupportedException();
    }

    @Override
    public void checkPermissions(final String... permissions) throws AuthorizationException {
        throwUnsupportedException();
    }

    @Override
    public void checkPermissions(final Collection<Permission> permissions) throws AuthorizationException {
        throwUnsupportedException();
    }

    /**
     * Holds the single message for all overrides, naming the classes to use instead.
     */
    private void throwUnsupportedException() {
        throw new UnsupportedOperationException(
            "Calling directly into the subject to query permissions is not permitted as this circumvents instance "
                + "level security. " + "Instead use available methods on "
                + "com.veldetia.cose.security.PermissionUtilities"
                + " or " + "com.veldetia.cose.session.DomainManager");
    }

}
