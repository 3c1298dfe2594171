/*
 * JAXB binding of a properties element: a list of name/value pairs and an optional discrepancies
 * element, all filled through field access.
 */
package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "propertiesType", propOrder = { "property", "discrepancies" })
public class PropertiesType {

	protected List<PropertiesType.Property> property;
	protected DiscrepanciesPropertyType discrepancies;

	// Creates the list on first call, so the result is never null and adding to it changes this
	// object.
	public List<PropertiesType.Property> getProperty() {
		if (property == null) {
			property = new ArrayList<PropertiesType.Property>();
		}
		return this.property;
	}

	public DiscrepanciesPropertyType getDiscrepancies() {
		return discrepancies;
	}

	// Its attributes are only read here; JAXB sets them directly on the fields.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Property {

		@XmlAttribute(required = true)
		protected String name;
		@XmlAttribute(required = true)
		protected String value;

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

}
