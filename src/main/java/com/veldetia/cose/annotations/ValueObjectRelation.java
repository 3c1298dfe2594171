/*
 * Runtime annotation carrying min and max bounds, both -1 by default, plus a read-only flag that
 * defaults to false.
 */
package com.veldetia.cose.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ValueObjectRelation {

	int min() default -1;
	int max() default -1;
	boolean readOnly() default false;
	
}
