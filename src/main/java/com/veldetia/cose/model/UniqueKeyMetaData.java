package com.veldetia.cose.model;

import java.util.Map;

/**
 * One unique key of a domain class: its elements by property name, whether it is
 * inherited from a superclass, and the class that declares it
 */
public class UniqueKeyMetaData {

	private Map<String, UniqueKeyMetaDataElement> uniqueKeyElements;
	private boolean inherited;
	private Class<? extends DomainObject> definingClass;

	/**
	 * The map is stored and returned as given, so changes made through getUniqueKeyElements reach
	 * this instance.
	 */
	public UniqueKeyMetaData(Map<String, UniqueKeyMetaDataElement> uniqueKeyElements, boolean inherited,
			Class<? extends DomainObject> definingClass) {
		this.uniqueKeyElements = uniqueKeyElements;
		this.inherited = inherited;
		this.definingClass = definingClass;
	}

	public Map<String, UniqueKeyMetaDataElement> getUniqueKeyElements() {
		return uniqueKeyElements;
	}

	public boolean isInherited() {
		return inherited;
	}

	/**
	 * When inherited is true, this is the class that declares the key rather than the class it is
	 * used on.
	 */
	public Class<? extends DomainObject> getDefiningClass() {
		return definingClass;
	}

}
