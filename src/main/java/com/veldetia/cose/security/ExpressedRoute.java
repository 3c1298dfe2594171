package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.model.DomainObject;

import java.util.List;

/**
 * Route which expresses explicit routes the permission checker must take. These
 * expressions could be determined by any logic the
 * {@link #determineRoutes(DomainObject, COSEModel)} method needs in order to
 * return a collection on alternative routes from the object.
 */
public abstract class ExpressedRoute extends Route {

    /**
     * Determine from the current object any routes
     *
     * @param object The current object to determine routes from
     * @param model  The model the object belongs to
     * @return The collection of routes from the object.
     */
    public abstract List<Route> determineRoutes(DomainObject object, COSEModel model);

    @Override
    public boolean isSimple() {
        // Always false, because the real routes depend on the object and model and come from
        // determineRoutes.
        return false;
    }

}
