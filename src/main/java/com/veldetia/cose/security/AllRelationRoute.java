/*
 * Expands the reserved $useAllRelations value into one SimpleRoute per relation name in the
 * object's class metadata, whatever kind of relation it is. A single shared instance is built
 * through a private concrete subclass.
 */
package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Route which involves all possible relations of a specified object
 *
 *
 */
public abstract class AllRelationRoute extends ExpressedRoute {

    /**
     * The reserved value to be used in the XML - "$useAllRelations"
     */
    public static final String ALL_RELATIONS_ROUTE_VALUE = "$useAllRelations";

    /**
     * Callers use this shared instance; the abstract class can only be instantiated through the
     * private subclass below.
     */
    public static final AllRelationRoute ALL_RELATIONS_IMPL = new AllRelationRouteImpl();

    @Override
    public List<Route> determineRoutes(DomainObject object, COSEModel model) {
        List<Route> routes = new ArrayList<Route>();
        Map<String, RelationMetaData> relationMetaData = object.getClassMetaData().getRelationMetaData();

        // Routes follow the key order of the metadata map, and a class with no relations yields an
        // empty list.
        for (String relation : relationMetaData.keySet()) {
            routes.add(new SimpleRoute(relation));
        }

        return routes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AllRelationRoute(").append(ALL_RELATIONS_ROUTE_VALUE).append(")");
        return sb.toString();
    }

    private static class AllRelationRouteImpl extends AllRelationRoute {
        // implementation of abstract class
    }
}
