package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.PersistEvent;
import org.hibernate.event.PersistEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.CollectionType;
import org.hibernate.type.Type;

/**
 * Prepares persisted versioned entities: checks for deleted versions, sets the local discrepancy status,
 * wraps plain collections and calculates parent discrepancies.
 */
public class HibernateVersioningPersistListener implements PersistEventListener {

    private static final long serialVersionUID = 1L;

    public void onPersist(PersistEvent event) throws HibernateException {
        onPersist(event, new HashMap());
    }

    public void onPersist(PersistEvent event, Map createdAlready) throws HibernateException {

        Object entity = event.getObject();
        if (entity instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) entity;

            // Deleted versions are checked before the status or collections of the entity are
            // touched.
            COSEHibernateUtils.checkForDeletedVersions(versionedHibernateEntity);

            // a clean entity on a child branch is treated as new
            if (DomainObjectDiscrepancyStatus.CLEAN == versionedHibernateEntity.getLocalDiscrepancyStatus()
                && !versionedHibernateEntity.getBranch().isMainBranch()) {
                // set to new so the local status is set for the object
                versionedHibernateEntity.setLocalDiscrepancyStatus(DomainObjectDiscrepancyStatus.NEW);
            }

            // Collections are wrapped before the discrepancy calculation below reads the entity.
            processArrayOrNewCollection(event, versionedHibernateEntity);

            // calculate parent discrepancies and add the starting objects to the branch
            HibernateVersioningFlushEntityListener.setParentDiscrepanciesAndAddStartingObjectsToBranch(versionedHibernateEntity,
                event.getSession());
        }
    }

    /**
     * Wraps plain HashSet collection properties of an entity already known to the persistence context in
     * persistent collections and registers them as new collections.
     */
    public void processArrayOrNewCollection(PersistEvent event, VersionedHibernateEntity entity) {
        // An entity with no persistence-context entry is left unchanged. Only values that are a
        // HashSet, including its subclasses, are wrapped; other collection types are left as they
        // are.
        SessionImplementor sessionImpl = event.getSession();
        EntityEntry entry = sessionImpl.getPersistenceContext().getEntry(entity);

        if (entry != null) {
            EntityPersister persister = entry.getPersister();
            Type[] types = persister.getPropertyTypes();
            Object[] values = persister.getPropertyValues(entity, EntityMode.POJO);
            boolean isChanged = false;
            int i = 0;

            for (i = 0; i < types.length; i++) {
                if (types[i].isCollectionType() && values[i] instanceof HashSet) {

                    Object collection = values[i];
                    CollectionType collectionType = (CollectionType) types[i];
                    PersistenceContext persistenceContext = sessionImpl.getPersistenceContext();

                    PersistentCollection persistentCollection = collectionType.wrap(sessionImpl, collection);

                    // Registering the wrapper as a new collection means its elements are inserted
                    // on flush instead of being compared with a snapshot.
                    persistenceContext.addNewCollection(sessionImpl.getFactory().getCollectionPersister(
                        collectionType.getRole()), persistentCollection);

                    values[i] = persistentCollection;
                    isChanged = true;
                }
            }

            // The values are written back only when at least one collection was replaced.
            if (isChanged) {
                persister.setPropertyValues(entity, values, EntityMode.POJO);
            }

        }
    }
}
