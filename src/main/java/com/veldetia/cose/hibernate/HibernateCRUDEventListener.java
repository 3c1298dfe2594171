/*
 * Base for CRUD event listeners, giving subclasses the domain object behind a Hibernate entity.
 * Objects that are not a HibernateEntity yield null. An exception thrown by the lookup is logged
 * as a warning and also yields null.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.model.DomainObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPI listener Hibernate functionality.
 * 
 */
public abstract class HibernateCRUDEventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(HibernateCRUDEventListener.class);

	DomainObject getDomainObject(final Object entity) {
		if (entity instanceof HibernateEntity) {
			try {
				return ((HibernateEntity) entity).getDomainObject();
			} catch (Exception ex) {
				// Treated as having no domain object
				LOGGER.warn("Exception getting domain object for entity in HibernateCRUDEventListener: " + ex.getMessage(), ex);
			}
		}
		return null;
	}
}
