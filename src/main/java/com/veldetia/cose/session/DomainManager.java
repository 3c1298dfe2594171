package com.veldetia.cose.session;

import com.veldetia.cose.exceptions.BranchException;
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
import com.veldetia.cose.utils.DomainObjectUtils;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.QueryResult;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.Revision;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

/**
 * <p>Session interface that manages {@link DomainObject}s.
 * It contains CRUD-style methods, queries, relationship traversal, versioning and security operations.</p>
 */
@Local
public interface DomainManager {

    /**
     * Name of the property denoting whether versioning is enabled.
     */
    public static final String VERSIONED = "cose.versioned";

    /**
     * Denotes whether versioning is enabled by default.
     */
    public static final boolean VERSIONING_ENABLED_BY_DEFAULT = false;

    /**
     * Returns the domain object of the given type with the given identifier.
     *
     * @param type
     *         The entity class.
     * @param id
     *         The unique identifier for the entity.
     * @return The domain object with the given ID.
     */
    <T extends DomainObject> T findById(Class<T> type, String id);

    /**
     * Returns the domain objects of the given type with the given identifiers.
     * @param type entity class
     * @param ids entity identifier list
     * @return the domain objects with the given IDs
     */
    <T extends DomainObject> List<T> findByIds(Class<T> type, List<String> ids);

    /**
     * Returns the entities with the given name criteria.
     * @param type The type of the entities to return.
     * @param name The name criteria of entity
     * @return entities with matching name
     */
    <T extends DomainObject> List<T> findByName(Class<T> type, String name);

    /**
     * Returns the single entity with the given name criteria.
     * @param type The type of the entities to return.
     * @param name The name criteria of entity
     * @return entity with matching name
     * @throws NonUniqueResultException
     * @throws ObjectNotFoundException
     */
    <T extends DomainObject> T findByUniqueName(Class<T> type, String name) throws ObjectNotFoundException, NonUniqueResultException;

    /**
     * Returns the entities with the given name criteria.
     * @param type The type of the entities to return.
     * @param names list of name criteria
     * @return entities with matching name
     */
    <T extends DomainObject> List<T> findByNames(Class<T> type, List<String> names);

    /**
     * Returns the domain object for the supplied reference.
     *
     * @param ref
     *         The unique reference for the domain object.
     * @return The domain object for the given reference.
     */
    DomainObject findByReference(DomainObjectReference ref);

    /**
     * Returns the domain object for the supplied reference.
     *
     * @param ref
     *         The unique reference for the domain object.
     * @param throwIfObjectNotFound
     *         Whether a missing object is reported by an exception.
     * @return The domain object for the given reference.
     */
    DomainObject findByReference(DomainObjectReference ref, boolean throwIfObjectNotFound);

    /**
     * Performs a query returning a page of <code>DomainObject</code> instances of the given type.
     *
     * @param type
     *         The type of the result set
     * @param firstResult
     *         Index of the first result.
     * @param maxResults
     *         Maximum number of results.
     * @param queryRequest
     *         The criteria and display details for a query.
     * @return The query result.
     */
    <T extends DomainObject> QueryResult<T> query(Class<T> type, int firstResult, int maxResults, QueryRequest queryRequest);

    /**
     * Performs a query returning a single resulting entity.
     *
     * @param type
     *         The type of the result
     * @param queryRequest
     *         The query request.
     * @return query result as a single entity
     */
    <T extends DomainObject> T querySingle(Class<T> type, QueryRequest queryRequest) throws ObjectNotFoundException, NonUniqueResultException;

    /**
     * Performs a query for the objects related to the given object by the given relation.
     *
     * @param fromObject
     * @param relationName
     * @param firstResult
     * @param maxResults
     * @param queryRequest
     *         The criteria and display details for a query.
     * @return The query result.
     */
    QueryResult<?> queryRelatedObjects(DomainObject fromObject, String relationName, int firstResult, int maxResults, QueryRequest queryRequest);

    /**
     * Locates a domain object by its UOR.
     *
     * @param uor
     * @return The resolved domain object.
     * @throws ClassNotFoundException
     * @throws InvalidUORException
     */
    DomainObject findByUOR(String uor) throws ClassNotFoundException, InvalidUORException, ObjectNotFoundException;

    /**
     * Resolves a list of UORs to one domain object. Besides the findByUOR exceptions, it declares
     * NonUniqueResultException.
     */
    DomainObject findByUORs(List<String> uors) throws ClassNotFoundException, InvalidUORException, ObjectNotFoundException, NonUniqueResultException;

    /**
     * Fetches a unique domain object by using its natural key.
     *
     * @param object
     * @return The unique object.
     * @throws UniqueKeyException
     */
    <T extends DomainObject> T findByUniqueKey(T object) throws ObjectNotFoundException, NonUniqueResultException, UniqueKeyException;

    /**
     * Checks whether the given domain object exists.
     *
     * @param object
     * @return whether the object exists
     * @throws UniqueKeyException
     */
    boolean exists(DomainObject object) throws UniqueKeyException;

