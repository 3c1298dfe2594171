package com.veldetia.cose.hibernate;

import com.veldetia.cose.exceptions.PermissionDeniedException;
import com.veldetia.cose.hibernate.versions.persistence.DomainObjectTablePerClassPersister;
import com.veldetia.cose.security.PermissionAction;
import com.veldetia.cose.security.PermissionBuilder;
import com.veldetia.cose.security.PermissionUtilities;

import java.text.MessageFormat;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MappingException;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.loader.entity.AbstractEntityLoader;
import org.hibernate.loader.entity.BatchingEntityLoader;
import org.hibernate.loader.entity.EntityLoader;
import org.hibernate.loader.entity.UniqueEntityLoader;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.type.Type;

/**
 * Unversioned entities are always treated as mutable. Their loaders are replaced or wrapped so
 * that every read goes through data-level security.
 */
public class UnversionedDomainObjectTablePerClassPersister extends DomainObjectTablePerClassPersister
{

    public UnversionedDomainObjectTablePerClassPersister(final PersistentClass persistentClass, final EntityRegionAccessStrategy cache,
                                                         final SessionFactoryImplementor factory, final Mapping mapping)
        throws HibernateException
    {
        super(persistentClass, cache, factory, mapping);
    }

    /**
     * Unversioned entity is mutable
     */
    @Override
    public boolean hasMutableProperties()
    {
        return true;
    }

    /**
     * We override {@link #findDirty(Object[], Object[], Object, SessionImplementor)} in order to check/handle data level security.
     * If an object is manipulated (either for modifying or for flushing) which requires Read and Write permissions on
     * itself in order to be updated, we also need Read and Write permissions on its back-references, otherwise it cannot be flushed.
     */
    @Override
    public int[] findDirty(final Object[] currentState, final Object[] previousState, final Object entity, final SessionImplementor session)
        throws HibernateException
    {
        // Super returns null when no property is dirty. That null decides whether back-references
        // are examined.
        final int[] dirtyProperties = super.findDirty(currentState, previousState, entity, session);
        //If using data-level security, we handle the changing for objects being saved, ensuring that nothing is indirectly changed when this entity is updated
        if (isUsingDataLevelSecurity())
        {
            List<Integer> dirtyBackReferences = null;
            if (entity instanceof UnversionedHibernateEntity)
            {
                final UnversionedHibernateEntity unversionedHibernateEntity = (UnversionedHibernateEntity) entity;
                // A deleted entity fails if any entity listed in its security delete issues is not
                // itself being deleted. Deleting it would otherwise update that entity indirectly.
                if (unversionedHibernateEntity.isDeleted())
                {
                    for (final HibernateEntity deleteIssues : unversionedHibernateEntity.getSecurityDeleteIssues().values())
                    {
                        //if there is an entity here which has or will be modified and which did not match our
                        //requirements for write access then we have a problem
                        if (deleteIssues instanceof UnversionedHibernateEntity)
                        {
                            final UnversionedHibernateEntity unversionedEntity = (UnversionedHibernateEntity) deleteIssues;
                            if (!unversionedEntity.isDeleted())
                            {
                                throw new PermissionDeniedException(MessageFormat.format("The current user cannot delete {0} "
                                + "because this will indirectly update a {1} with a relation to this object which requires read and update permissions on this class",
                                unversionedHibernateEntity.getDomainObject().getClass().getSimpleName(),
                                deleteIssues.getDomainObject().getClass().getSimpleName()),
                                new PermissionBuilder("object").addAction(PermissionAction.UPDATE).setInstance(deleteIssues.getDomainClass().getCanonicalName()));
                            }
                        }
                    }
                }
                //Check the back-references for infected objects i.e. objects that might be indirectly affected.
                if (dirtyProperties == null && !unversionedHibernateEntity.isDeleted())
                {
                    dirtyBackReferences = findDirtyBackReferences(currentState, previousState, unversionedHibernateEntity, session);
                }

                final boolean hasDirtyBackReferences = dirtyBackReferences != null && !dirtyBackReferences.isEmpty();
                if (dirtyProperties != null || hasDirtyBackReferences)
                {
                    boolean explicitChange = false;
                    if (dirtyProperties != null)
                    {
                        final String[] propertyNames = getPropertyNames();
                        for (final int i : dirtyProperties)
                        {
                            //We want to ignore changes in the lockVersion and only consider other changes
                            if (!"lockVersion".equals(propertyNames[i]))
                            {
                                explicitChange = true;
                                break;
                            }
                        }
                    }
                    // We must be checking permissions if the object or any of its back references need update
                    if ((explicitChange || hasDirtyBackReferences) && !unversionedHibernateEntity.isDeleted())
                    {
                        PermissionUtilities.checkUpdatePermitted(unversionedHibernateEntity.getDomainObject());
                    }
                }
            }
        }
        // The dirty set is returned unchanged. Dirty back-references can raise a permission
        // failure but never add properties to the flush.
        return dirtyProperties;
    }

    protected AbstractEntityLoader constructUniqueKeyLoader(final String[] uniqueKey, final Type uniqueKeyType, final int batchSize, final LockMode lockMode,
                                                            final SessionFactoryImplementor factory, final LoadQueryInfluencers loadQueryInfluencers)
    {
        // Unique-key loads also use UnversionedEntityLoader, which ties them to this persister.
        return new UnversionedEntityLoader(this, uniqueKey, uniqueKeyType, batchSize, lockMode, factory, loadQueryInfluencers);
    }

    @Override
    protected UniqueEntityLoader createEntityLoader(final LockMode lockMode, final LoadQueryInfluencers loadQueryInfluencers) throws MappingException
    {
        UniqueEntityLoader loader = super.createEntityLoader(lockMode, loadQueryInfluencers);
        // A plain EntityLoader from super is discarded and rebuilt as UnversionedEntityLoader. A
        // batching loader is wrapped instead. Any other loader type is returned untouched.
        if (loader instanceof EntityLoader)
        {
            loader = new UnversionedEntityLoader(this, lockMode, getFactory(), loadQueryInfluencers);
        }
        else if (loader instanceof BatchingEntityLoader)
        {
            loader = new UnversionedBatchingEntityLoader(this, (BatchingEntityLoader) loader);
        }
        return loader;
    }

    @Override
    protected UniqueEntityLoader createEntityLoader(final LockOptions lockOptions, final LoadQueryInfluencers loadQueryInfluencers) throws MappingException
    {
        // This mirrors the LockMode overload, so both creation paths give the same loader types.
        UniqueEntityLoader loader = super.createEntityLoader(lockOptions, loadQueryInfluencers);
        if (loader instanceof EntityLoader)
        {
            loader = new UnversionedEntityLoader(this, lockOptions, getFactory(), loadQueryInfluencers);
        }
        else if (loader instanceof BatchingEntityLoader)
        {
            loader = new UnversionedBatchingEntityLoader(this, (BatchingEntityLoader) loader);
        }
        return loader;
    }


}
