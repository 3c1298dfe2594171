package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.VersionedHibernateEntity;

/**
 * Refreshes an entity in the persistence context.
 */
public interface PersistenceContextRefresher {
	/**
	 * Re-associates the entity with the current persistence context.
	 * @return an updated instance in the persistence context  
	 */
	VersionedHibernateEntity reassociate();
}
