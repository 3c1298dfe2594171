/*
 * Wraps another DomainManager and forwards every call to it, adding profiling around findById
 * only. The constructor asks ProfilingSessionManager for the current profiling session once and
 * keeps it in a field. Each findById call opens a named request on that session before delegating
 * and closes it in a finally block, so the request is closed whether the wrapped call returns or
 * throws. Every other method hands its arguments straight to the wrapped manager and returns its
 * result, or lets its exception propagate, unchanged.
 */
package com.veldetia.cose.profiling;

import com.veldetia.cose.exceptions.InvalidUORException;
import com.veldetia.cose.exceptions.LockException;
import com.veldetia.cose.exceptions.NonUniqueResultException;
import com.veldetia.cose.exceptions.ObjectNotFoundException;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.model.DiscrepancyCounterCalculator;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.VersionHashCalculator;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.security.COSESecurityManager;
import com.veldetia.cose.security.PermissionBuilder;
import com.veldetia.cose.security.PermissionResponse;
import com.veldetia.cose.session.COSEFlushMode;
import com.veldetia.cose.session.DetachParameters;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.DomainTransaction;
import com.veldetia.cose.session.MergeParameters;
import com.veldetia.cose.session.MergeResult;
import com.veldetia.cose.session.RestoreParameters;
import com.veldetia.cose.session.RevertResult;
import com.veldetia.cose.session.SessionConfiguration;
import com.veldetia.cose.session.ValidationResult;
import com.veldetia.cose.utils.DomainObjectUtils;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.QueryResult;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.Revision;

import java.util.Collection;
import java.util.List;

/**
 * A {@link DomainManager} that can wrap another Domain Manager (which actually does the work) to
 * make optional profiling possible.
 *
 */
public class ProfilingDomainManager implements DomainManager {
    /**
     * Does all the real work. It is not checked for null, so a null here fails with a
     * NullPointerException at the first delegated call rather than at construction.
     */
    private final DomainManager wrappedDomainManager;
    /**
     * May be null, which findById checks before each use. Nothing in this class reassigns it after
     * the constructor, so every findById on this wrapper reports to the same session.
     */
    private ProfilingSession profilingSession;

    /**
     * Construct a profiling domain manager.
     *
     * @param domainManager The domain-manager being wrapped (which actually does the work)
     */
    public ProfilingDomainManager(DomainManager domainManager) {
        this.wrappedDomainManager = domainManager;
        // Read only here. EnabledProfilingSession.endRequest drops itself from
        // ProfilingSessionManager once its nesting returns to the top node, but this reference is
        // kept, so later findById calls still report to that dropped session.
        this.profilingSession = ProfilingSessionManager.getCurrentSession(null);
    }

    // Delegate with optional profiling notifications

	@Override
	public <T extends DomainObject> T findById(Class<T> clazz, String id){
	    // Stays null when there is no session or the session reports profiling disabled. In that
	    // case the finally block passes null to endRequest, and
	    // DisabledProfilingSession.endRequest ignores its argument.
	    String profilingRequestName = null;
	    if (profilingSession != null && profilingSession.isProfilingEnabled()) {
            // For clazz Foo the name is "HibernateDomainManager.findById(Foo)"; for a null clazz
            // it is "HibernateDomainManager.findById()". ProfilingNode keys its children by name,
            // so repeated calls for the same class under the same parent reuse one node, adding to
            // its call count and total duration.
            profilingRequestName = "HibernateDomainManager.findById(" + (clazz != null ? clazz.getSimpleName() : "") +  ")";
            // On an enabled session this adds or reuses a child of the current node, starts its
            // timer and makes it the current node. endRequest later has to receive exactly this
            // name so it can find the same node on the way back up.
            profilingSession.startRequest(profilingRequestName);
	    }
	    // The try begins only after startRequest has succeeded, so endRequest runs only for a
	    // request that was actually opened, or with a null name when none was.
	    try {
	        // The result is computed before the finally block runs, so the measured time covers
	        // the whole wrapped call, including any exception it throws.
	        return wrappedDomainManager.findById(clazz, id);
	    } finally {
	        // Without this finally block, an exception from the wrapped manager would leave the
	        // node open, and every later request would be nested under it. On an enabled session,
	        // ProfilingNode.end ends nodes upward until it reaches the one with this name and
	        // returns that node's parent. When the parent is the top node, the session removes
	        // itself from ProfilingSessionManager.
	        if (profilingSession != null) {
	            profilingSession.endRequest(profilingRequestName);
	        }
	    }
	}

