/*
 * Presents an entity set as domain objects owned through a named relation, with all behaviour
 * inherited.
 */
package com.veldetia.cose.model;

import com.veldetia.cose.entity.InventoryEntity;

import java.util.Set;

public class DomainObjectSet<E extends DomainObject, F extends InventoryEntity> 
									extends DomainObjectCollection<E, F> implements Set<E> {

	public DomainObjectSet(Set<F> entitySet,
			DomainObject domainObject, String relationName) throws IllegalArgumentException {
		super(entitySet, domainObject, relationName);
	}
}
