package com.veldetia.cose.hibernate.versions.persistence;

import org.hibernate.HibernateException;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.mapping.PersistentClass;

/**
 * Persister of the REVISION table ({@link com.veldetia.cose.hibernate.versions.RevisionHibernateEntity}). A revision
 * is a plain {@link com.veldetia.cose.hibernate.HibernateEntity} with its own sequence id, so it gets the common domain
 * object persister (mapped-by lookup and the data-level security flag used by the delete listener).
 */
public class CustomRevisionPersister extends DomainObjectTablePerClassPersister
{

	public CustomRevisionPersister(final PersistentClass persistentClass, final EntityRegionAccessStrategy cacheAccessStrategy, final SessionFactoryImplementor factory, final Mapping mapping)
			throws HibernateException
	{
		super(persistentClass, cacheAccessStrategy, factory, mapping);
	}
}
