/*
 * Resolves an inherit route into concrete routes taken from the nearest superclass routing in the
 * model, starting from the object's runtime class. When that routing itself contains inherit
 * routes, it keeps climbing from the class that owns that routing. The class-target and
 * relation-target entry points differ only in the target they pass, which decides whether class,
 * relation or global routes are read. INHERIT_IMPL is a shared instance for routing
 * configurations.
 */
package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.model.DomainObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Route that represents inheriting permissions routing from the routing mapped
 * to the owning object's super classes.
 */
public abstract class InheritRoute extends Route {

	public static final String INHERIT_ROUTE_VALUE = "$useInherited";

	public static final InheritRoute INHERIT_IMPL = new InheritRouteImpl();

	public List<Route> getInheritedRoutesByTargetClass(DomainObject object,
			COSEModel model, Class<?> target) {
		return inheritRoutesForTarget(object, object.getClass(), model, target);
	}

	public List<Route> getInheritedRoutesByTargetRelationship(
			DomainObject object, COSEModel model, String target) {
		return inheritRoutesForTarget(object, object.getClass(), model, target);
	}

	private List<Route> inheritRoutesForTarget(DomainObject object, Class<?> baseClass,
			COSEModel model, Object target) {
		List<Route> inheritedRoutes = new ArrayList<Route>();
		// When the model returns no routing for a superclass of baseClass, the result is an empty
		// list.
		PermissionRouting inheritedRouting = model.getFirstSuperClassRouting(baseClass);
		if (inheritedRouting != null) {
			List<Route> routes = getRoutesByUnknownTarget(inheritedRouting, target);
			for(Route route : routes){
				// A nested inherit route is replaced by the routes one level further up, starting
				// from the owning class of the routing just found, so chains resolve to
				// non-inherit routes only.
				if(route instanceof InheritRoute){
					inheritedRoutes.addAll(inheritRoutesForTarget(object, inheritedRouting.getOwningClass(), model, target));
				}
				else{
					inheritedRoutes.add(route);
				}
			}
		}
		return inheritedRoutes;
	}

	@SuppressWarnings("unchecked")
	private List<Route> getRoutesByUnknownTarget(PermissionRouting routing,
			Object unknownTarget) {
		if (unknownTarget instanceof Class) {
			return routing.getRoutesByTargetClass((Class<? extends DomainObject>) unknownTarget);
		}
		if (unknownTarget instanceof String) {
			return routing.getRoutesByTargetRelationship((String) unknownTarget);
		}
		// Any target other than a Class or String, including null, reads the routing's global
		// routes.
		return routing.getGlobalRoutes();
	}

	@Override
	public boolean isSimple() {
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("InheritRoute(")
				.append(INHERIT_ROUTE_VALUE).append(")");
		return sb.toString();
	}

	private static class InheritRouteImpl extends InheritRoute {

	}

}