    /**
     * Returns the number of related objects found for the given domain object and relation.
     *
     * @param object
     * @param relationName
     * @return the size of the given related collection
     */
    int getRelationCount(DomainObject object, String relationName);

    /**
     * Constructs a new instance of the given <code>Class</code>.
     *
     * @param type
     *         The managed object's <code>Class</code>.
     * @return A newly constructed domain object.
     */
    <T extends DomainObject> T newInstance(Class<T> type);

    /**
     * Prepares the target object to be persisted.
     *
     * @param object
     *         The object to be synchronized with the persistent layer.
     */
    void persist(DomainObject object);

    /**
     * Removes the given object.
     *
     * @param object
     *         The object to be removed.
     */
    void remove(DomainObject object);

    /**
     * Whether or not the cascade deletion logic will ignore potential orphaned children.
     */
    boolean isCascadeDeleteIgnoreOptionalParentOrphans();

    /**
     * Sets whether or not the cascade deletion logic will ignore potential orphaned children.
     */
    void setCascadeDeleteIgnoreOptionalParentOrphans(boolean cascadeDeleteIgnoreOptionalParentOrphans);

    /**
     * Constructs a new instance of the <code>DetachParameters</code> interface.
     *
     * @return an instance of the <code>DetachParameters</code> interface.
     */
    DetachParameters newDetachParameters();

    /**
     * Constructs a detached instance of the given domain object using the parameters specified.
     *
     * @param object
     *         The domain object to be detached.
     * @param detachParameters
     *         A set of parameters used to define this detachment request.
     * @return The detached domain object.
     */
    <T extends DomainObject> T detach(T object, DetachParameters detachParameters);

    /**
     * Constructs detached instances of the given domain objects using the parameters specified.
     *
     * @param objectList
     *         The list of DomainObjects to detach.
     * @param detachParameters
     *         A set of parameters used to define this detachment request.
     * @return The detached domain objects.
     */
    <T extends DomainObject> List<T> detachAll(Collection<T> objectList, DetachParameters detachParameters);

    /**
     * Attaches an object to the session.
     *
     * @param object
     *         The domain object to be attached.
     * @param link
     * @return the attached object
     */
    <T extends DomainObject> T attach(T object, boolean link);

    /**
     * Attaches objects to the session.
     *
     * @param objectList
     *         The list DomainObjects to attach.
     * @param link
     * @return the attached objects
     */
    <T extends DomainObject> List<T> attachAll(Collection<T> objectList, boolean link);

    /* Version operations */

    /**
     * Constructs a new instance of {@link com.veldetia.cose.model.VersionHashCalculator}.
     *
     * @return an instance of {@link com.veldetia.cose.model.VersionHashCalculator}.
     */
    VersionHashCalculator newVersionHashCalculator();

    /**
     * Constructs a new instance of {@link com.veldetia.cose.model.DiscrepancyCounterCalculator}.
     *
     * @return an instance of {@link com.veldetia.cose.model.DiscrepancyCounterCalculator}.
     */
    DiscrepancyCounterCalculator newDiscrepancyCounterCalculator();

    /**
     * Constructs a new instance of the <code>MergeParameters</code> interface.
     *
     * @return an instance of the <code>MergeParameters</code> interface.
     */
    MergeParameters newMergeParameters();

    /**
     * Merges the <code>sourceBranch</code> into <code>targetBranch</code> using the parameters specified.
     *
     * @param sourceBranch
     *         The source branch which contains objects for the merge.
     * @param targetBranch
     *         The target branch into which the objects are merged.
     * @param mergeParameters
     *         The parameters for this merge operation.
     * @return the result of the merge
     */
    MergeResult merge(Branch sourceBranch, Branch targetBranch, MergeParameters mergeParameters);

    /**
     * Merges the <code>sourceRevision</code> into <code>targetBranch</code> using the parameters specified.
     *
     * @param sourceRevision
     *         The source revision which contains objects for the merge.
     * @param targetBranch
     *         The target branch into which the objects are merged.
     * @param mergeParameters
     *         The parameters for this merge operation.
     * @return the result of the merge
     */
    MergeResult merge(Revision sourceRevision, Branch targetBranch, MergeParameters mergeParameters);

    /**
     * Creates a branch reverting the changes introduced by the source branch into the target branch.
     *
     * @param source
     *         Source branch to be reverted.
     * @param target
     *         Destination branch where reverted state will be merged.
     * @param destinationBranchName
     *         Name of the branch to be created.
     * @return the result of the revert
     */
    RevertResult createRevertBranch(Branch source, Branch target, String destinationBranchName);

    /**
     * Recalculates the discrepancy status of the given object.
     *
     * @param target
     *         The object for which to recalculate discrepancy status.
     * @return The new discrepancy status of the object.
     */
    int recalculateDiscrepancyStatus(VersionedDomainObject target);

    /**
     * Locks the given objects in the specified branch.
     *
     * @param objects
     *         objects to be locked
     * @param sourceBranch
     *         branch where the domain objects will be locked
     * @throws LockException
     */
    <T extends VersionedDomainObject> void lock(Collection<T> objects, Branch sourceBranch) throws LockException;

