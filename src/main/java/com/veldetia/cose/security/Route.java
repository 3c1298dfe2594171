package com.veldetia.cose.security;

/**
 * A route that the permission checker may follow from an object to the objects holding the permission.
 *
 * @see SimpleRoute
 * @see ExpressedRoute
 * @see InheritRoute
 * @see PermissionRouting
 */
public abstract class Route {

    /**
     * @return true if the route is a single relation ({@link SimpleRoute}), false if it needs to be expanded into
     *         simple routes first
     */
    public abstract boolean isSimple();

}
