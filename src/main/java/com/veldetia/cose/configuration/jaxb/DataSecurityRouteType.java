package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The element text is the route value. Each use flag is an optional attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSecurityRouteType", propOrder = { "value" })
public class DataSecurityRouteType {

	// Bound to the element's text content, not to a child element.
	@XmlValue
	protected String value;
	// Boolean rather than boolean, so an absent attribute stays null and is omitted when
	// marshalled.
	@XmlAttribute
	protected Boolean useInherited;
	@XmlAttribute
	protected Boolean useComposite;
	@XmlAttribute
	protected Boolean useAggregation;
	@XmlAttribute
	protected Boolean useAssociation;
	@XmlAttribute
	protected Boolean useAllRelations;

	/**
	 * Gets the value of the value property
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the value of the useInherited property
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isUseInherited() {
		// An absent attribute reads as false, the same as an explicit false.
		if (useInherited == null) {
			return false;
		} else {
			return useInherited;
		}
	}

	/**
	 * Sets the value of the useInherited property
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setUseInherited(Boolean value) {
		// Passing null removes the attribute on marshal and makes the getter return false.
		this.useInherited = value;
	}

	/**
	 * Gets the value of the useComposite property
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isUseComposite() {
		if (useComposite == null) {
			return false;
		} else {
			return useComposite;
		}
	}

	/**
	 * Sets the value of the useComposite property
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setUseComposite(Boolean value) {
		this.useComposite = value;
	}

	/**
	 * Gets the value of the useAggregation property
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isUseAggregation() {
		if (useAggregation == null) {
			return false;
		} else {
			return useAggregation;
		}
	}

	/**
	 * Sets the value of the useAggregation property
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setUseAggregation(Boolean value) {
		this.useAggregation = value;
	}

	/**
	 * Gets the value of the useAssociation property
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isUseAssociation() {
		if (useAssociation == null) {
			return false;
		} else {
			return useAssociation;
		}
	}

	/**
	 * Sets the value of the useAssociation property
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setUseAssociation(Boolean value) {
		this.useAssociation = value;
	}

	/**
	 * Gets the value of the useAllRelations property
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isUseAllRelations() {
		// useAllRelations is read independently. Nothing here combines it with the other flags.
		if (useAllRelations == null) {
			return false;
		} else {
			return useAllRelations;
		}
	}

	/**
	 * Sets the value of the useAllRelations property
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setUseAllRelations(Boolean value) {
		this.useAllRelations = value;
	}

}
