package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userInterfaceProductsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="userInterfaceProductsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="product" type="userInterfaceProductType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceProductsType", propOrder = {
    "product"
})
public class UserInterfaceProductsType {

    // There is no setter, so this list is changed only in place through getProduct. The field
    // stays null until the first getProduct call or until unmarshalling fills it.
    protected List<UserInterfaceProductType> product;

    /**
     * Gets the value of the product property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the product property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getProduct().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link UserInterfaceProductType }
     * 
     * 
     */
    public List<UserInterfaceProductType> getProduct() {
        // Creating the list on first access means getProduct never returns null. A products
        // element with no product children yields an empty list.
        if (product == null) {
            product = new ArrayList<UserInterfaceProductType>();
        }
        return this.product;
    }

}
