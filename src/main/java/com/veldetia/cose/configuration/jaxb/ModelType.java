/*
 * JAXB binding of a model reference in the configuration: a required name and version, read as XML
 * attributes, plus an optional data-security permission routing element. Two instances are equal
 * when name and version match, so model references can be compared or used as map keys regardless
 * of their routing.
 */
package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modelType", propOrder = { "dataSecurityPermissionRouting" })
public class ModelType {

	// Filled by JAXB through field access, since there is no setter; it plays no part in equals or
	// hashCode.
	protected DataSecurityPermissionRoutingType dataSecurityPermissionRouting;
	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute(required = true)
	protected String version;

	public DataSecurityPermissionRoutingType getDataSecurityPermissionRouting() {
		return dataSecurityPermissionRouting;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	/**
	 * Models are the same when their name and version are the same
	 */
	@Override
	public boolean equals(Object obj) {
		// Also false for null; an instance of a subclass can compare equal.
		if (!(obj instanceof ModelType)) {
			return false;
		}
		ModelType other = (ModelType) obj;
		// Objects.equals lets two null names, or two null versions, count as equal.
		return java.util.Objects.equals(name, other.name) && java.util.Objects.equals(version, other.version);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the two fields equals compares, keeping the two consistent.
		return java.util.Objects.hash(name, version);
	}

}
