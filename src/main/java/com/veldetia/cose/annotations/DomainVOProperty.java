/*
 * Field annotation with two string elements, both empty by default; default retention hides it
 * from runtime reflection.
 */
package com.veldetia.cose.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(value={ElementType.FIELD})
public @interface DomainVOProperty {
	String defaultValue() default "";
	
	String changed() default "";
}
