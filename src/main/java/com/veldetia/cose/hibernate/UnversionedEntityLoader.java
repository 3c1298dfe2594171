/*
 * Hibernate entity loader for the unversioned persister: construction is forwarded unchanged to
 * EntityLoader, and only the load step is overridden. After the superclass reads and hydrates the
 * row, the loader checks whether the persister uses data-level security and, if so, hands a loaded
 * HibernateEntity to HibernateSecurityUtils.blockReadIfNecessary. Blocking marks the entity rather
 * than failing the load, so the object is still returned.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.hibernate.utils.HibernateSecurityUtils;
import com.veldetia.cose.hibernate.versions.persistence.DomainObjectTablePerClassPersister;

import java.io.Serializable;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MappingException;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.loader.entity.EntityLoader;
import org.hibernate.type.Type;

/**
 * Hibernate {@link EntityLoader} for unversioned entities. When loading data it will check for data-level security,
 * blocking the data if necessary.
 * 
 * @see UnversionedBatchingEntityLoader
 */
public class UnversionedEntityLoader extends EntityLoader
{
    /**
     * Three constructors mirror EntityLoader's: by id with a lock mode, by id with lock options,
     * and by unique key.
     */
    public UnversionedEntityLoader(final UnversionedDomainObjectTablePerClassPersister persister, final LockMode lockMode,
                                   final SessionFactoryImplementor factory, final LoadQueryInfluencers loadQueryInfluencers)
        throws MappingException
    {
        super(persister, lockMode, factory, loadQueryInfluencers);
    }

    public UnversionedEntityLoader(final UnversionedDomainObjectTablePerClassPersister persister, final LockOptions lockOptions,
                                   final SessionFactoryImplementor factory, final LoadQueryInfluencers loadQueryInfluencers)
        throws MappingException
    {
        super(persister, lockOptions, factory, loadQueryInfluencers);
    }

    /**
     * Loads by the given unique-key columns instead of the id; batchSize is passed on unchanged.
     */
    public UnversionedEntityLoader(final UnversionedDomainObjectTablePerClassPersister persister, final String[] uniqueKey,
                                   final Type uniqueKeyType, final int batchSize, final LockMode lockMode,
                                   final SessionFactoryImplementor factory, final LoadQueryInfluencers loadQueryInfluencers)
        throws MappingException
    {
        super(persister, uniqueKey, uniqueKeyType, batchSize, lockMode, factory, loadQueryInfluencers);
    }

    /**
     * Every load (by id or by unique key) ends here: loads normally, then blocks the read if necessary.
     */
    @Override
    protected Object load(final SessionImplementor session, final Object id, final Object optionalObject,
                          final Serializable optionalId, final LockOptions lockOptions)
    {
        // The superclass does the SQL and hydration; the result is null when no row matches.
        final Object result = super.load(session, id, optionalObject, optionalId, lockOptions);
        // The persister flag is checked first; a null result or one that is not a HibernateEntity
        // fails the instanceof test and is returned untouched.
        if (((DomainObjectTablePerClassPersister) persister).isUsingDataLevelSecurity() && result instanceof HibernateEntity)
        {
            // This may only mark the entity as not readable; it is still returned, and the denial
            // shows up later when its properties are read.
            HibernateSecurityUtils.blockReadIfNecessary((HibernateEntity) result);
        }
        // The same object the superclass produced, whether or not it was marked.
        return result;
    }
}
