package com.veldetia.cose.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
/**
 * Used to specify indexes on database table columns for relationships when using join tables.
 */
public @interface JoinTableIndex {

	// name has no default and must be given at every use. columnNames defaults to an empty array.
	String name();
	String[] columnNames() default {};
	
}
