/*
 * Pairs an Integer change value with a list of versioned domain objects. The list reference is
 * stored and returned as given, without copying, and only the value can be replaced afterwards.
 */
package com.veldetia.cose.model;

import java.util.List;

public class ChangeValueInstance {
	Integer changeValue;
		
	List<VersionedDomainObject> domainObjects;
	
	public ChangeValueInstance(Integer changeValue, List<VersionedDomainObject> domainObjects) {
		this.changeValue = changeValue;
		this.domainObjects = domainObjects;
	}

	public  Integer getChangeValue() {
		return changeValue;
	}
	
	public void  setChangeValue(Integer changeValue) {
		this.changeValue = changeValue;
	}
	
	public List<VersionedDomainObject> getDomainObjects(){
		return domainObjects;
	}
	
}
