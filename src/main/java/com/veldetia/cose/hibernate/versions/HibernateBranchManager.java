/*
 * Manages branches over a Hibernate session: it closes a branch, lists a branch's starting objects
 * and the branches that start from an object, and finds the open versions of a versioned object
 * across branches. Closing a branch moves the persistence branch if needed, gathers starting
 * objects, removes enabled locks, records a closing revision and then recalculates discrepancies.
 * Open-version lookups share two queue-and-cache pairs, one for plain lookups and one for
 * parent-or-branch lookups, which addBatchOpenVersions fills with pending entities. Each uncached
 * lookup takes a batch of up to batchLimit ids and runs one HQL query for all of them. Its results
 * are cached per entity so later lookups for the same entities skip the query, and plain lookups
 * are reduced by filterResults to one entity per querying branch.
 */
package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.LockEntity;
import com.veldetia.cose.exceptions.BranchException;
import com.veldetia.cose.exceptions.LockException;
import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.versions.persistence.HibernateDiscrepancyWorkerProvider;
import com.veldetia.cose.model.DiscrepancyManager;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectList;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.utils.EntityBatch;
import com.veldetia.cose.utils.EntityBatchPool;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.OpenVersionsBatchResults;
import com.veldetia.cose.versions.TemporaryObjectReference;
import com.veldetia.cose.versions.VersionedContextDelta;
import com.veldetia.cose.versions.VersionedObjectDelta;
import com.veldetia.cose.versions.VersionedQueryContext;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.event.EventSource;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.util.PropertiesHelper;

public class HibernateBranchManager implements BranchManager
{
    private final HibernateDomainManager domainManager;
    private Branch mergeSourceBranch;
    /**
     * Entities waiting for a batched plain open-version query; filled by addBatchOpenVersions and
     * drained by queryForAllCurrentVersions.
     */
    private final EntityBatchPool batchQueue = new EntityBatchPool();
    /**
     * Cache of versions already fetched by batched plain queries, consulted before any new query
     * is built.
     */
    private final OpenVersionsBatchResults<VersionedHibernateEntity> batchedResults = new OpenVersionsBatchResults<VersionedHibernateEntity>();
    /**
     * Separate queue for parent-only or include-branch lookups, so their narrower query results
     * never mix with plain open-version results.
     */
    private final EntityBatchPool parentOrBranchBatchQueue = new EntityBatchPool();
    private final OpenVersionsBatchResults<VersionedHibernateEntity> parentOrBranchBatchedResults = new OpenVersionsBatchResults<VersionedHibernateEntity>();
    /**
     * Maximum number of ids taken into one batched query; 100 unless the realm property below
     * overrides it.
     */
    private int batchLimit = 100;

    public static final String COSE_GET_OPEN_VERSIONS_BATCH_LIMIT_SIZE = "cose.get_open_versions_batch_limit_size";

    HibernateBranchManager(HibernateDomainManager domainManager)
    {
        if (domainManager == null)
        {
            throw new IllegalArgumentException("HibernateBranchManager: missing domainManager");
        }
        this.domainManager = domainManager;
        // PropertiesHelper.getInt returns the current value (100) when the realm properties lack
        // the key.
        batchLimit = PropertiesHelper.getInt(COSE_GET_OPEN_VERSIONS_BATCH_LIMIT_SIZE, this.domainManager.getOwningRealm().getProperties(), batchLimit);

    }

