/*
 * Pools inventory entities grouped by their exact runtime class and hands them out in batches.
 * Callers add and remove entities. getBatch collects a starting entity plus pooled entities of the
 * same class, then of its subclasses and superclasses, up to a size limit. createBatch then
 * removes whatever was batched from the pool. The map only holds non-empty groups: a group is
 * created only on an add, and remove drops a group once its last member leaves.
 */
package com.veldetia.cose.utils;

import com.veldetia.cose.entity.InventoryEntity;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class EntityBatchPool {
	/**
	 * Keyed by getClass(), so a subclass instance never lands in its superclass's group.
	 */
	private Map<Class<? extends InventoryEntity>,Set<InventoryEntity>> groupObjectsByClass = new HashMap<Class<? extends InventoryEntity>, Set<InventoryEntity>>(); 
	
	/**
	 * Returns false when the entity is already pooled, since groups are hash sets.
	 */
	public boolean add(InventoryEntity object) {
		return getGroupCreateIfNeeded(object.getClass()).add(object);
	}
	
	public void addAll(Collection<? extends InventoryEntity> objects) {
		for(InventoryEntity object : objects)
			add(object);
	}
	
	public boolean remove(InventoryEntity object) {
		Set<InventoryEntity> group = groupObjectsByClass.get(object.getClass());
		boolean remove = false;
		if(group != null) {
			remove = group.remove(object);
			if(remove && group.isEmpty())
				groupObjectsByClass.remove(object.getClass());
		}
		return remove;		
	}
	
	public void removeAll(Collection<? extends InventoryEntity> objects) {
		for(InventoryEntity object : objects)
			remove(object);
	}
	
	/**
	 * Example with maxSize 3, a starting B, one other pooled B and superclass A holding five: the
	 * B group brings the batch to 2, the candidate loop adds one A to reach 3, and the batch's
	 * class becomes A.
	 */
	public EntityBatch getBatch(final InventoryEntity startingObject, final int maxSize) {
		Set<InventoryEntity> batch = new HashSet<InventoryEntity>();
		final Class<? extends InventoryEntity> startingClass = startingObject.getClass();
		batch.add(startingObject);
		// With a limit of 0 or 1 the batch is just the starting entity, which is still removed
		// from the pool.
		if(maxSize <= 1) {
			return createBatch(batch, startingClass);
		}
		Class<? extends InventoryEntity> greatestClassUsed = startingClass;
		
		Set<InventoryEntity> givenClassGroup = groupObjectsByClass.get(startingClass);
		if(givenClassGroup != null && !givenClassGroup.isEmpty()) {
			addToBatch(batch, givenClassGroup, maxSize);
		}
		
		if(batch.size() >= maxSize) {
			return createBatch(batch, greatestClassUsed);
		}
		
		// Candidates are the pooled classes that are supertypes or subtypes of the starting class;
		// the comparator sorts subtypes before the starting class and supertypes after it.
		SortedSet<Class<? extends InventoryEntity>> groupableCandidates = findBatchCandidates(startingClass);
		Iterator<Class<? extends InventoryEntity>> itr = groupableCandidates.iterator();
		boolean seenStartingClass = false;
		while(itr.hasNext()) {
			Class<? extends InventoryEntity> nextClass = itr.next();
			if(nextClass.equals(startingClass)) {
				seenStartingClass = true; 
				continue;
			}
			Set<InventoryEntity> nextClassGroup = groupObjectsByClass.get(nextClass);
			if(nextClassGroup.isEmpty())
				continue;
			addToBatch(batch, nextClassGroup, maxSize);
			// Only classes met after the starting class, its supertypes, raise the batch class;
			// added subtypes leave it unchanged.
			if(seenStartingClass)
				greatestClassUsed = nextClass;
			if(batch.size() == maxSize)
				break;
		}
		return createBatch(batch, greatestClassUsed);
	}
	
	private Set<InventoryEntity> getGroupCreateIfNeeded(Class<? extends InventoryEntity> clazz) {
		Set<InventoryEntity> group = groupObjectsByClass.get(clazz);
		if(group == null) {
			group = new HashSet<InventoryEntity>();
			groupObjectsByClass.put(clazz, group);
			group = groupObjectsByClass.get(clazz);
		}
		return group;
	}
	
	private SortedSet<Class<? extends InventoryEntity>> findBatchCandidates(Class<? extends InventoryEntity> startingClass) {
		SortedSet<Class<? extends InventoryEntity>> groupableCandidates = new TreeSet<Class<? extends InventoryEntity>>(superClassComparator);
		for(Class<? extends InventoryEntity> groupedClass : groupObjectsByClass.keySet()) {
			if(groupedClass.isAssignableFrom(startingClass) ||
			   startingClass.isAssignableFrom(groupedClass)) {

				groupableCandidates.add(groupedClass);
			}
		}
		
		return groupableCandidates;	
	}
	
	private void addToBatch(Set<InventoryEntity> batch, Set<InventoryEntity> toAdd, final int maxSize) {
		if(batch.size() == maxSize)
			return;
		for(InventoryEntity obj : toAdd) {
			batch.add(obj);
			if(batch.size() == maxSize)
				break;
		}
	}
	
	/**
	 * Removing the batched entities here means later getBatch calls no longer see them.
	 */
	private EntityBatch createBatch(Set<InventoryEntity> batch, Class<? extends InventoryEntity> greatestClass) {
		EntityBatch result = new EntityBatch(greatestClass, batch);
		removeAll(batch);
		return result;
	}
	
	public int size() {
		int size = 0;
		for(Set<InventoryEntity> group : groupObjectsByClass.values())
			size += group.size();
		return size;		
	}
	
	private static Comparator<Class<? extends InventoryEntity>> superClassComparator = new Comparator<Class<? extends InventoryEntity>>() {
		@Override
		public int compare(Class<? extends InventoryEntity> arg0,
				Class<? extends InventoryEntity> arg1) {
			// The class assignable from the other, its supertype, compares greater.
			if(arg0.isAssignableFrom(arg1))
				return 1;
			return -1;
		}
	};
}
