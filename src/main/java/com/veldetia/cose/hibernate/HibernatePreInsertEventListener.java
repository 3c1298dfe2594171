/*
 * Runs before Hibernate inserts an entity: when getDomainObject yields a domain object, it checks
 * inherited unique keys if the realm enables that, then calls the domain object's prePersist hook.
 * Both steps are skipped for a deleted versioned entity, and for one whose revision key already
 * has an updated insert action. The listener returns false in every case, so it never vetoes the
 * insert.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.PersistenceException;
import com.veldetia.cose.hibernate.utils.UniqueKeyUtilities;
import com.veldetia.cose.model.DomainObject;

import org.hibernate.event.PreInsertEvent;
import org.hibernate.event.PreInsertEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HibernatePreInsertEventListener
 */
class HibernatePreInsertEventListener extends HibernateCRUDEventListener implements PreInsertEventListener {
	private final transient COSERealm realm;
	private static final Logger LOGGER = LoggerFactory.getLogger(HibernatePreInsertEventListener.class);
	private static final long serialVersionUID = -5383520553502683579L;

	public HibernatePreInsertEventListener(COSERealm realm) {
		super();
		this.realm = realm;
	}

	@Override
	public boolean onPreInsert(PreInsertEvent event) throws PersistenceException {
		DomainObject domainObject = getDomainObject(event.getEntity());
		if (domainObject != null) {
			LOGGER.trace("Performing PreInsert... [{}]", domainObject.getObjectId());
			Object entity = event.getEntity();
			boolean avoidPrePersist = false;
			if (entity instanceof VersionedHibernateEntity) {
				VersionedHibernateEntity versionedEntity = (VersionedHibernateEntity) entity;
				if (versionedEntity.isDeleted()) {
					// no modification of children should be made
					avoidPrePersist = true;
				}
				// if an updated insert action exists the prepersist is skipped; insert actions
				// that have not had their updated insert action created yet still do the prepersist
				else if (versionedEntity.getRevisionKey().hasUpdatedInsertAction) {
					// A null insert action also leads to a skip. With hasUpdatedInsertAction set,
					// the hook runs only when an insert action exists and its updated counterpart
					// does not exist yet.
					if (versionedEntity.getRevisionKey().getUpdatedInsertAction() != null
							|| versionedEntity.getRevisionKey().getInsertAction() == null) {
						avoidPrePersist = true;
					}
				}
			}
			if (!avoidPrePersist) {
				if (realm.isCheckInheritedUniqueKeys()) {
					UniqueKeyUtilities uniqueKeyUtilities = new UniqueKeyUtilities();
					uniqueKeyUtilities.checkUniqueKeyViolations(domainObject, event.getSession(), "create");
				}
				domainObject.prePersist();
			}
		}
		// False tells Hibernate to go ahead with the insert.
		return false;
	}

}
