package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps repeated column elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userInterfaceProductTableColumnsType", propOrder = { "column" })
public class UserInterfaceProductTableColumnsType {

	protected List<UserInterfaceProductTableColumnType> column;

	/**
	 * Gets the value of the column property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a set method
	 * for the column property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getColumn().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link UserInterfaceProductTableColumnType }
	 * 
	 * 
	 */
	public List<UserInterfaceProductTableColumnType> getColumn() {
		// Never returns null. Additions to the returned list become part of this object.
		if (column == null) {
			column = new ArrayList<UserInterfaceProductTableColumnType>();
		}
		return this.column;
	}

}
