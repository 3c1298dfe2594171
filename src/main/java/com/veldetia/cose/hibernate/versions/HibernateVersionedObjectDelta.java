/*
 * Resolves a versioned object as it exists in a source or target query context, which is a branch
 * or a revision. It builds the Hibernate key for the context and loads the entity through the
 * session. findByReference maps the reference's class name to a domain class and entity class,
 * builds a plain id or a RevisionKey through getKey, loads the entity and tags it with the
 * querying branch or revision. The target object is cached after first resolution and includes
 * deleted objects. The source object is resolved again on every call and excludes deleted ones.
 */
package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.VersionedContextDelta;
import com.veldetia.cose.versions.VersionedQueryContext;
import com.veldetia.cose.versions.Versioning;

import java.io.Serializable;

/**
 * Hibernate based delta of a versioned object between a source and a target
 * query context (branch or revision).
 */
class HibernateVersionedObjectDelta<T extends VersionedDomainObject>
        extends VersionedContextDelta<T>
{
    final HibernateDomainManager hibernateDomainManager;

    HibernateVersionedObjectDelta(DomainManager domainManager,
                                  DomainObjectReference domainObjectReference,
                                  VersionedQueryContext sourceBranch,
                                  VersionedQueryContext targetBranch)
    {
        this(domainManager, domainObjectReference, sourceBranch, targetBranch, false);
    }

    HibernateVersionedObjectDelta(DomainManager domainManager,
                                  DomainObjectReference domainObjectReference,
                                  VersionedQueryContext sourceBranch,
                                  VersionedQueryContext targetBranch,
                                  boolean isFollowComposite)
    {
        super(domainManager, domainObjectReference, sourceBranch, targetBranch, isFollowComposite);
        // Construction fails for any domain manager that is not a HibernateDomainManager, since
        // loading needs its session and versioning session.
        if (domainManager instanceof HibernateDomainManager)
        {
            hibernateDomainManager = (HibernateDomainManager) domainManager;
        }
        else
        {
            throw new COSERuntimeException(
                    "HibernateVersionedObjectDelta cannot be used without a HibernateDomainManager");
        }
    }

    public T getSourceObject()
    {
        // Recomputed on every call, overwriting the field; a deleted source yields null.
        sourceObject = findByReference(sourceContext, false);
        return sourceObject;
    }

    public T getTargetObject()
    {
        // Once resolved to a non-null object the target is reused; a null result is retried on the
        // next call.
        if (targetObject != null)
        {
            return targetObject;
        }
        targetObject = findByReference(targetContext, true);
        return targetObject;
    }

    private T findByReference(VersionedQueryContext context, boolean includeDeleted)
    {
        // The reference's class name is looked up in the realm model's class map, and the entity
        // class is derived from that domain class.
        Class<? extends DomainObject> domainClass =
                (Class) hibernateDomainManager.getOwningRealm().getModel().getAllClasses().get(
                domainObjectReference.getDomainClassName());
        Class<? extends InventoryEntity> entityClass =
                hibernateDomainManager.getOwningRealm().getModel().getEntityClass(
                domainClass);
        Serializable key =
                getKey(
                domainClass,
                COSEModel.getEntityPrimaryKey(domainObjectReference.getDomainObjectId()),
                context, includeDeleted);
        // Loaded by entity class and key: a plain long for unversioned classes, a RevisionKey for
        // versioned ones.
        InventoryEntity entityObject =
                (InventoryEntity) hibernateDomainManager.getHibernateSession().get(
                entityClass, key);
        T result = null;
        // Only versioned entities produce a result; a found unversioned entity still yields null.
        if ((entityObject != null)
                && (entityObject instanceof VersionedHibernateEntity))
        {
            if (includeDeleted || !((VersionedHibernateEntity) entityObject).isDeleted())
            {
                Branch qb = (context instanceof Branch) ? (Branch) context
                        : null;
                Revision qr = (context instanceof Revision) ? (Revision) context
                        : null;
                // A branch context passes a null revision and a revision context a null branch;
                // the entity returned replaces the loaded one.
                entityObject =
                        hibernateDomainManager
                        .addQueryingBranchOrRevision(
                        (VersionedHibernateEntity) entityObject, qb, qr);
                ((VersionedHibernateEntity) entityObject).getRevisionKey().
                        setIncludeDeleted(includeDeleted);
                // A deleted entity reaches this point only when includeDeleted is true, and it is
                // then marked as undeleting.
                if (((VersionedHibernateEntity) entityObject).isDeleted())
                {
                    ((VersionedHibernateEntity) entityObject).getRevisionKey().
                            setUndeleting(true);
                }
                result = (T) entityObject.getDomainObject();
            }
        }
        return result;
    }

    private <C> Serializable getKey(Class<C> domainClass, long objectId,
                                    VersionedQueryContext context, boolean includeDeleted)
    {
        // Unversioned classes use the raw id. Versioned classes get a RevisionKey that carries the
        // versioning session, the querying branch and the deleted flag.
        boolean versioned = Versioning.isVersioned(domainClass);
        Serializable key;
        if (!versioned)
        {
            key = objectId;
        } else
        {
            RevisionKey revisionKey = new RevisionKey(objectId, null);
            revisionKey.setVersioningSession(hibernateDomainManager.getVersioningSession());
            if (context instanceof Branch)
            {
                revisionKey.setQueryingBranch(
                        (BranchHibernateEntity) ((Branch) context).getEntity());
            } else if (context instanceof Revision)
            {
                revisionKey.setQueryingRevision(
                        (RevisionHibernateEntity) ((Revision) context).getEntity());
                // A revision context also sets its revision's branch as the querying branch; other
                // context types set neither.
                revisionKey.setQueryingBranch(
                        (BranchHibernateEntity) ((Revision) context).getEntity().getBranch());
            }
            revisionKey.setIncludeDeleted(includeDeleted);
            key = revisionKey;
        }
        return key;
    }
}
