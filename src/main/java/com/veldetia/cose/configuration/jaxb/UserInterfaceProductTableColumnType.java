package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Child elements must appear in this order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceProductTableColumnType", propOrder = {
		"searchable", "headerText", "attributeName", "javaAttributeName",
		"dataType" })
public class UserInterfaceProductTableColumnType {

	// searchable is an optional string, not a Boolean. It is never parsed here and may be null.
	protected String searchable;
	// The remaining four elements are required by the schema only. Without validation they can
	// still be null.
	@XmlElement(required = true)
	protected String headerText;
	@XmlElement(required = true)
	protected String attributeName;
	// attributeName and javaAttributeName are stored separately. Nothing here derives one from the
	// other.
	@XmlElement(required = true)
	protected String javaAttributeName;
	// dataType is a free-form string with no check against a fixed set.
	@XmlElement(required = true)
	protected String dataType;

	/**
	 * Gets the value of the searchable property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSearchable() {
		return searchable;
	}

	/**
	 * Sets the value of the searchable property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSearchable(String value) {
		this.searchable = value;
	}

	/**
	 * Gets the value of the headerText property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHeaderText() {
		return headerText;
	}

	/**
	 * Sets the value of the headerText property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHeaderText(String value) {
		this.headerText = value;
	}

	/**
	 * Gets the value of the attributeName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * Sets the value of the attributeName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAttributeName(String value) {
		this.attributeName = value;
	}

	/**
	 * Gets the value of the javaAttributeName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getJavaAttributeName() {
		return javaAttributeName;
	}

	/**
	 * Sets the value of the javaAttributeName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setJavaAttributeName(String value) {
		this.javaAttributeName = value;
	}

	/**
	 * Gets the value of the dataType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * Sets the value of the dataType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDataType(String value) {
		this.dataType = value;
	}

}
