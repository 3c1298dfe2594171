/*
 * JAXB binding that holds a list of object entries for data security permission routing.
 */
package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSecurityPermissionRoutingType", propOrder = { "object" })
public class DataSecurityPermissionRoutingType {

	protected List<DataSecurityObjectType> object;

	// Created on first call; the returned live list is what JAXB fills and marshals.
	public List<DataSecurityObjectType> getObject() {
		if (object == null) {
			object = new ArrayList<DataSecurityObjectType>();
		}
		return this.object;
	}
}
