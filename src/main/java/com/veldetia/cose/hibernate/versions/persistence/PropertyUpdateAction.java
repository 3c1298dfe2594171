/*
 * Records, for one revision key and entity, an old and a new value per property, sorted by
 * property name. update stores the pair and returns this so calls can be chained. mergeWith brings
 * in another action's properties that this one lacks. getOptlock works out the entity's lock
 * version.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Contains property update from an old value into a new value. <br>
 * Actually not a value but Map of values where are stored original, not changed values, and value to be updated. <br>
 * Supports multiple updates of the same property.
 */
public class PropertyUpdateAction {

	
	public static class Values {
		private Object oldValue;
		private Object newValue;

		public Values(Object oldValue, Object newValue) {
			super();
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		public Object getOldValue() {
			return oldValue;
		}

		public void setOldValue(Object oldValue) {
			this.oldValue = oldValue;
		}

		public Object getNewValue() {
			return newValue;
		}

		public void setNewValue(Object newValue) {
			this.newValue = newValue;
		}

		@Override
		public String toString() {
			return "Value [OldValue: " + oldValue + ", NewValue: " + newValue + "]";
		}
	}

	private RevisionKey keyToUpdate;
	private VersionedHibernateEntity entity;
	private SortedMap<String, Values> values = new TreeMap<String, Values>();
	
	public PropertyUpdateAction(RevisionKey keyToUpdate, VersionedHibernateEntity entity) {
		super();
		this.keyToUpdate = keyToUpdate;
		this.entity = entity;
	}
	
	public SortedMap<String, Values> getValues() {
		return values;
	}

	public PropertyUpdateAction update(String propertyName, Object newValue, Object oldValue) {
		Values update = new Values(oldValue, newValue);
		// Updating the same property again replaces the earlier pair, old value included.
		values.put(propertyName, update);
		return this;
	}

	/**
	 * Merges other updates to this updates, this updates prevail  
	 * @param oldUpdateAction another update to merge
	 */
	public void mergeWith(PropertyUpdateAction oldUpdateAction) {
		for (Map.Entry<String, Values> oldUpdates : oldUpdateAction.values.entrySet()) {
			Values existingUpdate = values.get(oldUpdates.getKey());
			if (existingUpdate!=null) {
				existingUpdate.setOldValue(existingUpdate.getOldValue()); // this.oldValue prevails
			} else {
				// The other action's Values object is stored as is, so both actions share it and
				// later setter calls show in both.
				values.put(oldUpdates.getKey(), oldUpdates.getValue());
			}
		}
	}

	public RevisionKey getKeyToUpdate() {
		return keyToUpdate;
	}

	/**
	 * Checks, in order, the overridden lock version, then the version from the session factory's
	 * persister for the entity class, then the entity's lock version; the persister's version must
	 * be an Integer. A null entity or session, or no version found, gives null. With
	 * incrementOptlock, an overridden version of 4 yields 5.
	 */
	public Integer getOptlock(SessionImplementor session, boolean incrementOptlock) {
		Integer optlock = null;
		if (entity!=null && session!=null) {
			if (entity.getRevisionKey().getOverriddenLockVersion()!=null) {
				optlock = entity.getRevisionKey().getOverriddenLockVersion(); 
			} else {
				EntityPersister persister = session.getFactory().getEntityPersister(entity.getClass().getCanonicalName());
				if (persister!=null) {
					optlock = (Integer)persister.getVersion(entity, session.getEntityMode());
				}
				if (optlock==null) {
					optlock = entity.getLockVersion();
				}
			}
			if (incrementOptlock && optlock!=null) {
				optlock ++;
			}
		}
		return optlock;
	}

	public VersionedHibernateEntity getEntity() {
		return entity;
	}
}
