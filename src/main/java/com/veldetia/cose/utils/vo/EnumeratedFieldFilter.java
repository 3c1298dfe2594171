package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * Filters an enumerated field: the value is the name of the constant, and the
 * enumeration name the fully qualified name of the enum class
 */
@FlexEntity
public class EnumeratedFieldFilter extends FieldFilter {

	private static final long serialVersionUID = 1L;

	private String value;
	private String enumerationName;

	/**
	 * Leaves the field name, value and enumeration name unset until the setters fill them in.
	 */
	public EnumeratedFieldFilter() {
	}

	/**
	 * Neither string is checked here against an actual enum class or constant; a mismatch only
	 * shows where the filter is used.
	 */
	public EnumeratedFieldFilter(String fieldName, String value, String enumerationName) {
		super(fieldName);
		this.value = value;
		this.enumerationName = enumerationName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getEnumerationName() {
		return enumerationName;
	}

	public void setEnumerationName(String enumerationName) {
		this.enumerationName = enumerationName;
	}
}
