package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.VersioningSession;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.PersistentClass;

/**
 * Persister of the REVISION table ({@link com.veldetia.cose.hibernate.versions.RevisionHibernateEntity}). A revision
 * is a plain {@link com.veldetia.cose.hibernate.HibernateEntity} with its own sequence id, so it gets the common domain
 * object persister (mapped-by lookup and the data-level security flag used by the delete listener). The dummy update
 * that {@link FlushMopUp#createMopUpQueue} queues for the revision runs the flush mop up in place of an UPDATE.
 */
public class CustomRevisionPersister extends DomainObjectTablePerClassPersister
{

	public CustomRevisionPersister(final PersistentClass persistentClass, final EntityRegionAccessStrategy cacheAccessStrategy, final SessionFactoryImplementor factory, final Mapping mapping)
			throws HibernateException
	{
		super(persistentClass, cacheAccessStrategy, factory, mapping);
	}

	@Override
	public void update(final Serializable id, final Object[] fields, final int[] dirtyFields, final boolean hasDirtyCollection, final Object[] oldFields,
			final Object oldVersion, final Object object, final Object rowId, final SessionImplementor session) throws HibernateException
	{
		// The dummy update is recognised by the snapshot's "name" value equal to DUMMY_QUEUE_NAME.
		// Without an old snapshot the update always goes the normal way.
		if (oldFields != null && FlushMopUp.DUMMY_QUEUE_NAME.equals(oldFields[getPropertyIndex("name")])) {
			VersioningSession versioningSession = ((RevisionHibernateEntity) object).getVersioningSession();
			// Only VersioningSessionImpl exposes the flush mop up. With any other session nothing
			// runs, yet no UPDATE is issued either.
			if (versioningSession instanceof VersioningSessionImpl) {
				((VersioningSessionImpl) versioningSession).getFlushMopUp().executeMopUp();
			}
			// Returning here means no SQL UPDATE is ever issued for the dummy revision row.
			return;
		}
		super.update(id, fields, dirtyFields, hasDirtyCollection, oldFields, oldVersion, object, rowId, session);
	}
}
