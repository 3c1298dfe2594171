package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userInterfaceType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="userInterfaceType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="products" type="userInterfaceProductsType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceType", propOrder = {
    "products"
})
public class UserInterfaceType {

    // Optional element (minOccurs 0), so this is null when the XML has no products element.
    // Callers must check for null before calling getProduct on the result.
    protected UserInterfaceProductsType products;

    /**
     * Gets the value of the products property.
     * 
     * @return
     *     possible object is
     *     {@link UserInterfaceProductsType }
     *     
     */
    public UserInterfaceProductsType getProducts() {
        return products;
    }

    /**
     * Sets the value of the products property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserInterfaceProductsType }
     *     
     */
    public void setProducts(UserInterfaceProductsType value) {
        this.products = value;
    }

}
