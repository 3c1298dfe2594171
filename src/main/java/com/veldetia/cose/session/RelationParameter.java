/*
 * Names a relation together with a set of classes to detach from it; the set is empty when only a
 * name is given.
 */
package com.veldetia.cose.session;

import java.util.HashSet;
import java.util.Set;

public class RelationParameter {

	private final String relationName;
	private final Set<Class<?>> typesToDetach;

	public RelationParameter(String relationName) {
		this.relationName = relationName;
		this.typesToDetach = new HashSet<Class<?>>();
	}

	/**
	 * Keeps the caller's set itself, so later changes to it show through getTypesToDetach.
	 */
	public RelationParameter(String relationName, Set<Class<?>> typesToDetach) {
		this.relationName = relationName;
		this.typesToDetach = typesToDetach;
	}

	/**
	 * Copies the arguments into a new set, so repeated classes collapse.
	 */
	public RelationParameter(String relationName, Class<?>... typesToDetach) {
		this.relationName = relationName;
		this.typesToDetach = new HashSet<Class<?>>();
		for (Class<?> clazz : typesToDetach) {
			this.typesToDetach.add(clazz);
		}
	}

	/**
	 * @return the relationName
	 */
	public String getRelationName() {
		return relationName;
	}

	/**
	 * @return the typesToDetach
	 */
	public Set<Class<?>> getTypesToDetach() {
		return typesToDetach;
	}

}
