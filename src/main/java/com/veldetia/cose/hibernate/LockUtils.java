/*
 * Follows composition-parent links to relate locks to versioned domain objects. findAncestorLock
 * searches upward for an active lock that the branch manager holds on a parent, checking all
 * direct parents before it recurses into any of them. findDescendantLocks loops over the domain
 * manager's enabled locks and switches the querying branch to each lock's branch to load the
 * locked object. It groups, by branch, the active locks whose locked object lies below the given
 * object, and restores the original querying branch after the loop.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LockUtils {

	public Lock findAncestorLock(final VersionedDomainObject versionedDomainObject, BranchManager branchManager) {
		return findAncestorLock(versionedDomainObject, branchManager, new HashSet<VersionedDomainObject>());
	}

	private Lock findAncestorLock(final VersionedDomainObject versionedDomainObject, BranchManager branchManager,
			Set<VersionedDomainObject> antiLoop) {
		// antiLoop holds every object already visited, so a cycle, or a shared parent reached a
		// second time, returns null instead of recursing again.
		if (!antiLoop.add(versionedDomainObject)) {
			return null;
		}
		for (InventoryEntity parentEntity : versionedDomainObject.getEntity().getCompositionParents()) {
			VersionedDomainObject parentVersionedDomainObject = (VersionedDomainObject) parentEntity.getDomainObject();
			Lock lock = branchManager.getLock(parentVersionedDomainObject);
			if (lock != null) {
				if (lock.getEntity().isActive()) {
					return lock;
				}
			}
		}
		// now search one level deeper
		for (InventoryEntity parentEntity : versionedDomainObject.getEntity().getCompositionParents()) {
			VersionedDomainObject parentVersionedDomainObject = (VersionedDomainObject) parentEntity.getDomainObject();
			Lock lock = findAncestorLock(parentVersionedDomainObject, branchManager, antiLoop);
			if (lock != null) {
				if (lock.getEntity().isActive()) {
					return lock;
				}
			}
		}
		return null;
	}

	public Map<Branch, List<Lock>> findDescendantLocks(VersionedDomainObject versionedDomainObject, DomainManager domainManager) {
		Branch currentQueryingBranch = domainManager.getQueryingBranch();
		Map<Branch, List<Lock>> locks = new HashMap<Branch, List<Lock>>();
		for (Lock lock : domainManager.getEnabledLocks()) {
			// Each lock's object is looked up in that lock's own branch, which is why the querying
			// branch changes inside the loop.
			domainManager.setQueryingBranch(lock.getBranch());
			// TODO maybe you could be smarter here and test the modeltype and id, not sure it is
			// any less to query the object and test the object id.
			DomainObject lockedObject = domainManager.findByReference(lock.getLockingObject());
			if (lockedObject != null && isAncestor(lockedObject, versionedDomainObject)) {
				if (lock.getEntity().isActive()) {
					if (locks.get(lock.getBranch()) == null) {
						locks.put(lock.getBranch(), new ArrayList<>());
					}
					locks.get(lock.getBranch()).add(lock);
				}
			}
		}
		domainManager.setQueryingBranch(currentQueryingBranch);
		return locks;
	}

	/**
	 * A parent matches the candidate ancestor by an equal, non-null object id rather than by
	 * identity, so a different instance of the same object still counts.
	 */
	private boolean isAncestor(DomainObject test, DomainObject ancestor) {
		for (InventoryEntity parentEntity : test.getEntity().getCompositionParents()) {
			if (parentEntity.getDomainObject().getObjectId() != null
					&& parentEntity.getDomainObject().getObjectId().equals(ancestor.getObjectId())) {
				return true;
			}
		}
		// now search one level deeper
		for (InventoryEntity parentEntity : test.getEntity().getCompositionParents()) {
			if (isAncestor(parentEntity.getDomainObject(), ancestor)) {
				return true;
			}
		}
		return false;
	}
}
