/*
 * Runs before Hibernate updates an entity, and only acts when getDomainObject yields a domain
 * object that is not a deleted versioned entity. It checks inherited unique keys only when the
 * realm enables that and at least one unique-key property is among the dirty ones, then calls the
 * domain object's preUpdate hook. keyValuesChanged turns the dirty property indexes into names and
 * intersects them with the entity's unique key parameter names. It returns false, so the update
 * always proceeds.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.PersistenceException;
import com.veldetia.cose.hibernate.utils.UniqueKeyUtilities;
import com.veldetia.cose.hibernate.versions.persistence.VersionedDomainObjectTablePerClassPersister;
import com.veldetia.cose.model.DomainObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.PreUpdateEvent;
import org.hibernate.event.PreUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HibernatePreUpdateEventListener
 */
class HibernatePreUpdateEventListener extends HibernateCRUDEventListener implements PreUpdateEventListener {
	private final transient COSERealm realm;
	private static final Logger LOGGER = LoggerFactory.getLogger(HibernatePreUpdateEventListener.class);
	private static final long serialVersionUID = -3804355888202369115L;

	public HibernatePreUpdateEventListener(COSERealm realm) {
		super();
		this.realm = realm;
	}

	@Override
	public boolean onPreUpdate(PreUpdateEvent event) throws PersistenceException {
		DomainObject domainObject = getDomainObject(event.getEntity());
		if (domainObject != null) {
			LOGGER.trace("Performing PreUpdate... [{}]", domainObject.getObjectId());
			Object entity = event.getEntity();
			boolean avoidPreUpdate = false;
			if (entity instanceof VersionedHibernateEntity) {
				VersionedHibernateEntity versionedEntity = (VersionedHibernateEntity) entity;
				if (versionedEntity.isDeleted()) {
					avoidPreUpdate = true;
				}
			}
			if (!avoidPreUpdate) {
				// With the realm check enabled, the entity must be an InventoryEntity for this
				// cast. Because of the &&, the dirty comparison is not run at all when the realm
				// check is off.
				if (realm.isCheckInheritedUniqueKeys()
						&& (keyValuesChanged(event.getState(), event.getOldState(), (InventoryEntity) entity, event.getSession()))) {
					// If at least one unique key (interited) attribute has changed, then checking unique keys.
					UniqueKeyUtilities uniqueKeyUtilities = new UniqueKeyUtilities();
					uniqueKeyUtilities.checkUniqueKeyViolations(domainObject, event.getSession(), "update");
				}
				domainObject.preUpdate();
			}
		}
		return false;
	}

	/**
	 * Checks whether at least one unique key (interited) attribute is changed.
	 * 
	 * Investigate the list of changed attributes. If at least one unique
	 * attribute is changed return true.
	 */
	private boolean keyValuesChanged(Object[] currentState, Object[] previousState, InventoryEntity entity, SessionImplementor session) {
		EntityPersister persister = session.getEntityPersister(entity.getClass().getCanonicalName(), entity);
		List<String> dirtyPropertyNames = new ArrayList<String>();
		String propertyNames[] = persister.getPropertyNames();
		int[] dirtyProperties = null;
		// VersionedDomainObjectTablePerClassPersister is asked through its hibernateFindDirty
		// method, while every other persister uses the standard findDirty.
		if (persister instanceof VersionedDomainObjectTablePerClassPersister) {
			dirtyProperties = ((VersionedDomainObjectTablePerClassPersister) persister).hibernateFindDirty(currentState, previousState,
					entity, session);
		}
		else {
			dirtyProperties = persister.findDirty(currentState, previousState, entity, session);
		}

		// A null result means no property is dirty, so the name list stays empty and the method
		// returns false.
		if (dirtyProperties != null) {
			// get changed attribute names
			for (int property : dirtyProperties) {
				dirtyPropertyNames.add(propertyNames[property]);
			}
		}

		// Example: unique key parameters {name, site} and dirty names {site, lockVersion} share
		// site, so disjoint is false and the method returns true.
		return !Collections.disjoint(entity.getUniqueKeyParameters().keySet(), dirtyPropertyNames);
	}
}