	// All other methods are pure delegation with no profiling

    @Override
    public <T extends DomainObject> List<T> findByIds(Class<T> clazz, List<String> ids){
        return wrappedDomainManager.findByIds(clazz, ids);
    }

    @Override
    public <T extends DomainObject> List<T> findByName(Class<T> clazz, String name) {
        return wrappedDomainManager.findByName(clazz, name);
    }

    @Override
    public DomainObject findByUOR(String uor)
    	throws ClassNotFoundException, InvalidUORException, ObjectNotFoundException {
        // Not timed; the checked exceptions declared here come straight from the wrapped manager
        // and are not caught or wrapped.
        return wrappedDomainManager.findByUOR(uor);
    }

    @Override
    public DomainObject findByUORs(List<String> uors)
    	throws ClassNotFoundException, InvalidUORException, ObjectNotFoundException, NonUniqueResultException {
        return wrappedDomainManager.findByUORs(uors);
    }

    @Override
    public <T extends DomainObject> T findByUniqueName(Class<T> clazz, String name)
    	throws ObjectNotFoundException, NonUniqueResultException{
        return wrappedDomainManager.findByUniqueName(clazz, name);
    }

    @Override
    public <T extends DomainObject> List<T> findByNames(Class<T> clazz, List<String> names) {
        return wrappedDomainManager.findByNames(clazz, names);
    }

    @Override
    public DomainObject findByReference(DomainObjectReference domainObjectReference) {
        return wrappedDomainManager.findByReference(domainObjectReference);
    }

    @Override
    public DomainObject findByReference(DomainObjectReference domainObjectReference, boolean includeDeleted) {
        return wrappedDomainManager.findByReference(domainObjectReference, includeDeleted);
    }

    /**
     * Paging arguments are passed through untouched, so any range rules on startIdx and maxResults
     * are those of the wrapped manager.
     */
    @Override
	public <T extends DomainObject> QueryResult<T> query(Class<T> clazz, int startIdx, int maxResults, QueryRequest queryRequest) {
		return wrappedDomainManager.query(clazz, startIdx, maxResults, queryRequest);
	}

    @Override
	public <T extends DomainObject> T querySingle(Class<T> clazz, QueryRequest queryRequest)
		throws ObjectNotFoundException, NonUniqueResultException {
		return wrappedDomainManager.querySingle(clazz, queryRequest);
	}

    @Override
	public QueryResult<?> queryRelatedObjects(DomainObject drivingObject, String joinFieldName, int startIdx, int maxResults,
			QueryRequest queryRequest) {
		return wrappedDomainManager.queryRelatedObjects(drivingObject, joinFieldName, startIdx, maxResults, queryRequest);
	}

    @Override
    public <T extends DomainObject> T findByUniqueKey(T accessObject)
    	throws ObjectNotFoundException, NonUniqueResultException, UniqueKeyException {
        return wrappedDomainManager.findByUniqueKey(accessObject);
    }

    @Override
    public boolean exists(DomainObject accessObject) throws UniqueKeyException {
        return wrappedDomainManager.exists(accessObject);
    }

    @Override
    public int getRelationCount(DomainObject domainObject, String attributeName) {
        return wrappedDomainManager.getRelationCount(domainObject, attributeName);
    }

    /**
     * The instance comes from the wrapped manager; this wrapper neither records nor profiles
     * objects it creates.
     */
    @Override
    public <T extends DomainObject> T newInstance(Class<T> clazz) {
        return wrappedDomainManager.newInstance(clazz);
    }

    @Override
    public void persist(DomainObject domainObject) {
        wrappedDomainManager.persist(domainObject);
    }

    @Override
    public void remove(DomainObject domainObject) {
        wrappedDomainManager.remove(domainObject);
    }

