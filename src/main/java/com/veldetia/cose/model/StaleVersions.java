package com.veldetia.cose.model;

import java.util.HashMap;
import java.util.Map;

public class StaleVersions {

	/**
	 * Keyed by entity object id, so adding an object with a known id replaces the earlier one.
	 */
	Map<Long,VersionedDomainObject> versions = new HashMap<Long,VersionedDomainObject>();
	
	/**
	 * Returns true if the latest domain object in the tree is not stale with
	 * respect to it's original data, and its children are not stale with respect
	 * to the previous revisions.
	 */
	public boolean isEmpty(){
		// True when no stale version has been added, or all have been removed.
		return versions.isEmpty();
	}

	/**
	 * Add a stale version (objects with original local data, or latest
	 * children domain objects that have entities that are stale.)
	 * 
	 * @param o
	 */
	public void add(VersionedDomainObject o) {
		// The object's entity must not be null, or this throws NullPointerException.
		versions.put(o.getEntity().getObjectId(),o);
	}

	public void remove(VersionedDomainObject o){
		versions.remove(o.getEntity().getObjectId());
	}

}
