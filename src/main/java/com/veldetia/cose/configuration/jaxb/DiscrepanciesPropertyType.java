package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "discrepanciesPropertyType")
public class DiscrepanciesPropertyType {

	/**
	 * Free-form string. No set of allowed modes is checked here.
	 */
	@XmlAttribute
	protected String mode;
	@XmlAttribute
	protected Boolean fullCompare;

	/**
	 * Gets the value of the mode property
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * Sets the value of the mode property
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMode(String value) {
		this.mode = value;
	}

	/**
	 * Gets the value of the fullCompare property
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isFullCompare() {
		// An absent attribute reads as false. Setting null removes it on marshal.
		if (fullCompare == null) {
			return false;
		} else {
			return fullCompare;
		}
	}

	/**
	 * Sets the value of the fullCompare property
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setFullCompare(Boolean value) {
		this.fullCompare = value;
	}

}