    /**
     * @throws BranchException
     */
    public void closeBranch(Branch branch)
            throws BranchException
    {
        if (branch.isMainBranch())
        {
            throw new BranchException(
                    MessageFormat
                    .format(
                    "Cannot close main branch.  Branch id = {0}, name = {1}.",
                    branch.getObjectId(), branch.getName()));
        }
        /**
         * 0.If given branch is the persistence branch, set the parent branch as
         * the new persistence branch
         */
        Branch parentBranch = branch.getParentBranch();
        // The persistence branch is moved to the parent before the branch gets its closing
        // revision.
        if (domainManager.getPersistenceBranch().isEquivalent(branch))
        {
            domainManager.setPersistenceBranch(parentBranch);
        }
        /**
         * 1.Gather starting points for discrepancy calculation
         */
        List<VersionedObjectDelta<VersionedDomainObject>> startingObjectDeltas =
                domainManager.getBranchManager().getStartingObjects(branch);
        // Starting objects are collected before locks are removed and the branch is closed; deltas
        // whose target resolves to null are dropped.
        List<DomainObject> startingObjects = getTargetObjects(startingObjectDeltas);

        /**
         * 2.Unlock objects
         */
        unlockObjects(branch);
        /**
         * 3.Set the last revision of the branch as the closing revision for
         * this branch
         */
        Query lastRevisionQuery =
                domainManager.getHibernateSession().getNamedQuery(
                        "com.veldetia.cose.versions.Branch.findLastRevision");
        lastRevisionQuery.setParameter("branch", branch.getEntity());
        RevisionHibernateEntity lastRevision =
                (RevisionHibernateEntity) lastRevisionQuery.uniqueResult();
        long lastRevisionId;
        // A branch with no revision of its own is closed at its starting revision's id.
        if (lastRevision != null)
        {
            lastRevisionId = lastRevision.getObjectId();
        }
        else
        {
            lastRevisionId =
                    branch.getStartingRevision().getEntity().getObjectId();
        }
        branch.getEntity().setClosingRevision(lastRevisionId);
        /**
         * 4.Discrepancies calculation
         */
        Session session = domainManager.getHibernateSession();
        FlushMode previousFlushMode = session.getFlushMode();
        try
        {
            // Automatic flushing is suspended during discrepancy calculation; the finally block
            // restores the previous mode even if recalculation throws.
            session.setFlushMode(FlushMode.COMMIT);
            VersioningSession versioningSession = domainManager
                    .getVersioningSession();
            HibernateDiscrepancyWorkerProvider workerProvider =
                    new HibernateDiscrepancyWorkerProvider(
                    (EventSource) domainManager.getHibernateSession(),
                    domainManager, domainManager.getSessionConfiguration());
            DiscrepancyManager discrepancyManager =
                    new DiscrepancyManager(this, workerProvider,
                    domainManager.getSessionConfiguration(),
                    versioningSession.getOpenRevision(), null);
            // The open revision of the versioning session is handed to the discrepancy manager,
            // which works from the starting objects gathered above.
            discrepancyManager.recalculateDiscrepancies(branch, startingObjects);
        } finally
        {
            session.setFlushMode(previousFlushMode);
        }
    }

    /**
     * Removes every lock returned by getEnabledLocks for the branch while automatic flushing is
     * set to COMMIT, then restores the previous flush mode.
     */
    private void unlockObjects(Branch branch)
    {
        Session session = domainManager.getHibernateSession();
        FlushMode previousFlushMode = session.getFlushMode();
        session.setFlushMode(FlushMode.COMMIT);
        List<Lock> locks = getEnabledLocks(branch);
        for (Lock lock : locks)
        {
            domainManager.remove(lock);
        }
        session.setFlushMode(previousFlushMode);
    }

    /**
     * Converts each delta to its target object, which for deltas from getStartingObjects is the
     * version on the branch of the starting revision; null targets are skipped, so the list may be
     * shorter than the input.
     */
    private List<DomainObject> getTargetObjects(List<VersionedObjectDelta<VersionedDomainObject>> startingObjectDeltas)
    {
        List<DomainObject> startingObjects =
                new ArrayList<DomainObject>(startingObjectDeltas.size());
        for (VersionedObjectDelta<VersionedDomainObject> startingObjectDelta : startingObjectDeltas)
        {
            DomainObject startingObject = startingObjectDelta.getTargetObject();
            if (startingObject != null)
            {
                startingObjects.add(startingObject);
            }
        }
        return startingObjects;
    }

