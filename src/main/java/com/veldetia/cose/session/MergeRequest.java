/*
 * Wraps a required domain object for a merge, together with whether its composite children are
 * included; the single-argument constructor leaves them out.
 */
package com.veldetia.cose.session;

import com.veldetia.cose.model.VersionedDomainObject;

public class MergeRequest {

	private final VersionedDomainObject domainObject;
	private final boolean includeCompositeChildren;

	public MergeRequest(VersionedDomainObject domainObject) {
		this(domainObject, false);
	}

	public MergeRequest(VersionedDomainObject domainObject, boolean includeCompositeChildren) {
		// Rejected here, so getObjectId never works on a null object.
		if (domainObject == null) {
			throw new IllegalArgumentException("Must provide a VersionedDomainObject to create a MergeRequest");
		}
		this.domainObject = domainObject;
		this.includeCompositeChildren = includeCompositeChildren;
	}

	public String getObjectId() {
		return this.domainObject.getObjectId();
	}

	public VersionedDomainObject getDomainObject() {
		return domainObject;
	}

	public boolean includeCompositeChildren() {
		return includeCompositeChildren;
	}

}
