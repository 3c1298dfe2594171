/*
 * Adapts a live DomainObject to the UniqueKeyData contract, so key lookups read relations and
 * attribute values straight from the object. Nested relations are wrapped on demand in a new
 * adapter of the same kind. Query parameters collected through addParameter are later pushed onto
 * a HibernateDomainQuery by setParameters.
 */
package com.veldetia.cose.hibernate.queries;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.HibernateDomainQuery;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrivingObjectUniqueKeyData implements UniqueKeyData
{
    private DomainObject drivingObject;
    private Map<String, Object> parameterMap = new HashMap<>();

    public DrivingObjectUniqueKeyData(DomainObject drivingObject)
    {
        this.drivingObject = drivingObject;
    }

    @Override
    public boolean hasRelation(String relationName)
    {
        // A relation counts as present only when the object returns a non-null value for it.
        return drivingObject.getRelation(relationName) != null;
    }

    @Override
    public UniqueKeyData getRelation(String relationName)
    {
        // Each call builds a fresh wrapper, and the relation value must be a DomainObject for the
        // cast to succeed.
        return new DrivingObjectUniqueKeyData((DomainObject) drivingObject.getRelation(relationName));
    }

    @Override
    public boolean hasAttribute(String attributeName)
    {
        // An attribute whose value is null is reported as absent, so hasAttribute and getAttribute
        // agree on null.
        return drivingObject.getAttributeValue(attributeName) != null;
    }

    @Override
    public Object getAttribute(String attributeName)
    {
        return drivingObject.getAttributeValue(attributeName);
    }

    @Override
    public Class<? extends DomainObject> getDomainClass()
    {
        return drivingObject.getClass();
    }
    
    public ClassMetaData getClassMetaData()
    {
        return drivingObject.getClassMetaData();
    }
    
    public Class<? extends InventoryEntity> getEntityClass()
    {
        return drivingObject.getEntityClass();
    }

    @Override
    public void addParameter(String name, Object value)
    {
        // A later call with the same name replaces the earlier value.
        parameterMap.put(name, value);
    }

    @Override
    public boolean expectedParametersIncluded()
    {
        // Returns true unconditionally, unlike the UOR-based implementation, which compares
        // parameter counts.
        return true;
    }

    @Override
    public void setParameters(HibernateDomainQuery query)
    {
        for (Map.Entry<String, Object> parameterMapEntry : parameterMap.entrySet())
        {
            // Uses setQueryParameter, whereas the UOR-based implementation uses the variant that
            // accepts nulls.
            query.setQueryParameter(parameterMapEntry.getKey(), parameterMapEntry.getValue());
        }
    }

    public DomainObject getDrivingObject()
    {
    	return drivingObject;
    }

	@Override
	public List<String> getAllParametersFromKey()
	{
		// No parameters are derived from a key here, so an immutable empty list is returned.
		return Collections.emptyList();
	}

}