    /**
     * @see com.veldetia.cose.versions.BranchManager#getStartingObjects(com.veldetia.cose.versions.Branch)
     * @throws IllegalArgumentException
     */
    @Override
    public List<VersionedObjectDelta<VersionedDomainObject>> getStartingObjects(
            Branch branch)
    {
        /**
         * 1.Verify parameters
         */
        if (branch == null)
        {
            throw new IllegalArgumentException(
                    "BranchManager.getStartingObjects(): missing branch");
        }
        if (branch.isMainBranch())
        {
            throw new IllegalArgumentException(
                    "BranchManager.getStartingObjects() not supported from a main branch");
        }
        // The parent used here is the branch of the starting revision, not getParentBranch as used
        // in closeBranch.
        Branch parentBranch = branch.getStartingRevision().getBranch();
        BranchHibernateEntity branchEntity =
                (BranchHibernateEntity) branch.getEntity();
        Set<StartingObjectReference> startingObjectReferences =
                branchEntity.getStartingObjectReferences();
        List<VersionedObjectDelta<VersionedDomainObject>> result =
                new ArrayList<VersionedObjectDelta<VersionedDomainObject>>(
                startingObjectReferences.size());
        // Each stored reference becomes one delta whose source context is this branch and whose
        // target context is the branch it started from.
        for (StartingObjectReference startingObjectReference : startingObjectReferences)
        {
            result.add(new HibernateVersionedObjectDelta<VersionedDomainObject>(
                    domainManager, startingObjectReference, branch,
                    parentBranch));
        }
        return result;
    }

    /**
     * @throws IllegalArgumentException
     */
    public List<Branch> getBranchesStartingFrom(VersionedDomainObject startingObject)
    {
        /**
         * 1.Verify parameters
         */
        if (startingObject == null)
        {
            throw new IllegalArgumentException(
                    "BranchManager.getBranchesStartingFrom(): missing startingObject");
        }
        /**
         * 2.Query branch entities by starting objects
         */
        Query byStartingObjectQuery =
                domainManager.getHibernateSession().getNamedQuery(
                "com.veldetia.cose.versions.Branch.findByStartingObject");
        byStartingObjectQuery.setLong("targetId",
                startingObject.getEntity().getObjectId());
        // The query matches on the object's runtime class name together with its entity id.
        byStartingObjectQuery.setString("className",
                startingObject.getClass().getName());
        List<?> branchEntities = byStartingObjectQuery.list();
        return new DomainObjectList<Branch, BranchEntity>((List<BranchEntity>) branchEntities);
    }

    public <T extends VersionedDomainObject> List<T> getOpenVersions(
            T version)
    {
        // Defaults: deleted versions excluded, no branch excluded, closed objects excluded.
        return getOpenVersions(version, false);
    }

    public <T extends VersionedDomainObject> List<T> getOpenVersions(
            T version, boolean includeDeleted)
    {
        return getOpenVersions(version, includeDeleted, null);
    }

    @Override
    public <T extends VersionedDomainObject> List<T> getOpenVersions(
            T version, boolean includeDeleted, Branch excludedBranch)
    {
        return getOpenVersions(version, includeDeleted, excludedBranch, false);
    }

    public <T extends VersionedDomainObject> List<T> getOpenVersions(
            T version, boolean includeDeleted, Branch excludedBranch, boolean includeClosedObjects)
    {
        return queryForAllCurrentVersions(version, includeDeleted, excludedBranch, includeClosedObjects, false, false, null);
    }

