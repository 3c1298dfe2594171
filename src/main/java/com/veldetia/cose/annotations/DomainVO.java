/*
 * Marker annotation for types; with default retention it stays in class files but is not visible
 * to runtime reflection.
 */
package com.veldetia.cose.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(value={ElementType.TYPE})
public @interface DomainVO {
}