    @Override
    public DetachParameters newDetachParameters() {
        return wrappedDomainManager.newDetachParameters();
    }

    @Override
    public <T extends DomainObject> T detach(T persistentEntity, DetachParameters parameters) {
    	return wrappedDomainManager.detach(persistentEntity, parameters);
    }

	@Override
	public <T extends DomainObject> List<T> detachAll(Collection<T> domainObjects, DetachParameters parameters) {
		return wrappedDomainManager.detachAll(domainObjects, parameters);
	}

    @Override
    public <T extends DomainObject> T attach(T detachedObject, boolean copyAttributes) {
    	return wrappedDomainManager.attach(detachedObject, copyAttributes);
    }

    @Override
    public <T extends DomainObject> List<T> attachAll(Collection<T> detachedObjects, boolean mergeChanges) {
    	return wrappedDomainManager.attachAll(detachedObjects, mergeChanges);
    }

    /**
     * The wrapped manager's transaction object is returned directly, so work done through it does
     * not pass through this wrapper.
     */
    @Override
    public DomainTransaction getTransaction() throws UnsupportedOperationException {
        return wrappedDomainManager.getTransaction();
    }

    @Override
    public void setSessionParameter(String key, Object value) {
        wrappedDomainManager.setSessionParameter(key, value);
    }

    @Override
    public Object getSessionParameter(String key) {
        return wrappedDomainManager.getSessionParameter(key);
    }

    @Override
    public void setUser(String user) {
        wrappedDomainManager.setUser(user);
    }

    @Override
    public PermissionResponse isPermitted(PermissionBuilder builder) {
        return wrappedDomainManager.isPermitted(builder);
    }

    @Override
    public boolean isPermitted(DomainObject domainObject, PermissionBuilder builder) {
        return wrappedDomainManager.isPermitted(domainObject, builder);
    }

    @Override
    public boolean hasRole(String role) {
        return wrappedDomainManager.hasRole(role);
    }

    @Override
    public boolean isUsingDataLevelSecurity() {
        return wrappedDomainManager.isUsingDataLevelSecurity();
    }

	@Override
	public MergeParameters newMergeParameters() {
		return wrappedDomainManager.newMergeParameters();
	}

	@Override
	public MergeResult merge(Branch fromBranch, Branch toBranch, MergeParameters memberMergeParameters) {
		return wrappedDomainManager.merge(fromBranch, toBranch, memberMergeParameters);
	}

	@Override
	public MergeResult merge(Revision fromRevision, Branch toBranch, MergeParameters memberMergeParameters) {
		return wrappedDomainManager.merge(fromRevision, toBranch, memberMergeParameters);
	}

	@Override
	public RevertResult createRevertBranch(Branch baseBranch,
			Branch branchToRevert, String newBranchName) {
		return wrappedDomainManager.createRevertBranch(baseBranch, branchToRevert, newBranchName);
	}

	@Override
	public int recalculateDiscrepancyStatus(VersionedDomainObject endVersionedObject) {
		return wrappedDomainManager.recalculateDiscrepancyStatus(endVersionedObject);
	}

	@Override
	public Revision getOpenRevision() {
		return wrappedDomainManager.getOpenRevision();
	}

	@Override
	public Branch getPersistenceBranch() {
		return wrappedDomainManager.getPersistenceBranch();
	}

	/**
	 * No copy is kept here, so getPersistenceBranch always reflects the wrapped manager's current
	 * state.
	 */
	@Override
	public void setPersistenceBranch(Branch toBranch) {
		wrappedDomainManager.setPersistenceBranch(toBranch);
	}

	@Override
	public Branch newBranch() {
		return wrappedDomainManager.newBranch();
	}

	@Override
	public Branch getQueryingBranch() {
		return wrappedDomainManager.getQueryingBranch();
	}

	/**
	 * As with the persistence branch, the querying branch and querying revision live only in the
	 * wrapped manager.
	 */
	@Override
	public void setQueryingBranch(Branch fromBranch) {
		wrappedDomainManager.setQueryingBranch(fromBranch);
	}

	@Override
	public Revision getQueryingRevision() {
		return wrappedDomainManager.getQueryingRevision();
	}