    /**
     * Removes rejected entities from the given list in place, then keeps one entity per
     * querying-branch id: the one with the greatest revision id. For example, entities for
     * querying branch 7 at revisions 10 and 12 leave only the revision 12 entity. Equal revisions
     * keep the first seen, and the LinkedHashMap preserves the input order, which follows the
     * ORDER BY b.id of the query.
     */
    private List<VersionedHibernateEntity> filterResults(List<VersionedHibernateEntity> results, boolean includeDeleted, Branch excludedBranch, boolean includeClosedObjects)
    {
        //For the found objects, find the objects that best represent the current
        //querying branch.  In other words, the entity that is on the same branch as the querying branch or one
        //of its parents with the greatest revision ID
        Map<Serializable, VersionedHibernateEntity> byBranch = new LinkedHashMap<Serializable, VersionedHibernateEntity>(results.size());
        Iterator<VersionedHibernateEntity> itr = results.iterator();
        while (itr.hasNext())
        {
            // removing deleted objects or excluded branch if those values are forced
            VersionedHibernateEntity entity = itr.next();
            if (!includeDeleted && entity.isDeleted())
            {
                itr.remove();
                continue;
            }
            if (excludedBranch != null && entity.getBranch().isEquivalent(excludedBranch.getEntity()))
            {
                itr.remove();
                continue;
            }
            // An entity on a closed branch is always dropped; a closed entity is dropped only when
            // includeClosedObjects is false.
            if (entity.getBranch().isClosed() || (!includeClosedObjects && entity.isClosed()))
            {
                itr.remove();
                continue;
            }

            Serializable branchId = null;
            //If a proxied query entity on the query key in the entity itself is a proxy,
            //that can be used to fetch the proxied ID.  Otherwise, we'll resort to the branch
            //value from the query key.
            if (entity.getRevisionKey().getQueryingBranch() instanceof HibernateProxy)
            {
                // Reading the identifier from the lazy initializer gives the branch id without
                // initializing the proxy.
                branchId = ((HibernateProxy) entity.getRevisionKey().getQueryingBranch()).getHibernateLazyInitializer().getIdentifier();
            }
            else
            {
                branchId = entity.getRevisionKey().getQueryingBranch().getObjectId();
            }
            // Grouping is by the revision key's querying branch, not by the entity's own branch.
            VersionedHibernateEntity existingOnBranch = byBranch.get(branchId);
            if (existingOnBranch != null)
            {
                if (existingOnBranch.getRevision().getObjectId() < entity.getRevision().getObjectId())
                {
                    //Use the current object as the best candidate because it was from a later revision
                    byBranch.put(branchId, entity);
                }
            }
            else
            {
                //Since there was no object on this branch currently, use this as the best candidate
                byBranch.put(branchId, entity);
            }
        }
        return new ArrayList<VersionedHibernateEntity>(byBranch.values());        
    }


    /**
     * Deleted and closed entities are not filtered here, since queryForAllCurrentVersions skips
     * filterResults when either flag is set.
     */
    public <T extends VersionedDomainObject> List<T> getParentOrBranchVersions(
    T version, boolean returnParentOnly, boolean returnIncludeBranchOnly, Branch includeBranch)
    {
        return queryForAllCurrentVersions(version, false, null, false, returnParentOnly, returnIncludeBranchOnly, includeBranch);
    }

