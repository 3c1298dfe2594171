package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * Filter holding a Boolean value and the operator used to compare it with the named field.
 */
@FlexEntity
public class BooleanFieldFilter extends FieldFilter {
	private static final long serialVersionUID = 1L;

	private ComparisonType comparisonOperator;
	
	/**
	 * Boxed, so the value may be null, unlike a primitive boolean.
	 */
	private Boolean value;
	
	/**
	 * Leaves value and operator null until the setters are called.
	 */
	public BooleanFieldFilter() {
	}
	
	/**
	 * @param fieldName the name of the field on which the filter will be applied
	 * @param value the value of the field
	 * @param compOperator the comparison operator used when applying the filter
	 */
	public BooleanFieldFilter(String fieldName, Boolean value, ComparisonType compOperator) {
		super(fieldName);
		
		this.value = value;
		this.comparisonOperator = compOperator;
	}

	/**
	 * @return the set value for the field
	 */
	public Boolean getValue() {
		return this.value;
	}

	/**
	 * @param value the value to set on the field
	 */
	public void setValue(Boolean value) {
		this.value = value;
	}
	
	/**
	 * @param comparisonOperator set the comparison operator
	 */
	public void setComparisonOperator(ComparisonType comparisonOperator) {
		this.comparisonOperator = comparisonOperator;
	}

	/**
	 * @return the comparison operator that was set
	 */
	public ComparisonType getComparisonOperator() {
		return comparisonOperator;
	}	
}