	@Override
	public void setQueryingRevision(Revision fromRevision) {
		wrappedDomainManager.setQueryingRevision(fromRevision);
	}

	@Override
	public BranchManager getBranchManager() {
		return wrappedDomainManager.getBranchManager();
	}

	@Override
	public ValidationResult validate(DomainObject domainObject) {
		return wrappedDomainManager.validate(domainObject);
	}

	@Override
	public ValidationResult validate(List<DomainObject> domainObjects) {
		return wrappedDomainManager.validate(domainObjects);
	}

	/**
	 * Returns the wrapped manager's delegate, not the wrapped manager itself. Calls made on the
	 * returned object do not go through this wrapper and are never profiled.
	 */
	@Override
	public Object getDelegate() {
		return wrappedDomainManager.getDelegate();
	}

	@Override
	public void flush() {
		wrappedDomainManager.flush();
	}

	@Override
	public void clear() {
		wrappedDomainManager.clear();
	}

	@Override
	public boolean isOpen() {
		return wrappedDomainManager.isOpen();
	}

	/**
	 * Closes only the wrapped manager. It neither ends nor closes the profiling session, so no
	 * profiling report is produced by this call; EnabledProfilingSession.close, which builds and
	 * sends that report, is not invoked anywhere in this class.
	 */
	@Override
	public void close() {
		wrappedDomainManager.close();
	}



	/**
	 * LockException propagates from the wrapped manager unchanged; lock state is held there, which
	 * is also what getEnabledLocks and getLock read.
	 */
	@Override
	public <T extends VersionedDomainObject> void lock(Collection<T> domainObjects, Branch branch) throws LockException {
		wrappedDomainManager.lock(domainObjects, branch);
	}

	@Override
	public <T extends VersionedDomainObject> void unlock(Collection<T> domainObjects) {
		wrappedDomainManager.unlock(domainObjects);
	}

	@Override
	public List<Lock> getEnabledLocks() {
		return wrappedDomainManager.getEnabledLocks();
	}

	@Override
	public Lock getLock(VersionedDomainObject domainObject) {
		return wrappedDomainManager.getLock(domainObject);
	}

	@Override
	public void setFlushMode(COSEFlushMode flushMode) {
		wrappedDomainManager.setFlushMode(flushMode);

	}

	@Override
	public COSEFlushMode getFlushMode() {
		return wrappedDomainManager.getFlushMode();
	}

	@Override
	public COSESecurityManager getSecurityManager() {
		return wrappedDomainManager.getSecurityManager();
	}

	@Override
	public SessionConfiguration getSessionConfiguration() {
		return wrappedDomainManager.getSessionConfiguration();
	}

	@Override
	public DomainObjectUtils getDomainObjectUtils() {
		return wrappedDomainManager.getDomainObjectUtils();
	}

	@Override
	public VersionHashCalculator newVersionHashCalculator() {
		return wrappedDomainManager.newVersionHashCalculator();
	}

	@Override
	public DiscrepancyCounterCalculator newDiscrepancyCounterCalculator() {
		return wrappedDomainManager.newDiscrepancyCounterCalculator();
	}

	@Override
	public boolean isCascadeDeleteIgnoreOptionalParentOrphans() {
		return wrappedDomainManager.isCascadeDeleteIgnoreOptionalParentOrphans();
	}

	/**
	 * The flag is stored only in the wrapped manager, so the matching getter above always returns
	 * the wrapped value.
	 */
	@Override
	public void setCascadeDeleteIgnoreOptionalParentOrphans(boolean isCascadeDeleteIgnoreOptionalParentOrphans) {
		wrappedDomainManager.setCascadeDeleteIgnoreOptionalParentOrphans(isCascadeDeleteIgnoreOptionalParentOrphans);
	}

	@Override
	public RestoreParameters newRestoreParameters() {
		return wrappedDomainManager.newRestoreParameters();
	}

	/**
	 * The last delegated method; like every method below findById, it adds no profiling request to
	 * the session.
	 */
	@Override
	public void restore(DomainObject endVersionedObject, RestoreParameters restoreParameters) {
		wrappedDomainManager.restore(endVersionedObject, restoreParameters);
	}
}
