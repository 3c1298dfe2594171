/*
 * Presents a list of entities as a list of domain objects. Reads unwrap each entity with
 * getDomainObject, and writes store element.getEntity() directly in the entity list given to the
 * constructor. List iterators, sublists and indexed addAll throw UnsupportedOperationException.
 */
package com.veldetia.cose.model;

import com.veldetia.cose.entity.InventoryEntity;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class DomainObjectList<E extends DomainObject, F extends InventoryEntity> 
									extends DomainObjectCollection<E, F> implements List<E> {
	
	private List<F> entityList;

	/**
	 * The superclass constructor runs before the null check, so a null list reaches it before
	 * IllegalArgumentException is thrown here.
	 */
	public DomainObjectList(List<F> entityList) throws IllegalArgumentException {
		// The domain objects in a domain object list does not maintain the parent domain object reference
		super(entityList, null, null);
		if (entityList != null) {
			this.entityList = entityList;
		} else {
			throw new IllegalArgumentException(" entityList is NULL ");
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public E get(int index) {
		InventoryEntity entity = entityList.get(index);
		return (E) entity.getDomainObject();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E set(int index, E element) {
		// Returns the domain object of the entity that was replaced, not of the one stored.
		F entity = (F) element.getEntity();
		return (E) entityList.set(
				index, entity).getDomainObject();
	}

	@Override
	public void add(int index, E element) {
		entityList.add(index, (F) element.getEntity());		
	}
	
	@Override
	public E remove(int index) {
		F entity = entityList.remove(index);
		return (E) entity.getDomainObject();
	}

	/**
	 * The argument is cast to DomainObject and its entity is searched for. Another type throws
	 * ClassCastException, and null throws NullPointerException.
	 */
	@Override
	public int indexOf(Object o) {
		return entityList.indexOf(((DomainObject)o).getEntity());
	}

	@Override
	public int lastIndexOf(Object o) {
		return entityList.lastIndexOf(((DomainObject)o).getEntity());
	}

	@Override
	public ListIterator<E> listIterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}
}