    /**
     * Unlocks the given objects.
     *
     * @param objects
     *         the objects to be unlocked
     */
    <T extends VersionedDomainObject> void unlock(Collection<T> objects);

    /**
     * Returns the enabled locks.
     *
     * @return list of locks
     */
    List<Lock> getEnabledLocks();

    /**
     * Returns the lock of the given object.
     *
     * @param object
     *         the object to be checked
     * @return lock data
     */
    Lock getLock(VersionedDomainObject object);

    /**
     * Constructs a new instance of the {@link RestoreParameters} interface.
     *
     * @return an instance of the {@link RestoreParameters} interface.
     */
    RestoreParameters newRestoreParameters();

    /**
     * Restores a deleted object using the given parameters.
     *
     * @param object
     *         the domain object to be restored.
     * @param restoreParameters
     *         the parameters for this restoration.
     */
    public void restore(DomainObject object, RestoreParameters restoreParameters);

    /**
     * Returns the transaction of this session.
     *
     * @return the transaction
     * @throws UnsupportedOperationException
     *         if transactions are not supported.
     */
    DomainTransaction getTransaction() throws UnsupportedOperationException;

    /**
     * Selects when pending changes are written; see COSEFlushMode for what each mode flushes on.
     */
    void setFlushMode(COSEFlushMode flushMode);

    /**
     * Returns the flush mode in effect for this session.
     */
    COSEFlushMode getFlushMode();

    /**
     * Sets a session parameter.
     *
     * @param name
     *         the name of the parameter
     * @param value
     *         the value to pass in
     */
    void setSessionParameter(String name, Object value);

    /**
     * Retrieves a parameter for this session.
     *
     * @param name
     *         the name of the parameter
     * @return the value of the parameter
     */
    Object getSessionParameter(String name);

    /**
     * Retrieves the {@link SessionConfiguration} for this session.
     *
     * @return session configuration.
     */
    public SessionConfiguration getSessionConfiguration();

    /**
     * Assigns the user to the current thread so that permissions can be checked.
     *
     * @param userName
     *         the name of the user
     */
    void setUser(String userName);

    /**
     * Checks the current user's permission on the given object. AbstractDomainManager returns true
     * whenever data level security is off, without consulting the builder.
     */
    boolean isPermitted(DomainObject object, PermissionBuilder permissionBuilder);

    /**
     * Checks the permission for the current user.
     *
     * @param permissionBuilder
     * @return permit result
     */
    PermissionResponse isPermitted(PermissionBuilder permissionBuilder);

    /**
     * Checks if current user has given role.
     *
     * @param role
     * @return whether the user has the role
     */
    boolean hasRole(String role);

    /**
     * When this is false, AbstractDomainManager grants every permission and role check. Its
     * setUser then binds no subject to the thread.
     */
    boolean isUsingDataLevelSecurity();

    /**
     * Retrieves the open revision, if available.
     *
     * @return the current open revision
     */
    Revision getOpenRevision();

    /**
     * Returns the branch used to persist data changes.
     *
     * @return The persistence branch.
     */
    Branch getPersistenceBranch();

    /**
     * Sets the branch that will have all the data changes executed within its context.
     *
     * @param branch
     */
    void setPersistenceBranch(Branch branch) throws BranchException;

    /**
     * Creates a new branch.
     *
     * @return a new branch instance
     */
    Branch newBranch();

    /**
     * Returns the branch used for querying.
     *
     * @return the querying branch
     */
    Branch getQueryingBranch();

    /**
     * Sets the querying branch
     *
     * @param branch
     *         the branch to be used for queries
     */
    void setQueryingBranch(Branch branch);

    /**
     * Returns the revision used for querying.
     *
     * @return the querying revision
     */
    Revision getQueryingRevision();

    /**
     * Sets the querying revision.
     *
     * @param revision
     *         the revision to be used for queries
     */
    void setQueryingRevision(Revision revision);

    /**
     * Gets the manager for versions (branches and revisions).
     *
     * @return the branch manager
     */
    BranchManager getBranchManager();

    /**
     * Gets util class for domain objects.
     *
     * @return domain object util
     */
    DomainObjectUtils getDomainObjectUtils();

    /**
     * Validates the given domain object.
     *
     * @param domainObject
     *         The domain object to be validated.
     * @return the validation result
     */

    ValidationResult validate(DomainObject domainObject);

    /**
     * Validates the given list of domain objects.
     *
     * @param domainObjects
     * @return the validation result
     */
    ValidationResult validate(List<DomainObject> domainObjects);

    /**
     * Gets the underlying session implementation contained by the DomainManager.
     *
     * @return the underlying session object
     */
    Object getDelegate();

    /**
     * Flushes pending changes to the persistent storage.
     */
    void flush();

    /**
     * Clears the session.
     */
    void clear();

    /**
     * Whether or not the session is open.
     */
    public boolean isOpen();

    /**
     * Closes the session.
     */
    public void close();
    
    /**
     *  Returns the security manager to deal with the security context.
     */
    COSESecurityManager getSecurityManager();

}
