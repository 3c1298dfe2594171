/*
 * Runtime type annotation listing DomainObject subclasses; the classes element has no default, so
 * each use of the annotation must supply it.
 */
package com.veldetia.cose.annotations;

import com.veldetia.cose.model.DomainObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface OverrideDomainObjects {
	Class<? extends DomainObject>[] classes();
}
