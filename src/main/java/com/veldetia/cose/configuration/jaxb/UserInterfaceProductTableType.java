package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * name, className and flexClassName are required elements. columns and related are optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceProductTableType", propOrder = { "name",
		"className", "flexClassName", "columns", "related" })
public class UserInterfaceProductTableType {

	@XmlElement(required = true)
	protected String name;
	@XmlElement(required = true)
	protected String className;
	@XmlElement(required = true)
	protected String flexClassName;
	// Unlike the list getters, these can return null when the element is absent.
	protected UserInterfaceProductTableColumnsType columns;
	// related is optional. getRelated returns null when it is missing.
	protected UserInterfaceRelatedType related;

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the className property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getClassName() {
		// Stored as given. No class is loaded or checked here.
		return className;
	}

	/**
	 * Sets the value of the className property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setClassName(String value) {
		this.className = value;
	}

	/**
	 * Gets the value of the flexClassName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFlexClassName() {
		return flexClassName;
	}

	/**
	 * Sets the value of the flexClassName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFlexClassName(String value) {
		this.flexClassName = value;
	}

	/**
	 * Gets the value of the columns property.
	 * 
	 * @return possible object is {@link UserInterfaceProductTableColumnsType }
	 * 
	 */
	public UserInterfaceProductTableColumnsType getColumns() {
		return columns;
	}

	/**
	 * Sets the value of the columns property.
	 * 
	 * @param value
	 *            allowed object is {@link UserInterfaceProductTableColumnsType
	 *            }
	 * 
	 */
	public void setColumns(UserInterfaceProductTableColumnsType value) {
		this.columns = value;
	}

	/**
	 * Gets the value of the related property.
	 * 
	 * @return possible object is {@link UserInterfaceRelatedType }
	 * 
	 */
	public UserInterfaceRelatedType getRelated() {
		return related;
	}

	/**
	 * Sets the value of the related property.
	 * 
	 * @param value
	 *            allowed object is {@link UserInterfaceRelatedType }
	 * 
	 */
	public void setRelated(UserInterfaceRelatedType value) {
		this.related = value;
	}

}
