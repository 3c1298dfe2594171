package com.veldetia.cose.utils;

import com.veldetia.cose.entity.InventoryEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A batch of inventory entities keyed by their object IDs, together with the
 * greatest class of the entity hierarchy the batch belongs to.
 *
 */
public class EntityBatch {

    /**
     * A HashMap, so iteration order is unspecified and each ID holds at most one entity.
     */
    private Map<Long, InventoryEntity> batch = new HashMap<>();
    private final Class<? extends InventoryEntity> greatestClass;

    /**
     * Creates a batch from the given entities.
     * @param prioritySuperclass greatest class in the entity hierarchy of this batch
     * @param batch Collection of Entities to be added to this batch; entities sharing an object ID replace earlier ones.
     */
    public EntityBatch(Class<? extends InventoryEntity> prioritySuperclass, Collection<InventoryEntity> batch) {
        greatestClass = prioritySuperclass;
        // When IDs repeat, the last entity in the collection's iteration order is kept, so size()
        // can be smaller than the input.
        for (InventoryEntity object : batch) {
            this.batch.put(object.getObjectId(), object);
        }
    }

    /**
     * Returns a live view of the map. Removing through it removes from the batch.
     */
    public Collection<InventoryEntity> getBatchedObjects() {
        return batch.values();
    }

    public Collection<Long> getBatchedIds() {
        return batch.keySet();
    }

    public Class<? extends InventoryEntity> getGreatestClass() {
        return greatestClass;
    }

    public int size() {
        return batch.size();
    }
}
