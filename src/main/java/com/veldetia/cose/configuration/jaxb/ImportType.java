package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "importType")
public class ImportType {

	/**
	 * anySimpleType puts no type restriction on the value. This attribute is optional and may be
	 * null.
	 */
	@XmlAttribute
	@XmlSchemaType(name = "anySimpleType")
	protected String relativePath;
	/**
	 * filemask is required by the schema, but nothing here checks it.
	 */
	@XmlAttribute(required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String filemask;

	/**
	 * Gets the value of the relativePath property
	 * 
	 */
	public String getRelativePath() {
		return relativePath;
	}

	/**
	 * Sets the value of the relativePath property
	 * 
	 */
	public void setRelativePath(String value) {
		this.relativePath = value;
	}

	/**
	 * Gets the value of the filemask property
	 * 
	 */
	public String getFilemask() {
		return filemask;
	}

	/**
	 * Sets the value of the filemask property
	 * 
	 */
	public void setFilemask(String value) {
		this.filemask = value;
	}

}
