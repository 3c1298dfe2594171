package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * The filter on the double field.
 * 
 */
@FlexEntity
public class DoubleFieldFilter extends FieldFilter {
	/**
	 * The operator is stored in a field named comparisonType. The deprecated and the current
	 * accessors all read and write this one field.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The comparison operator which will be used by the filter.
	 */
	private ComparisonType comparisonType;
	
	/**
	 * The filter value of the double field.
	 */
	private Double value;
	
	/**
	 * Default constructor of the double filter;
	 */
	public DoubleFieldFilter() {
	}
	
	/**
	 * Constructor of the double filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The double value of the filter.
	 * @param comparisonType The comparison operator, which will be used by the filter.
	 */
	public DoubleFieldFilter(String fieldName, Double value, ComparisonType comparisonType) {
		super(fieldName);
		this.value = value;
		this.comparisonType = comparisonType;
	}

	/**
	 * Return the comparison operator of the filter.
	 * @deprecated
	 * @return  The comparison operator of the filter. The operator is the same used in {@link NumericFieldFilter}
	 */
	@Deprecated
	public ComparisonType getComparisonType() {
		return comparisonType;
	}

	/**
	 * Set the comparison operator of the filter.
	 * @deprecated
	 * @param comparisonType	The comparison operator of the filter. The operator is the same used in {@link NumericFieldFilter}
	 */
	@Deprecated
	public void setComparisonType(ComparisonType comparisonType) {
		this.comparisonType = comparisonType;
	}
	
	/**
	 * Return the comparison operator of the filter.
	 * @return  The comparison operator of the filter.
	 */
	public ComparisonType getComparisonOperator() {
		// Returns the same field as the deprecated getComparisonType.
		return comparisonType;
	}

	/**
	 * Set the comparison operator of the filter.
	 * @param comparisonOperator The comparison operator of the filter.
	 */
	public void setComparisonOperator(ComparisonType comparisonOperator) {
		this.comparisonType = comparisonOperator;
	}

	/**
	 * Return the value of the filter.
	 * @return	The value of the filter.
	 */
	public Double getValue() {
		return value;
	}

	/**
	 * Set the value of the filter.
	 * @param value The double value of the filter.
	 */
	public void setValue(Double value) {
		this.value = value;
	}
}
