/*
 * Wraps an iterator over entities and yields each entity's domain object, cast unchecked to E.
 * remove is passed to the underlying iterator only when supportsRemove was true; otherwise it
 * throws UnsupportedOperationException.
 */
package com.veldetia.cose.model;

import com.veldetia.cose.entity.InventoryEntity;

import java.util.Iterator;

public class DomainObjectIterator<E extends DomainObject> implements Iterator<E> {
	
	private Iterator<? extends InventoryEntity> entityIterator;
	private final boolean supportsRemove;
	
	public DomainObjectIterator(Iterator<? extends InventoryEntity> entityIterator, boolean supportsRemove) {
		this.entityIterator = entityIterator;
		this.supportsRemove = supportsRemove;
	}
	
	@Override
	public boolean hasNext() {
		return entityIterator.hasNext();
	}
	
	@Override
	public E next() {
		InventoryEntity entity = entityIterator.next();
		return (E) entity.getDomainObject();
	}
	
	@Override
	public void remove() {
		if (supportsRemove) {
		entityIterator.remove();			
		} else {
			throw new UnsupportedOperationException();
		}
	}
}
