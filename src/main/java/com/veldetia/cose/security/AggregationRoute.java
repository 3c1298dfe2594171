package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.model.DomainObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Route which aggregate parent relations of specified objects, i.e. composition of those aggregate parents
 *
 *
 */
public abstract class AggregationRoute extends ExpressedRoute {
    
    /**
     * The reserved value to be used in the XML - "$useAggregation"
     */
    public static final String AGGREGATION_ROUTE_VALUE = "$useAggregation";

    /**
     * Shared instance. The private subclass exists only because this class is abstract.
     */
    public static final AggregationRoute AGGREGATION_IMPL = new AggregationRouteImpl();

    @Override
    public List<Route> determineRoutes(DomainObject object, COSEModel model) {
        List<Route> routes = new ArrayList<Route>();
        // One SimpleRoute per aggregate parent relation name. An empty set yields an empty list,
        // and order follows the set's iteration order.
        Set<String> aggregationRels = object.getEntity().getAggregateParentRelations();

        for (String relation : aggregationRels) {
            routes.add(new SimpleRoute(relation));
        }

        return routes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AggregationRoute(").append(AGGREGATION_ROUTE_VALUE).append(")");
        return sb.toString();
    }

    private static class AggregationRouteImpl extends AggregationRoute {
        // implementation of abstract class
    }
}
