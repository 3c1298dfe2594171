/*
 * Names a domain object by class and id, and matches candidates.
 */
package com.veldetia.cose.model;

public interface DomainObjectReference {
	public String getDomainClassName();
	public String getDomainObjectId();
	public boolean matches(DomainObject domainObject);
}
