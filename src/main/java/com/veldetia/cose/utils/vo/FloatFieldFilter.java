package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * The filter on the float field.
 * 
 */
@FlexEntity
public class FloatFieldFilter extends FieldFilter {
	/**
	 * Same shape as the double filter, but the field is named comparisonOperator and there is no
	 * deprecated accessor pair.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The comparison operator which will be used by the filter.
	 */
	private ComparisonType comparisonOperator;
	
	/**
	 * The filter value of the float field.
	 */
	private Float value;
	
	/**
	 * Default constructor of the float filter;
	 */
	public FloatFieldFilter() {
	}
	
	/**
	 * Constructor of the float filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The float value of the filter.
	 * @param compOperator The comparison operator, which will be used by the filter.
	 */
	public FloatFieldFilter(String fieldName, Float value, ComparisonType compOperator) {
		super(fieldName);
		this.value = value;
		this.comparisonOperator = compOperator;
	}

	/**
	 * Return the comparison operator of the filter.
	 * @return	The comparison operator of the filter.
	 */
	public ComparisonType getComparisonOperator() {
		return comparisonOperator;
	}

	/**
	 * Set the comparison operator of the filter.
	 * @param comparisonOperator The comparison operator of the filter.
	 */
	public void setComparisonOperator(ComparisonType comparisonOperator) {
		this.comparisonOperator = comparisonOperator;
	}

	/**
	 * Return the value of the filter.
	 * @return	The value of the filter.
	 */
	public Float getValue() {
		return value;
	}

	/**
	 * Set the value of the filter.
	 * @param value The float value of the filter.
	 */
	public void setValue(Float value) {
		this.value = value;
	}
}
