package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.DomainObject;

/**
 * Attaches the entity of a source domain object to the entity of a target domain object, without merging relationship properties.
 */
class DomainObjectAttributeAttacher extends HibernateDomainObjectAttributeMerger {

	public <T extends DomainObject> T attach(final HibernateDomainManager domainManager, final T sourceObject, final T targetObject) {
		if (sourceObject != null && targetObject != null) {
			InventoryEntity source = sourceObject.getEntity();
			InventoryEntity target = targetObject.getEntity();
			try {
				// The false argument keeps relationship properties out of the attach; the result
				// is cast unchecked to the target's type.
				return (T) attachEntity(domainManager, source, target, false).getDomainObject();
			} catch (IllegalAccessException e) {
				throw new COSERuntimeException(e);
			} catch (InstantiationException e) {
				throw new COSERuntimeException(e);
			}
		}
		return targetObject; // At least one is null, so nothing to attach
	}
}
