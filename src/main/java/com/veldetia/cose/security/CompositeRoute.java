package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.model.DomainObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Route that suggests that the permission is held by the composite (or owning)
 * objects.
 */
public abstract class CompositeRoute extends ExpressedRoute {

	public static final String COMPOSITE_ROUTE_VALUE = "$useComposite";

	/**
	 * This is a shared instance; the nested subclass exists only because this class is abstract.
	 */
	public static final CompositeRoute COMPOSITE_IMPL = new CompositeRouteImpl();

	/**
	 * Includes a simple route for each composite relation
	 */
	@Override
	public List<Route> determineRoutes(DomainObject object, COSEModel model) {
		List<Route> routes = new ArrayList<Route>();
		// Adds one SimpleRoute per composite parent relation, in the entity's order; an entity
		// with no composite parents gives an empty list.
		for (String compositeRelation : object.getEntity()
				.getCompositeParentRelations()) {
			routes.add(new SimpleRoute(compositeRelation));
		}
		return routes;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CompositeRoute(")
				.append(COMPOSITE_ROUTE_VALUE).append(")");
		return sb.toString();
	}

	private static class CompositeRouteImpl extends CompositeRoute {

	}

}
