package com.veldetia.cose.imp.preprocessor.model;

import com.veldetia.cose.imp.model.ImportAttributeValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents an import object.
 * 
 */
public class ImportObject extends AbstractImportItem
{
    /**
     * The uor of the entity this attribute list is for.
     */
    private String uor;
    /**
     * The attribute definition name : List of ImportAttributeValue objects.
     * Note: a list of values is used here, because an attribute can be multivalued.
     */
    private Map<String, List<ImportAttributeValue>> attributes;

    /**
     * Starts empty and is filled through the getter.
     */
    private Set<String> mandatoryRelations;
    
    /**
     * Map of relation definition name : the actual list of UORs referenced by this object for the given relation
     */
    private Map<String, List<String>> relations;

    /**
     * All collections start empty, and the getters return them live for callers to fill.
     */
    public ImportObject(String uor, int originalPosition)
    {
        super(originalPosition);
        attributes = new HashMap<String, List<ImportAttributeValue>>();
        mandatoryRelations = new HashSet<String>();
        relations = new HashMap<String, List<String>>();
        this.uor = uor;
    }

    public String getUor() {
        return uor;
    }

    public Map<String, List<ImportAttributeValue>> getAttributes() {
        return attributes;
    }

    public Set<String> getMandatoryRelations() {
        return mandatoryRelations;
    }

    public Map<String, List<String>> getRelations() {
        return relations;
    }
    
    /**
     * Flattens every relation list in unspecified map order and keeps duplicates. The result is a
     * copy, so later changes to relations do not show in it.
     */
    @Override
    public List<String> getAllRelations()
    {
        List<String> allRelations = new ArrayList<String>();
        for (List<String> uors : relations.values())
        {
            allRelations.addAll(uors);
        }
        return Collections.unmodifiableList(allRelations);
    }
    
    @Override
    public String toString()
    {
        return uor;
    }
}
