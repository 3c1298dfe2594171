package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps repeated table elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceProductTablesType", propOrder = { "table" })
public class UserInterfaceProductTablesType {

	protected List<UserInterfaceProductTableType> table;

	/**
	 * 
	 * 
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a set method
	 * for the table property.
	 * 
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getTable().add(newItem);
	 * </pre>
	 * 
	 * 
	 * Objects of the following type(s) are allowed in the list
	 * {@link UserInterfaceProductTableType }
	 * 
	 * 
	 */
	public List<UserInterfaceProductTableType> getTable() {
		// Never returns null. An absent element yields an empty, live list.
		if (table == null) {
			table = new ArrayList<UserInterfaceProductTableType>();
		}
		return this.table;
	}

}