    protected <T extends VersionedDomainObject> List<T> queryForAllCurrentVersions(
            T version, boolean includeDeleted, Branch excludedBranch, boolean includeClosedObjects,
    boolean returnParentOnly, boolean returnIncludeBranchOnly, Branch includeBranch)
    {
        if (version == null)
        {
            // The eventual result is always a fresh list for the single requested version; other
            // batched entities only reach the cache.
            throw new IllegalArgumentException("BranchManager.queryForAllCurrentVersions(): missing version");
        }
        VersionedHibernateEntity versionEntity =
                (VersionedHibernateEntity) version.getEntity();
        // Uses the same condition as the HQL branch filter below. When returnIncludeBranchOnly is
        // true but includeBranch is null, the plain queue is used and no branch filter is added,
        // yet filterResults is still skipped.
        boolean useParentBatch = (returnParentOnly || (returnIncludeBranchOnly && includeBranch != null));
        EntityBatchPool usedBatchQueue = null;
        OpenVersionsBatchResults<VersionedHibernateEntity> usedBatchResults = null;

        if (useParentBatch)
        {
            usedBatchQueue = parentOrBranchBatchQueue;
            usedBatchResults = parentOrBranchBatchedResults;
        }
        else
        {
            usedBatchQueue = batchQueue;
            usedBatchResults = batchedResults;
        }

        // Cache hit: the answer comes from an earlier batched query, and only plain lookups are
        // filtered.
        if (usedBatchResults.hasVersions(versionEntity))
        {
            List<VersionedHibernateEntity> results = usedBatchResults.getVersions(versionEntity);
            if (!returnParentOnly && !returnIncludeBranchOnly)
            {
                results = filterResults(results, includeDeleted, excludedBranch, includeClosedObjects);
            }
            return new DomainObjectList<T, VersionedHibernateEntity>(results);
        }

        // The batch may be null; the query then targets the requested entity's own class.
        EntityBatch batch =
                usedBatchQueue.getBatch(version.getEntity(), batchLimit);
        StringBuilder hql = new StringBuilder("SELECT t FROM ").append(batch != null ? batch.getGreatestClass().getName() : versionEntity.getClass().getName());
        hql.append(" t JOIN t.branch b");
        //We always have to filter out old overwritten revisions in this query
        hql.append(" WHERE t.latestInBranch = 0L AND ");
        // Entities on closed branches are excluded in the query itself.
        hql.append(" b.closed = 0L");
        // IN-list batching is used only when the batch holds more than one entity; otherwise only
        // the requested id is queried and the queue is left untouched.
        boolean useBatching = batch != null ? batch.size() > 1 : false;
        if ( !useBatching )
        {
            hql.append(" AND t.revisionKey.id = :id");
        }
        else
        {
            hql.append(" AND t.revisionKey.id IN (:ids)");
        }


        // With both flags set this yields " AND ( b.startingRevision = null OR t.branch.id =
        // :includeBranch_id )", i.e. rows on a branch without a starting revision or on the given
        // branch.
        if ( returnParentOnly || (returnIncludeBranchOnly && includeBranch != null) )
        {
            hql.append(" AND (");
            if ( returnParentOnly )
            {
                hql.append(" b.startingRevision = null");
            }
            if ( returnParentOnly && returnIncludeBranchOnly && includeBranch != null )
            {
                hql.append(" OR");
            }
            if ( returnIncludeBranchOnly && includeBranch != null )
            {
                hql.append(" t.branch.id = :includeBranch_id");
            }
            hql.append(" )");
        }
        // Ordering by branch id fixes the order in which filterResults sees candidates.
        hql.append(" ORDER BY b.id");
        //If we're returning only the parent, we cannot filter out deleted objects.  If we're only returning
        //the last revision on the branch, we cannot filter out deleted objects.
        Query query = domainManager.getHibernateSession().createQuery(hql.toString());

        if ( !useBatching )
        {
            query.setLong("id", version.getEntity().getObjectId());
        }
        else
        {
            query.setParameterList("ids", batch.getBatchedIds());
        }
        if ( returnIncludeBranchOnly && includeBranch != null )
        {
            query.setLong("includeBranch_id", includeBranch.getEntity().getObjectId());
        }
        List<?> entityObjects = query.list();
        // When a batched query finds nothing, every batched entity is recorded in the cache and
        // removed from the queue, so repeat lookups hit the cache instead of querying again.
        if ( entityObjects.isEmpty() && useBatching )
        {
            for (InventoryEntity inventoryEntity : batch.getBatchedObjects())
            {
                usedBatchResults.addVersion((VersionedHibernateEntity)inventoryEntity);
            }
            usedBatchQueue.removeAll(batch.getBatchedObjects());
        }
        List<VersionedHibernateEntity> directResults = new ArrayList<VersionedHibernateEntity>();
        // Records which batched ids produced at least one row, so that only those leave the queue
        // below.
        Set<Long> processedIds = new HashSet<Long>();
        for ( int i = 0; i < entityObjects.size(); i++ )
        {
            Object entity = entityObjects.get(i);
            if ( entity instanceof VersionedHibernateEntity )
            {
                VersionedHibernateEntity versionedEntity = (VersionedHibernateEntity)entity;
                // Each row is tied to the versioning session and given its own branch as querying
                // branch; the entity returned by addQueryingBranchOrRevision is the one used
                // afterwards.
                domainManager.getVersioningSession().associateVersioningSession(versionedEntity);
                VersionedHibernateEntity replacedEntity = domainManager.addQueryingBranchOrRevision(versionedEntity,
                        versionedEntity.getBranch().getDomainObject(), null);
                if ( !versionedEntity.getBranch().isClosed() )
                {
                    // Batched rows for every id are cached, but only rows whose id matches the
                    // requested version are returned.
                    if ( useBatching )
                    {
                        usedBatchResults.addVersion(replacedEntity);
                        processedIds.add(replacedEntity.getObjectId());
                    }
                    if ( replacedEntity.getObjectId() == version.getEntity().getObjectId() )
                    {
                        directResults.add(replacedEntity);
                    }
                }
            }
        }

        if ( useBatching )
        {
            // Batched entities that produced no row stay queued and can be taken into a later
            // batch.
            for (InventoryEntity inventoryEntity : batch.getBatchedObjects())
            {
                if ( processedIds.contains(inventoryEntity.getObjectId()) )
                {
                    usedBatchQueue.remove(inventoryEntity);
                }
            }
        }
        // Only plain lookups get deleted, excluded-branch and closed filtering plus the
        // one-per-branch reduction.
        if (!returnParentOnly && !returnIncludeBranchOnly)
        {
            directResults = filterResults(directResults, includeDeleted, excludedBranch, includeClosedObjects);
        }
        return new DomainObjectList<T, VersionedHibernateEntity>(directResults);
    }

