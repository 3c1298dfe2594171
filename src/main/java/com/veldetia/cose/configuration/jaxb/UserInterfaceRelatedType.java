package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userInterfaceRelatedType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="userInterfaceRelatedType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="tables" type="userInterfaceRelatedTablesType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceRelatedType", propOrder = {
    "tables"
})
public class UserInterfaceRelatedType {

    // Optional element (minOccurs 0), so this is null when the XML omits tables. The setter also
    // accepts null, so callers must check before reading getTables.
    protected UserInterfaceRelatedTablesType tables;

    /**
     * Gets the value of the tables property.
     * 
     * @return
     *     possible object is
     *     {@link UserInterfaceRelatedTablesType }
     *     
     */
    public UserInterfaceRelatedTablesType getTables() {
        return tables;
    }

    /**
     * Sets the value of the tables property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserInterfaceRelatedTablesType }
     *     
     */
    public void setTables(UserInterfaceRelatedTablesType value) {
        this.tables = value;
    }

}
