/*
 * Union-subclass entity persister that passes its constructor arguments to
 * UnionSubclassEntityPersister unchanged and overrides nothing, so it behaves as its superclass
 * under a separate type.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import org.hibernate.HibernateException;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.persister.entity.UnionSubclassEntityPersister;

public class VersionedLobPersister extends UnionSubclassEntityPersister
{

	public VersionedLobPersister(final PersistentClass persistentClass, final EntityRegionAccessStrategy cacheAccessStrategy, final SessionFactoryImplementor factory, final Mapping mapping)
			throws HibernateException
	{
		super(persistentClass, cacheAccessStrategy, factory, mapping);
	}
}
