package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.configuration.jaxb.DataSecurityObjectType;
import com.veldetia.cose.configuration.jaxb.DataSecurityRouteType;
import com.veldetia.cose.configuration.jaxb.DataSecurityTargetType;
import com.veldetia.cose.model.DomainObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The permission routing configured for one class (an {@code <object className=...>} element of the
 * data security permission routing). It holds the global routes of the class and the routes specific to a target,
 * where the target destination is either the name of a class of the model or the name of a relation.
 */
public class PermissionRouting {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionRouting.class);

    private final Class<? extends DomainObject> owningClass;

    private final List<Route> globalRoutes;

    private final Map<Class<? extends DomainObject>, List<Route>> routesByTargetClass =
        new HashMap<Class<? extends DomainObject>, List<Route>>();

    private final Map<String, List<Route>> routesByTargetRelationship = new HashMap<String, List<Route>>();

    public PermissionRouting(COSEModel model, Class<? extends DomainObject> owningClass, DataSecurityObjectType config) {
        this.owningClass = owningClass;
        // The routes directly under the object element are the global routes, used when no
        // target-specific entry applies.
        this.globalRoutes = parseRoutes(config.getRoute());

        for (DataSecurityTargetType target : config.getTarget()) {
            // Destinations are trimmed; a blank one is logged and skipped rather than failing
            // construction.
            String destination = target.getDestination() == null ? null : target.getDestination().trim();
            if (destination == null || destination.isEmpty()) {
                LOGGER.warn("Routing target without destination specified for class \"{}\"", owningClass.getName());
                continue;
            }
            List<Route> routes = parseRoutes(target.getRoute());
            // A destination naming a model DomainObject class is a class target; any other name is
            // a relation name. A later target with the same destination replaces the earlier one.
            Class<?> clazz = model.getAllClasses().get(destination);
            if (clazz != null && DomainObject.class.isAssignableFrom(clazz)) {
                routesByTargetClass.put(clazz.asSubclass(DomainObject.class), routes);
            } else {
                routesByTargetRelationship.put(destination, routes);
            }
        }
    }

    /**
     * @return the class this routing is configured for
     */
    public Class<? extends DomainObject> getOwningClass() {
        return owningClass;
    }

    /**
     * @return the routes that apply to any target
     */
    public List<Route> getGlobalRoutes() {
        return globalRoutes;
    }

    /**
     * @param target the target class
     * @return the routes configured for the target class, or the global routes if there are none
     */
    public List<Route> getRoutesByTargetClass(Class<? extends DomainObject> target) {
        List<Route> routes = routesByTargetClass.get(target);
        return routes != null ? routes : globalRoutes;
    }

    /**
     * @param target the target relation name
     * @return the routes configured for the target relation, or the global routes if there are none
     */
    public List<Route> getRoutesByTargetRelationship(String target) {
        List<Route> routes = routesByTargetRelationship.get(target);
        return routes != null ? routes : globalRoutes;
    }

    private List<Route> parseRoutes(List<DataSecurityRouteType> routeTypes) {
        List<Route> routes = new ArrayList<Route>();
        for (DataSecurityRouteType routeType : routeTypes) {
            Route route = parseRoute(routeType);
            if (route != null) {
                routes.add(route);
            } else {
                LOGGER.warn("Empty route specified in the routing of class \"{}\"", owningClass.getName());
            }
        }
        // Unmodifiable because the getters hand these lists out directly.
        return Collections.unmodifiableList(routes);
    }

    /**
     * Flags and reserved values are checked in a fixed order, so a route with several flags set
     * takes the first of inherit, composite, aggregation, association and all relations. Reserved
     * values match after trimming. Any other non-blank value is a relation name. A blank value
     * with no flag gives null, which parseRoutes logs and drops.
     */
    private static Route parseRoute(DataSecurityRouteType routeType) {
        String value = routeType.getValue() == null ? null : routeType.getValue().trim();

        if (routeType.isUseInherited() || InheritRoute.INHERIT_ROUTE_VALUE.equals(value)) {
            return InheritRoute.INHERIT_IMPL;
        }
        if (routeType.isUseComposite() || CompositeRoute.COMPOSITE_ROUTE_VALUE.equals(value)) {
            return CompositeRoute.COMPOSITE_IMPL;
        }
        if (routeType.isUseAggregation() || AggregationRoute.AGGREGATION_ROUTE_VALUE.equals(value)) {
            return AggregationRoute.AGGREGATION_IMPL;
        }
        if (routeType.isUseAssociation() || AssociationRoute.ASSOCIATION_ROUTE_VALUE.equals(value)) {
            return AssociationRoute.ASSOCIATION_IMPL;
        }
        if (routeType.isUseAllRelations() || AllRelationRoute.ALL_RELATIONS_ROUTE_VALUE.equals(value)) {
            return AllRelationRoute.ALL_RELATIONS_IMPL;
        }
        if (value == null || value.isEmpty()) {
            return null;
        }
        return new SimpleRoute(value);
    }

}
