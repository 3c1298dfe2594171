package com.veldetia.cose.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks which classes are part of the value object model.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ValueObject {

}
