/*
 * Unchecked exception for an object whose revision is not the latest in its branch. It holds the
 * entity class and the revision key and appends both to the fixed message.
 */
package com.veldetia.cose.exceptions;

import com.veldetia.cose.entity.VersionedInventoryEntity;

import java.io.Serializable;

public class LatestInBranchException extends COSERuntimeException {

    private static final long serialVersionUID = 6407158287920358311L;

    private final Class<? extends VersionedInventoryEntity> entityClass;
    private final Serializable revisionKey;

    public LatestInBranchException(Class<? extends VersionedInventoryEntity> entityClass, Serializable revisionKey) {
        super("Operation failed because the object's revision is not the latest in branch");
        this.entityClass = entityClass;
        this.revisionKey = revisionKey;
    }

    public String getEntityName() {
        return entityClass.getName();
    }

    public Serializable getRevisionKey() {
        return revisionKey;
    }

    @Override
    public String getMessage() {
        // For example, class a.b.PortEntity and key 42 give "...latest in branch:
        // [a.b.PortEntity#42]".
        return super.getMessage() + ": [" + getEntityName() + "#" + revisionKey + "]";
    }
}
