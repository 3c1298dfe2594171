/*
 * Describes one unique-key element: its name, its value type and whether it may be omitted. None
 * of these can change after construction, since only getters are exposed.
 */
package com.veldetia.cose.model;

public class UniqueKeyMetaDataElement {

	private String elementName;
	private Class<?> elementType;
	private boolean isOptional;
	
	public UniqueKeyMetaDataElement(String elementName, Class<?> elementType, boolean isOptional) {
		this.elementName = elementName;
		this.elementType = elementType;
		this.isOptional = isOptional;
	}

	public String getElementName() {
		return elementName;
	}

	public Class<?> getElementType() {
		return elementType;
	}
	
	public boolean isOptional() {
		return isOptional;
	}
	
}
