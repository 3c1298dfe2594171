/*
 * Supplies the session behaviour that domain manager implementations share: parameter lookup that
 * falls back to the realm, a security subject bound to the current thread, persistence and query
 * branch selection, and profiling across the session's lifetime. The constructor starts a
 * profiling request named after the realm, and close ends it, so each instance should be closed
 * after use. The permission and role checks return a permitting answer whenever the realm does not
 * use data level security. The querying branch and the querying revision exclude each other,
 * because setting either one clears the other.
 */
package com.veldetia.cose.session;

import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.configuration.COSEConfiguration;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.BranchException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.profiling.ProfilingSession;
import com.veldetia.cose.profiling.ProfilingSessionManager;
import com.veldetia.cose.security.COSESecurityManager;
import com.veldetia.cose.security.PermissionBuilder;
import com.veldetia.cose.security.PermissionResponse;
import com.veldetia.cose.security.PermissionUtilities;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * Base implementation of {@link DomainManager} with shared session parameter, security, branch and profiling handling.
 * Instances keep per-session state and are not thread-safe, so they should not be shared between concurrent threads.
 */
public abstract class AbstractDomainManager implements DomainManager {

    /**
     * The same name is passed to startRequest in the constructor and to endRequest in close, so
     * the two calls refer to one request.
     */
    private final String profilingSessionName;
    private ProfilingSession profilingSession;
    private COSERealm owningRealm;
    /**
     * These are per-session overrides, and a key stored with a null value still hides the realm
     * property of the same name.
     */
    private final Map<String, Object> sessionParameters = new HashMap<String, Object>();
    private Branch persistenceBranch;
    private Branch queryingBranch;
    private Revision queryingRevision;
    private COSESecurityManager securityManager;


    protected AbstractDomainManager(COSERealm realm) {
        owningRealm = realm;
        // The realm must be non-null, because its profiling configuration and name are read here.
        profilingSession = ProfilingSessionManager.getCurrentSession(owningRealm.getProfilingConfiguration());
        profilingSessionName = "DomainManager-" + realm.getName();
        profilingSession.startRequest(profilingSessionName);
        securityManager = new COSESecurityManager();
    }

    @Override
    public void setSessionParameter(String name, Object value) {
        sessionParameters.put(name, value);
    }

    @Override
    public Object getSessionParameter(String name) {
        // The code uses containsKey instead of testing get for null, so an explicitly stored null
        // is returned as null and does not fall back to the realm.
        if(sessionParameters.containsKey(name)) {
            return sessionParameters.get(name);
        } else {
            return owningRealm.getProperty(name);
        }
    }

    protected boolean getBooleanSessionParameter(String name, boolean defaultValue) {
        Object value = getSessionParameter(name);
        if (value != null) {

            // A value that is not a string is turned into text with toString before parsing. A
            // parameter found in neither the session nor the realm yields defaultValue.
            return COSEConfiguration.isTrue(value.toString(), defaultValue);
        } else {
            return defaultValue;
        }
    }

    @Override
    public void setUser(String userName) {
        // security is only relevant if data level security is enabled
        if (owningRealm.isUsingDataLevelSecurity() && !getOwningRealm().isSecurityRealm()) {

            Subject currentSubject = ThreadContext.getSubject();
            if (currentSubject != null) {
                //if the current user equals with the requested one then leave it as it is
                if (currentSubject.getPrincipal() != null && currentSubject.getPrincipal().equals(userName)) {
                    // When the requested user is already bound, the method returns early so that
                    // subject is not logged out and rebuilt.
                    return;
                }

                //if the current user is different than the requested one, logout and unbind it
                currentSubject.logout();
                ThreadContext.unbindSubject();
            }

            //create and bind to thread context the new subject
            if (userName != null) {
                // The subject is built as already authenticated, with the user name as principal
                // under the realm's name. No credentials are checked at this point.
                final Subject newSubject = new Subject.Builder().principals(new SimplePrincipalCollection(userName, owningRealm.getName())).authenticated(true).buildSubject();
                ThreadContext.bind(newSubject);
            }
        }
    }

