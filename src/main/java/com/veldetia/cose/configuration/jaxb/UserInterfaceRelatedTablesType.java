package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for userInterfaceRelatedTablesType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="userInterfaceRelatedTablesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="table" type="userInterfaceRelatedTableType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceRelatedTablesType", propOrder = {
    "table"
})
public class UserInterfaceRelatedTablesType {

    // There is no setter, so the list is changed only in place through getTable. The field stays
    // null until the first getTable call or until unmarshalling fills it.
    protected List<UserInterfaceRelatedTableType> table;

    /**
     * Gets the value of the table property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the table property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getTable().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link UserInterfaceRelatedTableType }
     * 
     * 
     */
    public List<UserInterfaceRelatedTableType> getTable() {
        // Creating the list on first access means getTable never returns null. A tables element
        // with no table children yields an empty list.
        if (table == null) {
            table = new ArrayList<UserInterfaceRelatedTableType>();
        }
        return this.table;
    }

}
