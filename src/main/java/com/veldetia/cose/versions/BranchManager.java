package com.veldetia.cose.versions;

import com.veldetia.cose.exceptions.BranchException;
import com.veldetia.cose.model.VersionedDomainObject;

import java.util.Collection;
import java.util.List;

/**
 * {@link Branch} supporting query methods.
 *
 */
public interface BranchManager {

  /**
   * Closes the given branch, resulting in its status being "closed" and thus not able to receive
   * modifications.
   *
   * @param branch the branch to close
   * @throws BranchException if the branch cannot be closed.
   */
  void closeBranch(Branch branch) throws BranchException;

  /**
   * Gets the objects in the branch which start a change in the branch.
   *
   * @param branch the branch to inspect
   * @return the starting objects
   */
  List<VersionedObjectDelta<VersionedDomainObject>> getStartingObjects(Branch branch);

  /**
   * Gets the branches that originate from the given object.
   *
   * @param revision the revision which all the resulting branches trace to
   * @return the branches starting from the given object
   */
  List<Branch> getBranchesStartingFrom(VersionedDomainObject revision);

  /**
   * Returns the files in the current branch, and all branches reachable from the current branch.
   *
   * @return the open versions of the given domain object
   */
  <T extends VersionedDomainObject>List<T> getOpenVersions(T domainObject);

  /**
   * Returns the files in the current branch, and all branches reachable from the current branch.
   *
   * @param includeDeleted if true, deleted objects are included in the result list, default false
   * @return the open versions of the given domain object
   */
  <T extends VersionedDomainObject>List<T> getOpenVersions(T domainObject, boolean includeDeleted);

  /**
   * Returns the files in the given branch, and all branches reachable from it.
   *
   * @param domainObject The domain object for which open versions must be returned
   * @param includeDeleted if true, deleted objects are included in the result list, default false
   * @param branch  the branch in whose context the open versions have to be looked for
   * @return the open versions of the given domain object
   */
  <T extends VersionedDomainObject>List<T> getOpenVersions(T domainObject, boolean includeDeleted, Branch branch);

  /**
   * Returns the files in the given branch, and all branches reachable from it.
   *
   * @param <T> Type of the domain object - must be a VersionedDomainObject or subclass
   * @param domainObject The domain object for which open versions must be returned
   * @param includeDeleted if true, deleted objects are included in the result list, default false
   * @param branch the branch in whose context the open versions have to be looked for
   * @param checkLocks if true, locking is checked in the Branch, default false
   * @return the open versions of the given domain object
   */
  <T extends VersionedDomainObject>List<T> getOpenVersions(T domainObject, boolean includeDeleted, Branch branch, boolean checkLocks);

  /**
   * Returns the files belonging to a given branch that are based on the versions of the given file.
   *
   * @param domainObject The domain object for which the corresponding parent or branched versions must be returned
   * @param includeParents if true, the objects which start this object in other branches are included in the result list
   * @param includeBranches if true, the branched objects are included in the result list
   * @param branch the branch in whose context the parent or branched versions have to be looked for
   * @return the parent or branched versions of the given file object
   */
  <T extends VersionedDomainObject>List<T> getParentOrBranchVersions(T domainObject, boolean includeParents, boolean includeBranches,
      Branch branch);

  /**
   * Gets the file object which locks the mentioned revision, as well as all other objects in the same family
   * (same as the given revision)
   *
   * @param revision the revision to check
   * @return the locking objects
   */
  Lock getLock(VersionedDomainObject revision);

  /**
   * Gets the enabled locks for the given branch. An enabled lock means that the lock's branch is parent or child of the given branch
   *
   * @param branch the searched branch
   * @return the enabled locks, including global ones
   */
  List<Lock> getEnabledLocks(Branch branch);

  /**
   * Sets the source branch for which merged files should be returned by the findFiles methods.
   * <p>
   * <b>Important:</b> can also be used to include branches in a non-merge context.
   *
   * @param sourceBranch the source branch to be included in the merge scope
   */
  void setMergeSourceBranch(Branch sourceBranch);

  /**
   * Returns the source branch that is used for getOpenVersions() calls in case a merge has been prepared.
   * It is used to include this in the active merge context branches.
   *
   * @return the source branch of the current merge being performed
   */
  Branch getMergeSourceBranch();

  /**
   * Generates the open versions of the given objects, and stores it internally. For subsequent getOpenVersions methods,
   * these files will be used and no further queries will be performed to find them. E.g., getOpenVersions for a file
   * without any owner (standalone object) would mean a query.
   *
   * @param domainObjects a collection of domain objects for which we want to use batch query mode
   */
  void addBatchOpenVersions(Collection<? extends VersionedDomainObject> domainObjects);

  /**
   * Compares the two contexts and creates a delta representing the discrepancies.
   *
   * @param objectId the object id of the compared object
   * @param domainClassName the name of its domain class
   * @param sourceContext the source context (the viewpoint being compared from)
   * @param targetContext the target context (the viewpoint being compared to)
   * @param includeAll if set to true, then all ({@link VersionedObjectDelta.DeltaType#UNCHANGED UNCHANGED}
   * and {@link VersionedObjectDelta.DeltaType#CONFLICT CONFLICT} in addition to the delta types) objects will be included
   * even if they haven't got any delta types and represent just an identity.
   * @return the delta if the objects in each context could be found
   */
  VersionedContextDelta<VersionedDomainObject> createContextDelta(String objectId, String domainClassName,
      VersionedQueryContext sourceContext, VersionedQueryContext targetContext, boolean includeAll);

  /**
   * Compares the two contexts and creates a delta representing the discrepancies. This overload uses the default value of false for the
   * argument of {@link #createContextDelta(String, String, VersionedQueryContext, VersionedQueryContext, boolean)} - "includeAll" param
   * for creating objects.
   *
   * @param objectId the object id of the compared object
   * @param domainClassName the name of its domain class
   * @param sourceContext the source context (the viewpoint being compared from)
   * @param targetContext the target context (the viewpoint being compared to)
   * @return the delta if the objects in each context could be found
   */
  VersionedContextDelta<VersionedDomainObject> createContextDelta(String objectId, String domainClassName,
      VersionedQueryContext sourceContext, VersionedQueryContext targetContext);
}
