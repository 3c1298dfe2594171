/*
 * Forwards JPA lifecycle callbacks for each entity that declares this listener to that entity's
 * domain object, logging each event at trace level. Every callback resolves the wrapper through
 * one helper and does nothing when no wrapper is available, so the event never fails because of
 * it.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.model.DomainObject;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity listener that forwards persistence lifecycle events of a
 * {@link HibernateEntity} to its domain object.
 */
public class HibernateInventoryEventListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(HibernateInventoryEventListener.class);

	/**
	 * Returns null for objects that are not HibernateEntity. Any failure while building the
	 * wrapper is logged as a warning and swallowed, so the persistence operation continues without
	 * the domain callback.
	 */
	private DomainObject getDomainObject(Object entity) {
		if (entity instanceof HibernateEntity) {
			try {
				return ((HibernateEntity) entity).getDomainObject();
			}
			catch (Exception e) {
				LOGGER.warn("Exception getting domain object for entity during HibernateInventoryEventListener invocation: " + e.getMessage(), e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Each callback follows the same pattern: look up the wrapper, then call the matching domain
	 * method only if one exists.
	 */
	@PrePersist
	public void prePersist(Object entity) {
		LOGGER.trace("Performing PrePersist");
		DomainObject domainObject = getDomainObject(entity);
		if (domainObject != null) domainObject.prePersist();
	}

	@PostPersist
	public void postPersist(Object entity) {
		LOGGER.trace("Performing PostPersist");

		DomainObject domainObject = getDomainObject(entity);
		if (domainObject != null) domainObject.postPersist();
	}

	@PreUpdate
	public void preUpdate(Object entity) {
		LOGGER.trace("Performing PreUpdate");

		DomainObject domainObject = getDomainObject(entity);
		if (domainObject != null) domainObject.preUpdate();
	}

	@PostUpdate
	public void postUpdate(Object entity) {
		LOGGER.trace("Performing PostUpdate");

		DomainObject domainObject = getDomainObject(entity);
		if (domainObject != null) domainObject.postUpdate();
	}

	@PreRemove
	public void preRemove(Object entity) {
		LOGGER.trace("Performing PreRemove");

		DomainObject domainObject = getDomainObject(entity);
		if (domainObject != null) domainObject.preRemove();
	}

	@PostRemove
	public void postRemove(Object entity) {
		LOGGER.trace("Performing PostRemove");

		DomainObject domainObject = getDomainObject(entity);
		if (domainObject != null) domainObject.postRemove();
	}

	/**
	 * Because getDomainObject caches what it builds, this call also creates and keeps the wrapper
	 * for every entity that is loaded.
	 */
	@PostLoad
	public void postLoad(Object entity) {
		LOGGER.trace("Performing PostLoad");

		DomainObject domainObject = getDomainObject(entity);
		if (domainObject != null) domainObject.postLoad();
	}
}
