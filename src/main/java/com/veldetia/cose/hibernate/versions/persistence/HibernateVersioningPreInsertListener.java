/*
 * Runs before Hibernate inserts a row. A versioned entity whose revision key is not flagged as a
 * new version is a first insert: it must have a revision and is marked as a new entity. Rows
 * flagged as new versions are left alone; these are the ones that generateInsertAction queues in
 * the flush listener. Inserting a revision entity creates the flush mop-up queue, but only for a
 * VersioningSessionImpl. The insert is never vetoed.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.VersioningSession;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;

import java.text.MessageFormat;

import org.hibernate.event.PreInsertEvent;
import org.hibernate.event.PreInsertEventListener;

/**
 * Marks inserted {@link VersionedHibernateEntity}s that are not new versions as new entities, and creates
 * the flush mop-up queue when a revision is inserted.
 */
public class HibernateVersioningPreInsertListener implements PreInsertEventListener {
    private static final long serialVersionUID = 1L;

    public boolean onPreInsert(PreInsertEvent event) {
        Object entity = event.getEntity();
        if (entity instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) entity;
            // New-version copies get newVersion set to true in generateInsertAction, so this
            // branch only sees an entity's first row.
            if (!versionedHibernateEntity.getRevisionKey().isNewVersion()) {

                if (versionedHibernateEntity.getRevision() == null) {
                    // an entity inserted without a revision was not persisted through the versioning session
                    throw new COSERuntimeException(MessageFormat.format(
                        "No Revision associated with versioned object - not persisted? : {0}", versionedHibernateEntity));
                }
                // This flag on the revision key is what separates a brand-new entity from a
                // further version of an existing one.
                versionedHibernateEntity.getRevisionKey().setNewEntity(true);
            }
        } else if (entity instanceof RevisionHibernateEntity) {
            VersioningSession versioningSession = ((RevisionHibernateEntity) entity).getVersioningSession();
            // Any other VersioningSession implementation gets no mop-up queue.
            if (versioningSession instanceof VersioningSessionImpl) {
                VersioningSessionImpl versioningSessionImpl = (VersioningSessionImpl) versioningSession;
                versioningSessionImpl.getFlushMopUp().createMopUpQueue(event.getSession(), versioningSessionImpl);
            }
        }
        // In Hibernate, returning true from onPreInsert vetoes the insert, so false always lets
        // the row through.
        return false;
    }
}