    @Override
    public boolean isPermitted(DomainObject domainObject, PermissionBuilder permissionBuilder) {
        if (!owningRealm.isUsingDataLevelSecurity()) {
            return true;
        } else {
            return PermissionUtilities.isPermitted(domainObject, permissionBuilder);
        }
    }

    @Override
    public PermissionResponse isPermitted(PermissionBuilder permissionBuilder) {
        if (!owningRealm.isUsingDataLevelSecurity()) {
            return PermissionResponse.PERMITTED;
        } else {
            return PermissionUtilities.isPermitted(permissionBuilder);
        }
    }

    @Override
    public boolean hasRole(String role) {
        if (!owningRealm.isUsingDataLevelSecurity()) {
            return true;
        }

        return SecurityUtils.getSubject().hasRole(role);
    }

    @Override
    public boolean isUsingDataLevelSecurity() {
        return owningRealm.isUsingDataLevelSecurity();
    }

    @Override
    public Branch getPersistenceBranch() {
        return persistenceBranch;
    }

    @Override
    public void setPersistenceBranch(Branch persistenceBranch) throws BranchException {
        // A null branch is accepted and clears the persistence branch. Only a non-null closed
        // branch is rejected, and the previous value is then kept.
        if (persistenceBranch != null && !persistenceBranch.isOpen()) {
            throw new BranchException(MessageFormat.format("Cannot use a closed branch to persist changes.  Branch id = {0}, name = {1}.",
                    persistenceBranch.getObjectId(), persistenceBranch.getName()));
        }

        this.persistenceBranch = persistenceBranch;
    }

    @Override
    public Branch getQueryingBranch() {
        return queryingBranch;
    }

    @Override
    public void setQueryingBranch(Branch branch) {
        this.queryingBranch = branch;
        // The querying revision is cleared so that only one query target is set at a time.
        queryingRevision = null;
    }

    @Override
    public Revision getQueryingRevision() {
        return queryingRevision;
    }

    @Override
    public void setQueryingRevision(Revision revision) {
        this.queryingRevision = revision;
        // This mirrors setQueryingBranch: choosing a revision drops any querying branch.
        this.queryingBranch = null;
    }

    @Override
    public ValidationResult validate(DomainObject domainObject) {
        // default implementation does nothing (needs to return a new result if overridden and implemented)
        return null;
    }

    @Override
    public ValidationResult validate(List<DomainObject> domainObjects) {
        // default implementation does nothing (needs to return a new result if overridden and implemented)
        return null;
    }

    @Override
    public void close() {
        // The request is ended on whichever profiling session is set at this point. The thread's
        // subject is not touched; closeSecuritySession handles it separately.
        profilingSession.endRequest(profilingSessionName);
    }

    /**
     * Logs out and unbinds the current subject and pops the security manager when data level security is in use.
     */
    public void closeSecuritySession() {
        // As in setUser, the subject is unbound only for realms that are not security realms. The
        // security manager is popped for any realm that uses data level security.
        if (owningRealm.isUsingDataLevelSecurity()) {
            if (!owningRealm.isSecurityRealm()) {
                // unbindSubject returns the removed subject, which is then logged out if one was
                // bound.
                Subject subject = ThreadContext.unbindSubject();
                if (subject != null) {
                    subject.logout();
                }
            }

            // pop the security realm' security manager
            VeldetiaObjectStorageEngine.getSystemConfiguration().popSecurityManager();
        }
    }

    @Deprecated
    public Collection<VersionedDomainObject> orderPersists(Collection<VersionedDomainObject> entities) {
        // no ordering is performed
        return entities;
    }

    protected void setProfilingSession(ProfilingSession profilingSession) {
        this.profilingSession = profilingSession;
    }

    protected ProfilingSession getProfilingSession() {
        return profilingSession;
    }

    /**
     * Replacing the realm changes where parameter fallbacks and security flags are read. The
     * profiling request name keeps the name of the original realm.
     */
    protected void setOwningRealm(COSERealm owningRealm) {
        this.owningRealm = owningRealm;
    }

    protected COSERealm getOwningRealm() {
        return owningRealm;
    }

    @Override
    public COSESecurityManager getSecurityManager(){
        return securityManager;
    }

}
