/*
 * A FieldFilter that holds a set of classes; its field name stays unset, because the constructor
 * calls only the no-argument superclass constructor.
 */
package com.veldetia.cose.utils.vo;

import java.util.Set;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * Restricts the results to objects of the given classes
 */
@FlexEntity
public class ClassFieldFilter extends FieldFilter {

	private static final long serialVersionUID = 1L;

	private Set<Class<?>> classes;

	public ClassFieldFilter(Set<Class<?>> classes) {
		this.classes = classes;
	}

	/**
	 * False for a null set as well as for an empty one.
	 */
	public boolean hasClasses() {
		return classes != null && !classes.isEmpty();
	}

	public Set<Class<?>> getClasses() {
		return classes;
	}
}
