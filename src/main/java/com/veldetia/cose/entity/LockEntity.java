/*
 * Declares a lock entity bound to a branch. It records one locking object as a reference and can
 * be checked for activity or disabled.
 */
package com.veldetia.cose.entity;

import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.versions.Lock;

public interface LockEntity extends InventoryEntity {
    /**
     * Names the relation that holds the locking object reference.
     */
    String LOCKING_OBJECT_REFERENCE = "lockingObjectReference";

    BranchEntity getBranch();

    void setBranch(BranchEntity branchEntity);

    Lock getDomainObject();

    boolean isActive();

    void disableLock();

    DomainObjectReference addLockingObject(VersionedInventoryEntity lockingObjectEntity);

    void removeLockingObject();

    DomainObjectReference getLockingObject();

}
