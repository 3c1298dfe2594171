package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A destination attribute with nested route elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSecurityTargetType", propOrder = { "route" })
public class DataSecurityTargetType {

	protected List<DataSecurityRouteType> route;
	// Required in the schema only. It can still be null without validation.
	@XmlAttribute(required = true)
	protected String destination;

	public List<DataSecurityRouteType> getRoute() {
		// Never returns null. The returned list is live.
		if (route == null) {
			route = new ArrayList<DataSecurityRouteType>();
		}
		return this.route;
	}

	/**
	 * Gets the value of the destination property
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * Sets the value of the destination property
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDestination(String value) {
		this.destination = value;
	}

}
