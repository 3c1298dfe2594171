package com.veldetia.cose.versions;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectReference;

import java.text.MessageFormat;

/**
 * A basic {@link DomainObjectReference} implementation which contains an objectId and className.
 *
 *
 */
public class TemporaryObjectReference implements DomainObjectReference {
	private String domainObjectId;
	private String domainClassName;

	public TemporaryObjectReference(InventoryEntity entity) {
		// Ids of zero or below are rejected as not yet persisted; an id of 42 is stored as "42".
		if (entity.getObjectId() <= 0) {
			throw new IllegalArgumentException(MessageFormat.format(
					"BasicObjectReference cannot be created for an Object with no id - not persisted yet?  {0}", entity));
		}
		// store full name - don't trim package
		domainClassName = entity.getDomainObject().getClass().getName();
		domainObjectId = String.valueOf(entity.getObjectId());
	}

	/**
	 * No checks here: either value may be null or non-numeric.
	 */
	public TemporaryObjectReference(String objectId, String domainClassName) {
		this.domainClassName = domainClassName;
		this.domainObjectId = objectId;
	}

	/* (non-Javadoc)
	 * @see com.veldetia.cose.model.DomainObjectReference#getDomainClassName()
	 */
	@Override
	public String getDomainClassName() {
		return domainClassName;
	}

	/* (non-Javadoc)
	 * @see com.veldetia.cose.model.DomainObjectReference#getDomainObjectId()
	 */
	@Override
	public String getDomainObjectId() {
		return domainObjectId;
	}

	/**
	 * Check that this reference matches the given domainObject.
	 *
	 * Checks that the domainObject type and objectId matches.
	 * <ol>
	 * <li> DomainObjectReference.domainClassName.equals(DomainObject.className) && </li>
	 * <li> DomainObjectReference.domainObjectId.equals(domainObject.objectId)</li>
	 * </ol>
	 *
	 * @param domainObject
	 * @return true if this reference matches (is a reference) for the given domainObject
	 *
	 */
	@Override
	public boolean matches(DomainObject domainObject) {
		// Compares the full class name, so an instance of a subclass never matches. A null
		// domainObject or a null class name gives false.
		return domainObject != null && getDomainObjectId().equals(domainObject.getObjectId())
			&& domainClassName!=null && domainClassName.equals(domainObject.getClass().getName());
	}
}
