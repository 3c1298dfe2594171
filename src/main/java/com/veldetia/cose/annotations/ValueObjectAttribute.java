package com.veldetia.cose.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ValueObjectAttribute {

	/**
	 * Whether the value object attribute is read only.
	 */
	boolean readOnly() default false;
}
