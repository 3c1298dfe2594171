package com.veldetia.cose.imp.preprocessor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a group of import objects which were grouped based on their mutual dependency.
 * 
 */
public class ImportObjectGroup extends AbstractImportItem
{

    private List<ImportObject> importObjects;

    /**
     * Creates a new import object group without any position.
     */
    public ImportObjectGroup() {
        // A group has no original position of its own. Its position comes from calculatePosition
        // over its priors.
        super(NO_POSITION);
        importObjects = new ArrayList<ImportObject>();
    }

    public List<ImportObject> getImportObjects()
    {
        return importObjects;
    }
    
    /**
     * Collects the UORs referenced by all members. Duplicates are dropped and the order is
     * unspecified. Relations between members of the same group are included.
     */
    @Override
    public List<String> getAllRelations()
    {
        Set<String> allRelations = new HashSet<String>();
        for (ImportObject importObject : importObjects)
        {
            for (List<String> uors : importObject.getRelations().values())
            {
                allRelations.addAll(uors);
            }
        }
        return Collections.unmodifiableList(new ArrayList<String>(allRelations));
    }

}
