package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userInterfaceRelatedTableType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="userInterfaceRelatedTableType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="flexClassName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="flexPropertyName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="relationshipName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="relationshipType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceRelatedTableType", propOrder = {
    "name",
    "className",
    "flexClassName",
    "flexPropertyName",
    "relationshipName",
    "relationshipType"
})
public class UserInterfaceRelatedTableType {

    // All six fields are required elements and are written in the propOrder sequence, not in field
    // order. Each propOrder entry must match a field name, so renaming a field means updating
    // propOrder too. The required flags describe the schema only; every setter below accepts null
    // without complaint.
    @XmlElement(required = true)
    protected String name;
    // Held as plain text. Nothing here checks that className or flexClassName names a class that
    // exists or can be loaded.
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String flexClassName;
    // Paired with flexClassName, but the two are set independently and nothing keeps them
    // consistent.
    @XmlElement(required = true)
    protected String flexPropertyName;
    @XmlElement(required = true)
    protected String relationshipName;
    // Free text in this binding. No set of allowed relationship types is enforced here, so any
    // validation has to happen where the value is read.
    @XmlElement(required = true)
    protected String relationshipType;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the flexClassName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFlexClassName() {
        return flexClassName;
    }

    /**
     * Sets the value of the flexClassName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFlexClassName(String value) {
        this.flexClassName = value;
    }

    /**
     * Gets the value of the flexPropertyName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFlexPropertyName() {
        return flexPropertyName;
    }

    /**
     * Sets the value of the flexPropertyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFlexPropertyName(String value) {
        this.flexPropertyName = value;
    }

    /**
     * Gets the value of the relationshipName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelationshipName() {
        return relationshipName;
    }

    /**
     * Sets the value of the relationshipName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelationshipName(String value) {
        this.relationshipName = value;
    }

    /**
     * Gets the value of the relationshipType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelationshipType() {
        return relationshipType;
    }

    /**
     * Sets the value of the relationshipType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelationshipType(String value) {
        this.relationshipType = value;
    }

}
