package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userInterfaceProductType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="userInterfaceProductType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="tables" type="userInterfaceProductTablesType" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceProductType", propOrder = {
    "tables"
})
public class UserInterfaceProductType {

    // Optional element (minOccurs 0), so this stays null when the XML has no tables element.
    // Callers must check getTables for null before walking into it.
    protected UserInterfaceProductTablesType tables;
    // The required flag only describes the schema. setName accepts null and nothing in this class
    // checks that a name was supplied.
    @XmlAttribute(required = true)
    protected String name;

    /**
     * Gets the value of the tables property.
     * 
     * @return
     *     possible object is
     *     {@link UserInterfaceProductTablesType }
     *     
     */
    public UserInterfaceProductTablesType getTables() {
        return tables;
    }

    /**
     * Sets the value of the tables property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserInterfaceProductTablesType }
     *     
     */
    public void setTables(UserInterfaceProductTablesType value) {
        this.tables = value;
    }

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

}
