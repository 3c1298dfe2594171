package com.veldetia.cose.utils;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;

/**
 * Utility methods for retrieval of information from domain objects.
 */
public interface DomainObjectUtils {
    
    /**
     * Returns the ID of the object related to a provided object or null if the provided object does not hold a reference to
     * another object.
     *
     * @param obj object holding a reference to other object or null
     * @param groupName the group name of the related object
     *
     * @return ID of the related object or null
     */
    public String getObjectIdFromRelatedObject(DomainObject obj, String groupName);
    
    /**
     * Gets the object ID from the given instance of {@link DomainObject}. If given object is <code>null</code>
     * then <code>null</code> value is returned. If given object is not <code>null</code> then its Object ID
     * is returned in string format.
     *
     * @param obj the instance of {@link DomainObject}
     *
     * @return object ID in string format
     */
    public String getIdFromObject(DomainObject obj);
    
    /**
     * Gets the object ID from the given instance of {@link InventoryEntity}.
     *
     * @param entity the instance of {@link InventoryEntity}
     *
     * @return object ID
     */
    public long getIdFromObject(InventoryEntity entity);    
}
