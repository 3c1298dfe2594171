/*
 * Builds a tree of key data from a UOR's parameter map. Each key is split on "$" into a path whose
 * leading parts name nested relations. The last part names an attribute, or, when it is "class",
 * sets the domain class of the node at that path. The root's class comes from the UOR itself, and
 * nested nodes created with the no-arg constructor start with no class. Query parameters gathered
 * with addParameter are applied with null-allowing setters, and expectedParametersIncluded
 * compares their count with the UOR's parameter map.
 */
package com.veldetia.cose.hibernate.queries;

import com.veldetia.cose.exceptions.InvalidUORException;
import com.veldetia.cose.hibernate.HibernateDomainQuery;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.utils.UORObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UORUniqueKeyData implements UniqueKeyData
{
    private UORObject uorObject;
    private Map<String, String> attributes = new HashMap<>();
    private Map<String, UORUniqueKeyData> relations = new HashMap<>();
    private Class<? extends DomainObject> domainClass;
    private Map<String, Object> parameterMap = new HashMap<>();
    /**
     * Lazily filled cache of attribute and relation names, built on the first call to
     * getAllParametersFromKey.
     */
    private List<String> parametersFromKey = null;

    public UORUniqueKeyData(UORObject uorObject) throws InvalidUORException
    {

        this.uorObject = uorObject;

        domainClass = uorObject.getDomainClass();

        for (Map.Entry<String, String> parameterMapEntry : uorObject.getParameterMap().entrySet())
        {

            // Each map entry walks from the root, descending one relation per path segment.
            UORUniqueKeyData data = this;

            // For example, "a$b$c" creates relation a, then relation b under it, and stores
            // attribute c on b, while "a$class" sets the domain class of node a.
            String[] paramParts = parameterMapEntry.getKey().split("\\$");
            for (int i = 0; i < paramParts.length; i++)
            {
                if (i == paramParts.length - 1)
                {
                    // a trailing "class" part selects the domain class of the nested data
                    if ("class".equalsIgnoreCase(paramParts[i]))
                    {
                        data.domainClass = uorObject.getDomainClass(parameterMapEntry.getValue());
                    }
                    else
                    {
                        data.attributes.put(paramParts[i], parameterMapEntry.getValue());
                    }
                }
                else
                {
                    // Existing relation nodes are reused, so several keys sharing a prefix fill
                    // the same subtree.
                    if (data.relations.containsKey(paramParts[i]))
                    {
                        data = data.relations.get(paramParts[i]);
                    }
                    else
                    {
                        data.relations.put(paramParts[i], new UORUniqueKeyData());
                        data = data.relations.get(paramParts[i]);
                    }
                }
            }
        }
    }

    public UORUniqueKeyData()
    {
    }

    @Override
    public boolean hasRelation(String relationName)
    {
        return relations.containsKey(relationName);
    }

    @Override
    public UniqueKeyData getRelation(String relationName)
    {
        // Returns null for a name that no key introduced.
        return relations.get(relationName);
    }

    @Override
    public boolean hasAttribute(String attributeName)
    {
        return attributes.containsKey(attributeName);
    }

    @Override
    public Object getAttribute(String attributeName)
    {
        return attributes.get(attributeName);
    }

    @Override
    public Class<? extends DomainObject> getDomainClass()
    {
        return domainClass;
    }

    public UORObject getUorObject()
    {
        return uorObject;
    }

    @Override
    public void addParameter(String name, Object value)
    {
        parameterMap.put(name, value);
    }

    @Override
    public boolean expectedParametersIncluded()
    {
        // Only counts are compared against getParameterMap(false), so which names were added is
        // not checked.
        return uorObject.getParameterMap(false).size() == parameterMap.size();
    }

    @Override
    public void setParameters(HibernateDomainQuery query)
    {
        for (Map.Entry<String, Object> parameterMapEntry : parameterMap.entrySet())
        {
            // Null values are passed through to the query rather than rejected.
            query.setQueryParameterAllowNulls(parameterMapEntry.getKey(), parameterMapEntry.getValue());
        }
    }

    @Override
    public List<String> getAllParametersFromKey()
    {
        // Computed once, so names added afterwards are not reflected. Attribute names come first,
        // then relation names, each in HashMap iteration order.
        if (parametersFromKey == null)
        {
            parametersFromKey = new ArrayList<>();
            parametersFromKey.addAll(attributes.keySet());
            parametersFromKey.addAll(relations.keySet());
        }
        return parametersFromKey;
    }
}
