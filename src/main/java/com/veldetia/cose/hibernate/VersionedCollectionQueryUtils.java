package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.RevisionEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.persistence.COSECollectionPersister;
import com.veldetia.cose.hibernate.versions.persistence.VersionedDomainObjectTablePerClassPersister;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.StaleStatus;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.EntityMode;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.collection.PersistentSet;
import org.hibernate.engine.CollectionEntry;
import org.hibernate.engine.EntityKey;
import org.hibernate.event.EventSource;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.collection.QueryableCollection;
import org.hibernate.type.CustomType;
import org.hibernate.type.EnumType;

public class VersionedCollectionQueryUtils
{

    private VersionedCollectionQueryUtils()
    {
    }

    /**
     * Returns element ids in query row order; an id returned twice is kept once. A collection not
     * in the session throws. A persister that is not a COSECollectionPersister yields an empty
     * set.
     */
    public static Set<Long> getElementIdsFromSet(final EventSource session, final RevisionKey ownerKey, final PersistentSet collection, final boolean ignoreDeletedInCurrentSession)
    {
        final Set<Long> ids = new LinkedHashSet<Long>();
        final CollectionEntry entry = session.getPersistenceContext().getCollectionEntry(collection);
        if (entry == null)
        {
            throw new COSERuntimeException(MessageFormat.format(
                    "The given collection does not exist in the current session: Relation={0}, Owner={1}",
                    collection.getRole(), ownerKey));
        }
        final AbstractCollectionPersister persister = (AbstractCollectionPersister) entry.getLoadedPersister();
        if (persister instanceof COSECollectionPersister)
        {
            final COSECollectionPersister cosePersister = (COSECollectionPersister) persister;
            final String queryStr = cosePersister.generateGetElementIdsString(ownerKey, session);
            final Query query = createCollectionQuery(session, ownerKey, persister, queryStr);
            // Each row is element id, revision id and deleted flag, in that order. A null in any
            // of them makes getLongFromResult throw.
            final List<Object[]> queryResult = query.list();
            //Loop through all the elements and construct a compound key
            for (final Object[] value : queryResult)
            {
                //We need a RevisionKey - first construct the one we are going to return
                final Long id = getLongFromResult(value[0]);
                final Long revisionId = getLongFromResult(value[1]);
                final Long deleted = getLongFromResult(value[2]);

                final RevisionHibernateEntity revisionHibernateEntity = (RevisionHibernateEntity) session.load(
                        RevisionHibernateEntity.class, revisionId, LockOptions.NONE);
                final RevisionKey revisionKey = new RevisionKey(id, revisionHibernateEntity);
                //Use the querying revision from the owning object, or querying branch from the owning object
                if (ownerKey.getQueryingRevision() != null)
                {
                    // The querying revision wins over the querying branch, the same precedence
                    // createCollectionQuery uses when binding parameters.
                    revisionKey.setQueryingRevision(ownerKey.getQueryingRevision());
                }
                else if (ownerKey.getQueryingBranch() != null)
                {
                    revisionKey.setQueryingBranch(ownerKey.getQueryingBranch());
                }
                //Next query the session for an entity with this key
                if (ignoreDeletedInCurrentSession)
                {
                    // Here the database deleted flag is ignored. Only an element already in the
                    // session and flagged deleted is left out; an element not in the session is
                    // kept.
                    final VersionedHibernateEntity entity = (VersionedHibernateEntity) session.getPersistenceContext().getEntity(
                            new EntityKey(revisionKey, persister.getElementPersister(), EntityMode.POJO));
                    //If found then check that it's not been deleted in this session
                    if (entity != null && entity.isDeleted())
                    {
                        //Don't add the id if it was deleted in the current session
                    }
                    else
                    {
                        //Otherwise assume this is correct and add to list
                        ids.add(getLongFromResult(value[0]));
                    }
                }
                else
                {
                    //We just use the 'deleted' value loaded from the database
                    if (deleted == 0)
                    {
                        //Only add the id if it is not marked as deleted
                        ids.add(getLongFromResult(value[0]));
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Parameters are bound by position, so this order must match the SQL from
     * COSECollectionPersister. Example: a revision query on branch B, which started from revision
     * R1 on a branch with no starting revision, with includeDeleted false and three element
     * subclasses. Each block binds owner id, revision id, B id, parent id, R1 id and 0, which is 6
     * parameters, 18 in all.
     */
    private static Query createCollectionQuery(final EventSource session, final RevisionKey ownerKey, final CollectionPersister persister, final String queryStr)
    {
        final Query query = session.createSQLQuery(queryStr);
        int subclassCount = 1;
        // The block repeats once per element subclass only for one-to-many collections not queried
        // on the main branch; a null querying branch counts as not main.
        if ((ownerKey.getQueryingBranch() == null || !ownerKey.getQueryingBranch().isMainBranch()) && persister.isOneToMany() && persister instanceof QueryableCollection)
        {
            final VersionedDomainObjectTablePerClassPersister elementPersister = (VersionedDomainObjectTablePerClassPersister) ((QueryableCollection) persister).getElementPersister();
            subclassCount = elementPersister.getSubclassSpan();
        }
        int index = 0;
        for (int i = 0; i < subclassCount; i++)
        {
            query.setLong(index++, ownerKey.getObjectId());
            if (persister.isManyToMany())
            {
                query.setLong(index++, ownerKey.getRevision().getObjectId());
            }
            BranchEntity parentBranch = null;
            if (ownerKey.getQueryingRevision() != null)
            {
                final long revisionId = ownerKey.getQueryingRevision().getObjectId();
                query.setParameter(index++, revisionId);
                //Add the ancestor branches if querying revision
                parentBranch = ownerKey.getQueryingRevision().getBranch();
            }
            else if (ownerKey.getQueryingBranch() != null)
            {
                //Otherwise we just need the branch and ancestors
                parentBranch = ownerKey.getQueryingBranch();
            }
            //We always need to query the branch - either it is a branch query or the parent branch for a revision query
            query.setParameter(index++, parentBranch != null ? parentBranch.getObjectId() : 0L);
            // Only branch or unqualified queries bind this extra 0, so the parameter count differs
            // by one between revision and branch queries. With neither set, the branch parameter
            // above is 0.
            if (ownerKey.getQueryingRevision() == null)
            {
                query.setParameter(index++, 0L);
            }

            //Now add all the ancestors for branch queries or querying revision branch
            while (parentBranch != null)
            {
                // Each ancestor adds its branch id and then the starting revision id. The walk
                // ends at a branch without a starting revision, so a cycle in that chain would
                // never end.
                final RevisionEntity startingRevision = parentBranch.getStartingRevision();
                if (startingRevision == null)
                {
                    //We reached the top of the tree
                    break;
                }
                parentBranch = startingRevision.getBranch();
                query.setParameter(index++, parentBranch.getObjectId());
                final long revisionId = startingRevision.getObjectId();
                query.setParameter(index++, revisionId);
            }

            if (!ownerKey.includeDeleted)
            {
                query.setParameter(index++, 0L);
            }
        }
        return query;
    }

    /**
     * Just wraps up the operation of parsing results from a SQL query to a Long
     *
     * @param result
     *            the result object
     * @return something that holds the id
     */
    private static Long getLongFromResult(final Object result)
    {
        // Drivers may return other Number types; longValue narrows them and can truncate. Null or
        // non-numbers throw.
        if (result instanceof Long)
        {
            return (Long) result;
        }
        if (result instanceof Number)
        {
            final Number number = (Number) result;
            return number.longValue();
        }
        throw new COSERuntimeException(MessageFormat.format("Cannot parse <{0}> into Long", result != null ? result.getClass() : null));
    }

    /**
     * Just wraps up the operation of parsing results from a SQL query to an Integer
     *
     * @param result
     *            the result object
     * @return the value as an Integer
     */
    private static Integer getIntegerFromResult(final Object result)
    {
        if (result instanceof Integer)
        {
            return (Integer) result;
        }
        if (result instanceof Number)
        {
            final Number number = (Number) result;
            // intValue truncates values outside the int range.
            return number.intValue();
        }
        throw new COSERuntimeException(MessageFormat.format("Cannot parse <{0}> into Long", result != null ? result.getClass() : null));
    }

    /**
     * An element already in the session supplies its own key and statuses; otherwise they come
     * from row columns 2 to 4. A row with the same key overwrites an earlier one.
     */
    public static Map<RevisionKey, StatusHolder> getElementDiscrepanciesAndStaleFromSet(final EventSource session, final RevisionKey ownerKey, final PersistentSet collection)
    {
        final Map<RevisionKey, StatusHolder> elementDiscrepancies = new HashMap<RevisionKey, StatusHolder>();
        final CollectionEntry entry = session.getPersistenceContext().getCollectionEntry(collection);
        if (entry == null)
        {
            throw new COSERuntimeException(MessageFormat.format(
                    "The given collection does not exist in the current session: Relation={0}, Owner={1}",
                    collection.getRole(), ownerKey));
        }
        final AbstractCollectionPersister persister = (AbstractCollectionPersister) entry.getLoadedPersister();
        if (persister instanceof COSECollectionPersister)
        {
            final COSECollectionPersister cosePersister = (COSECollectionPersister) persister;
            final String queryStr = cosePersister.generateGetElementDiscrepanciesAndStaleString(ownerKey, session);
            final Query query = createCollectionQuery(session, ownerKey, persister, queryStr);
            final List<Object[]> queryResult = query.list();
            //Loop through all the elements and construct a compound key
            for (final Object[] values : queryResult)
            {
                //We need a RevisionKey - first construct the one we are going to return
                final Long id = getLongFromResult(values[0]);
                final Long revisionId = getLongFromResult(values[1]);
                final RevisionHibernateEntity revisionHibernateEntity = (RevisionHibernateEntity) session.load(
                        RevisionHibernateEntity.class, revisionId, LockOptions.NONE);
                final RevisionKey revisionKey = new RevisionKey(id, revisionHibernateEntity);
                //Use the querying revision from the owning object, or querying branch from the owning object
                if (ownerKey.getQueryingRevision() != null)
                {
                    revisionKey.setQueryingRevision(ownerKey.getQueryingRevision());
                }
                else if (ownerKey.getQueryingBranch() != null)
                {
                    revisionKey.setQueryingBranch(ownerKey.getQueryingBranch());
                }
                //Next query the session for an entity with this key and if it exists we take its value
                final VersionedHibernateEntity entity = (VersionedHibernateEntity) session.getPersistenceContext().getEntity(
                        new EntityKey(revisionKey, persister.getElementPersister(), EntityMode.POJO));
                if (entity != null)
                {
                    elementDiscrepancies.put(entity.getRevisionKey(), new StatusHolder(entity.getLocalDiscrepancyStatus(), entity.getPlannedDiscrepancyStatusAsString(), entity.getStaleStatus()));
                }
                else
                {
                    //Otherwise, we will have to convert the SQL value back into an enum so we can create a key
                    final CustomType type = (CustomType) persister.getElementPersister().getPropertyType("stale");
                    final EnumType innerType = (EnumType) type.getUserType();
                    final StaleStatus stale = (StaleStatus) innerType.fromXMLString(Integer.toString(getIntegerFromResult(values[4])));
                    // Only keys built from the row get the owner's versioning session.
                    revisionKey.setVersioningSession(ownerKey.getVersioningSession());
                    // valueOf throws if column 2 is null or not a constant name.
                    elementDiscrepancies.put(revisionKey, new StatusHolder(DomainObjectDiscrepancyStatus.valueOf((String) values[2]), (String) values[3], stale));
                }
            }
        }
        return elementDiscrepancies;
    }
}
