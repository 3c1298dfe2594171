package com.veldetia.cose.annotations;

/**
 * Marker annotation for generated domain objects.
 */
public @interface Generated {

}
