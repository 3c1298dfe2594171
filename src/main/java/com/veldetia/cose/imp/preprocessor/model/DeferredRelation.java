package com.veldetia.cose.imp.preprocessor.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the relations of an item that are saved separately from the item itself.
 *
 */
public class DeferredRelation {
    /**
     * The UOR of the current item.
     */
    private String uor;
    /**
     * Relation definition name : List of UORs
     */
    private Map<String, List<String>> relations;

    /**
     * The relation map starts empty and is filled through getRelations().
     */
    public DeferredRelation(String uor)
    {
        relations = new HashMap<String, List<String>>();
        this.uor = uor;
    }

    public String getUor()
    {
        return uor;
    }

    public Map<String, List<String>> getRelations()
    {
        return relations;
    }
}
