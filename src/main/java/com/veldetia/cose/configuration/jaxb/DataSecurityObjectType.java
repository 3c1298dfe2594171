package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds repeated route and target elements plus a className attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSecurityObjectType", propOrder = { "route", "target" })
public class DataSecurityObjectType {

	protected List<DataSecurityRouteType> route;
	protected List<DataSecurityTargetType> target;
	// required only affects the generated schema. Without schema validation, unmarshalling can
	// still leave this null.
	@XmlAttribute(required = true)
	protected String className;

	public List<DataSecurityRouteType> getRoute() {
		// Created on first access so the getter never returns null. Changes to the returned list
		// change this object.
		if (route == null) {
			route = new ArrayList<DataSecurityRouteType>();
		}
		return this.route;
	}

	public List<DataSecurityTargetType> getTarget() {
		if (target == null) {
			target = new ArrayList<DataSecurityTargetType>();
		}
		return this.target;
	}

	/**
	 * Gets the value of the className property
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Sets the value of the className property
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setClassName(String value) {
		this.className = value;
	}

}
