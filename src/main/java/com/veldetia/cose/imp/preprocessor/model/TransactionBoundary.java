package com.veldetia.cose.imp.preprocessor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains the transaction boundary name, and the import objects belonging to it.
 */
public class TransactionBoundary {
    /**
     * The name of the transaction boundary
     */
    private String name;
    /**
     * The number of objects this particular transaction boundary contains. 
     */
    private int objectCount;

    /**
     * Map of the import items by UOR for fast lookup.
     */
    private Map<String, AbstractImportItem> importItemsByUOR;
    /**
     * The import items belonging to this transaction boundary.
     */
    private List<AbstractImportItem> importItems;
    /**
     * The relations that are written after the import items of this transaction boundary.
     */
    private Map<String, DeferredRelation> deferredRelations;
    
    /**
     * All collections start empty and are exposed mutable. Nothing here keeps the item list and
     * the UOR map consistent, so callers update both.
     */
    public TransactionBoundary(String name) {
        this.importItemsByUOR = new HashMap<String, AbstractImportItem>();
        this.importItems = new ArrayList<AbstractImportItem>();
        this.deferredRelations = new HashMap<String, DeferredRelation>();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Stored, not derived from importItems, where a single group entry can stand for several
     * objects.
     */
    public int getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(int objectCount) {
        this.objectCount = objectCount;
    }

    public List<AbstractImportItem> getImportItems() {
        return importItems;
    }

    public Map<String, DeferredRelation> getDeferredRelations() {
        return deferredRelations;
    }

    public Map<String, AbstractImportItem> getImportItemsByUOR() {
        return importItemsByUOR;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
