package com.veldetia.cose.utils.vo;

import java.math.BigInteger;

/**
 * Filter holding a BigInteger value and the operator used to compare it with the named field.
 */
public class BigIntegerFieldFilter extends FieldFilter {
	private static final long serialVersionUID = 1L;

	private ComparisonType comparisonOperator;
	
	private BigInteger value;
	
	/**
	 * Leaves value and operator null until the setters are called.
	 */
	public BigIntegerFieldFilter() {
	}
	
	/**
	 * @param fieldName the name of the field on which the filter will be applied
	 * @param value the value of the field
	 * @param compOperator the comparison operator used when applying the filter
	 */
	public BigIntegerFieldFilter(String fieldName, BigInteger value, ComparisonType compOperator) {
		super(fieldName);
		
		this.value = value;
		this.comparisonOperator = compOperator;
	}

	/**
	 * @return the set value for the field
	 */
	public BigInteger getValue() {
		return this.value;
	}

	/**
	 * @param value the value to set on the field
	 */
	public void setValue(BigInteger value) {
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
