/*
 * Holds a byte-valued field filter: the field name goes to the base class, while the Byte value
 * and comparison operator are stored here as given, with no checks.
 */
package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

@FlexEntity
public class ByteFieldFilter extends FieldFilter {
	private static final long serialVersionUID = 1L;
	
	private ComparisonType comparisonOperator;

	private Byte value;
	
	/**
	 * Leaves value and operator null until the setters are called.
	 */
	public ByteFieldFilter() {
	}
	
	public ByteFieldFilter(String fieldName, Byte value, ComparisonType compOperator) {
		super(fieldName);
		
		this.value = value;
		this.comparisonOperator = compOperator;
	}
	
	public void setValue(Byte value) {
		this.value = value;
	}
	
	public Byte getValue() {
		return this.value;
	}
	
	public void setComparisonOperator(ComparisonType compOperator) {
		this.comparisonOperator = compOperator;
	}
	
	public ComparisonType getComparisonOperator() {
		return this.comparisonOperator;
	}
}
