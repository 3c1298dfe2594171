package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * The filter on the character field.
 * 
 */
@FlexEntity
public class CharFieldFilter extends FieldFilter {
	/**
	 * Unlike the boxed filters, the value is a primitive char and can never be null.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The filter value of the character field.
	 */
	private char value;
	
	/**
	 * The comparison operator which will be used by the filter.
	 */
	private ComparisonType comparisonOperator;
	
	/**
	 * Default constructor of the char filter;
	 */
	public CharFieldFilter() {
	}
	
	/**
	 * Constructor of the char filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The char value of the filter.
	 * @param comparisonOperator The comparison operator, which will be used by the filter.
	 */
	public CharFieldFilter(String fieldName, char value, ComparisonType comparisonOperator) {
		super(fieldName);
		this.value = value;
		this.comparisonOperator = comparisonOperator;
	}

	/**
	 * Return the value of the filter.
	 * @return	The value of the filter.
	 */
	public char getValue() {
		return value;
	}

	/**
	 * Set the value of the filter.
	 * @param value The char value of the filter.
	 */
	public void setValue(char value) {
		this.value = value;
	}

	/**
	 * Set the comparison operator of the filter.
	 * @param comparisonOperator The comparison operator of the filter.
	 */
	public void setComparisonOperator(ComparisonType comparisonOperator) {
		this.comparisonOperator = comparisonOperator;
	}

	/**
	 * Return the comparison operator of the filter.
	 */
	public ComparisonType getComparisonOperator() {
		return comparisonOperator;
	}
}