    public List<Lock> getEnabledLocks(Branch branch) throws LockException
    {
        if (branch == null)
        {
            throw new IllegalArgumentException("BranchManager.getEnabledLocks(): missing branch");
        }
        Query domainObjectLockedQuery = domainManager.getHibernateSession().
                getNamedQuery("com.veldetia.cose.versions.Lock.findEnabledObjectLocksForBranch");
        domainObjectLockedQuery.setLong("branchid", branch.getEntity().getObjectId());

        List<?> lockEntities = domainObjectLockedQuery.list();
        // The copy is iterated so entries can be removed from lockEntities without disturbing the
        // loop.
        List<?> temp = new ArrayList<Object>(lockEntities);
        for (Object lock : temp)
        {
            if (lock instanceof LockEntity)
            {
                LockEntity lockEntity = (LockEntity)lock;
                // Locks on a branch not equivalent to the given one, or inactive locks, are
                // dropped; rows that are not LockEntity instances stay in the list.
                if (!(lockEntity.getBranch().isEquivalent(branch.getEntity())) ||
                        !lockEntity.isActive())
                {
                    lockEntities.remove(lock);
                }
            }
        }
        return new DomainObjectList<Lock, LockEntity>((List<LockEntity>) lockEntities);
    }

    @Override
    public Lock getLock(VersionedDomainObject domainObject)
    {
        return domainManager.getLock(domainObject);
    }

    public void setMergeSourceBranch(Branch mergeSourceBranch)
    {
        // Only stored here; nothing in this class reads it besides the getter.
        this.mergeSourceBranch = mergeSourceBranch;
    }

    public Branch getMergeSourceBranch()
    {
        return mergeSourceBranch;
    }

    public VersionedContextDelta<VersionedDomainObject> createContextDelta(String objectId, String domainClassName, 
            VersionedQueryContext sourceContext, VersionedQueryContext targetContext, boolean isFollowComposite)
    {
        // The delta is built from a string id and class name, with no loaded object; the target is
        // resolved later through the model.
        TemporaryObjectReference reference = new TemporaryObjectReference(objectId, domainClassName);
        return new HibernateVersionedObjectDelta<VersionedDomainObject>(domainManager, reference, sourceContext, targetContext, isFollowComposite);
    }

    public VersionedContextDelta<VersionedDomainObject> createContextDelta(String objectId, String domainClassName, 
            VersionedQueryContext sourceContext, VersionedQueryContext targetContext)
    {
        // Defaults isFollowComposite to false.
        return createContextDelta(objectId, domainClassName, sourceContext, targetContext, false);
    }

    @Override
    public void addBatchOpenVersions(Collection<? extends VersionedDomainObject> batchOpenVersions)
    {
        for (VersionedDomainObject object : batchOpenVersions)
        {
            // Each entity is queued in both pools so either kind of lookup can batch it.
            batchQueue.add(object.getEntity());
            parentOrBranchBatchQueue.add(object.getEntity());
        }
    }

    /**
     * Exposes the live cache of plain open-version results, not a copy.
     */
    public OpenVersionsBatchResults<VersionedHibernateEntity> getBatchedResults()
    {
        return batchedResults;
    }

    public OpenVersionsBatchResults<VersionedHibernateEntity> getParentOrBranchBatchedResults()
    {
        return parentOrBranchBatchedResults;
    }
}
