/*
 * Pairs a domain class with its relation settings, keyed by relation name, plus an exclude flag
 * that defaults to false. Name-based constructors and setRelationNames make a new
 * RelationParameter for each name, with no types to detach, while the RelationParameter
 * constructor keeps the parameters it is given.
 */
package com.veldetia.cose.session;

import com.veldetia.cose.model.DomainObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents the association relations for a given domain class, keyed by
 * relation name.
 */
public class RelationMapEntry {

    private Class<? extends DomainObject> domainClass;
    private Map<String, RelationParameter> relationships;
    private boolean exclude = false;

    /**
     * domainClass stays null until setDomainClass is called.
     */
    public RelationMapEntry() {
        relationships = new HashMap<String, RelationParameter>();
    }

    /**
     * A name given twice keeps a single entry.
     */
    public RelationMapEntry(Class<? extends DomainObject> domainClass, String... relationNames) {
        this.domainClass = domainClass;

        relationships = new HashMap<String, RelationParameter>();
        for (String relationName : relationNames) {
            relationships.put(relationName, new RelationParameter(relationName));
        }
    }

    public RelationMapEntry(Class<? extends DomainObject> domainClass, String[] relationNames, boolean exclude) {
        this.domainClass = domainClass;
        this.exclude = exclude;

        relationships = new HashMap<String, RelationParameter>();
        for (String relationName : relationNames) {
            relationships.put(relationName, new RelationParameter(relationName));
        }
    }

    /**
     * Keyed by each parameter's own name, so a later parameter with the same name replaces an
     * earlier one.
     */
    public RelationMapEntry(Class<? extends DomainObject> domainClass, RelationParameter... relationships) {
        this.domainClass = domainClass;

        this.relationships = new HashMap<String, RelationParameter>();
        for (RelationParameter param : relationships) {
            this.relationships.put(param.getRelationName(), param);
        }
    }

    public Class<? extends DomainObject> getDomainClass() {
        return domainClass;
    }

    public void setDomainClass(Class<? extends DomainObject> domainClass) {
        this.domainClass = domainClass;
    }

    /**
     * Returns the map's live key view, so removing a name here also removes its parameter.
     */
    public Set<String> getRelationNames() {
        return relationships.keySet();
    }

    /**
     * Existing entries are cleared first, so types to detach set on the earlier parameters are
     * lost.
     */
    public void setRelationNames(Set<String> relationNames) {
        relationships.clear();
        for (String relationName : relationNames) {
            relationships.put(relationName, new RelationParameter(relationName));
        }
    }

    public Map<String, RelationParameter> getRelationships() {
        return relationships;
    }

    /**
     * Stores the given map itself rather than a copy.
     */
    public void setRelationships(HashMap<String, RelationParameter> relationships) {
        this.relationships = relationships;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

}
