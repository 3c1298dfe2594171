/*
 * Wraps a Hibernate batching loader so that data-level security is applied after each load. Both
 * load variants delegate to the wrapped loader first. Then, only if the persister uses data-level
 * security and the result is a HibernateEntity, they pass it to blockReadIfNecessary before
 * returning it. Any other result, including null, is returned unchanged.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.hibernate.utils.HibernateSecurityUtils;
import com.veldetia.cose.hibernate.versions.persistence.DomainObjectTablePerClassPersister;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.LockOptions;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.loader.entity.BatchingEntityLoader;
import org.hibernate.loader.entity.UniqueEntityLoader;

/**
 * Simple wrapper that modifies the behaviour of a Hibernate {@link BatchingEntityLoader}. When loading data it
 * will check for data-level security, blocking the data if necessary.
 */
public class UnversionedBatchingEntityLoader implements UniqueEntityLoader
{
    private final BatchingEntityLoader batchingEntityLoader;
    /**
     * Checked on every load rather than once at construction, so the security setting is read at
     * load time.
     */
    private final DomainObjectTablePerClassPersister persister;

    public UnversionedBatchingEntityLoader(final DomainObjectTablePerClassPersister persister, final BatchingEntityLoader originalLoader)
    {
        this.batchingEntityLoader = originalLoader;
        this.persister = persister;
    }

    @Override
    public Object load(final Serializable id, final Object optionalObject, final SessionImplementor session) throws HibernateException
    {
        // The check needs the loaded instance, so it can only run after the delegate returns. A
        // null result fails the instanceof test and skips the check.
        final Object result = batchingEntityLoader.load(id, optionalObject, session);
        if (persister.isUsingDataLevelSecurity() && result instanceof HibernateEntity)
        {
            HibernateSecurityUtils.blockReadIfNecessary((HibernateEntity) result);
        }
        return result;
    }

    @Override
    public Object load(final Serializable id, final Object optionalObject, final SessionImplementor session, final LockOptions lockOptions)
    {
        // Same as the other overload, with lock options passed through, so locked loads are
        // checked too.
        final Object result = batchingEntityLoader.load(id, optionalObject, session, lockOptions);
        if (persister.isUsingDataLevelSecurity() && result instanceof HibernateEntity)
        {
            HibernateSecurityUtils.blockReadIfNecessary((HibernateEntity) result);
        }
        return result;
    }
}
