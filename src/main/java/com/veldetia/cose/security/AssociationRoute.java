/*
 * Expands $useAssociation into one SimpleRoute per relation of the object's class metadata that is
 * neither an aggregate-parent nor a composite-parent relation of its entity.
 */
package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Route that involves relations which are neither an aggregate parent nor a composite parent relation
 *
 *
 */
public class AssociationRoute extends ExpressedRoute {
    public static final String ASSOCIATION_ROUTE_VALUE = "$useAssociation";

    /**
     * Shared instance, built through the private subclass, for callers that need this route
     * without creating one.
     */
    public static final AssociationRoute ASSOCIATION_IMPL = new AssociationRouteImpl();

    @Override
    public List<Route> determineRoutes(DomainObject object, COSEModel model) {

        List<Route> routes = new ArrayList<Route>();
        Set<String> aggregationRels = object.getEntity().getAggregateParentRelations();
        Set<String> compositeRels = object.getEntity().getCompositeParentRelations();
        Map<String, RelationMetaData> relationMetaData = object.getClassMetaData().getRelationMetaData();

        // For example, with relations owner, folder and tags, where folder is an aggregate parent
        // and owner a composite parent, only tags gets a route.
        for (String relation : relationMetaData.keySet()) {
            // include only relations which are neither aggregate parents nor composite parents
            if (!aggregationRels.contains(relation) && !compositeRels.contains(relation)) {
                routes.add(new SimpleRoute(relation));
            }
        }

        return routes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AssociationRoute(").append(ASSOCIATION_ROUTE_VALUE).append(")");
        return sb.toString();
    }

    private static class AssociationRouteImpl extends AssociationRoute {
        // implementation of abstract class
    }
}
