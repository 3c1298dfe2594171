/*
 * Computes a shared change hash for a versioned entity when it is first persisted. It only acts
 * when the entity has no entry in the session's persistence context yet. It builds a
 * DiscrepancyVersionHashEvent from the entity's domain object and runs a
 * HibernateVersionHashCalculator on it. The entity is updated only when the event reports that the
 * hash changed.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.model.DiscrepancyVersionHashEvent;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.event.PersistEvent;
import org.hibernate.event.PersistEventListener;

/**
 * Calculate shared hash when a new versioned entity is created.
 */
public class HibernateVersioningHashPersistListener implements PersistEventListener {
    private static final long serialVersionUID = -1400834758369583990L;

    public void onPersist(PersistEvent event) throws HibernateException {
        // The one-argument form passes a fresh empty map, so both entry points follow the same
        // path.
        onPersist(event, new HashMap());
    }

    public void onPersist(PersistEvent event, Map createdAlready) throws HibernateException {
        Object entity = event.getObject();
        if (entity instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) entity;

            // only entities without an existing persistence context entry get a hash calculated
            if (event.getSession().getPersistenceContext().getEntry(versionedHibernateEntity) == null) {

                // calculate our shared change hash.
                DiscrepancyVersionHashEvent hashEvent = new DiscrepancyVersionHashEvent(
                    versionedHibernateEntity.getDomainObject());

                // The configuration comes through the entity's revision key and versioning
                // session, so both must already be set when persist fires.
                HibernateVersionHashCalculator calculator = new HibernateVersionHashCalculator(event.getSession(),
                    versionedHibernateEntity.getRevisionKey().getVersioningSession().getSessionConfiguration());

                calculator.onCalculate(hashEvent);

                // When the hash is unchanged, applyChanges is skipped and the entity is left as it
                // was.
                if (hashEvent.isHashChanged()) {
                    calculator.applyChanges(hashEvent, versionedHibernateEntity);
                }
            }
        }
    }

}
