/*
 * Defines the key source that unique-key queries read. It is a tree of named relations and
 * attributes with a domain class, plus a store of query parameters that implementations apply to a
 * HibernateDomainQuery.
 */
package com.veldetia.cose.hibernate.queries;

import com.veldetia.cose.hibernate.HibernateDomainQuery;
import com.veldetia.cose.model.DomainObject;

import java.util.List;

public interface UniqueKeyData
{

    boolean hasRelation(String relationName);

    UniqueKeyData getRelation(String relationName);

    boolean hasAttribute(String attributeName);

    Object getAttribute(String attributeName);

    Class<? extends DomainObject> getDomainClass();

    void addParameter(String name, Object value);

    boolean expectedParametersIncluded();

    void setParameters(HibernateDomainQuery query);

    List<String> getAllParametersFromKey();
}
