package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

import java.util.Date;

/**
 * Holds its own copy of the date, so callers cannot change the stored value after passing it in or
 * reading it.
 */
@FlexEntity
public class DateFieldFilter extends FieldFilter {
	private static final long serialVersionUID = 1L;
	/**
	 * The comparison operator of the filter.
	 */
	private ComparisonType comparisonOperator;
	
	/**
	 * The java.util.Date value of the filter.
	 */
	private Date value;
	
	/**
	 * Default constructor of the filter.
	 */
	public DateFieldFilter() {
	}
	
	/**
	 * Constructor of the DateFilter.
	 * @param fieldName The name of the field which will be filtered.
	 * @param value The java.util.Date value of the filter.
	 * @param compOperator The comparison operator of the filter.
	 */
	public DateFieldFilter(String fieldName, Date value, ComparisonType compOperator) {
		super(fieldName);
		
		if (value != null) {
			// The clone keeps later changes to the caller's Date out of this filter.
			this.value = (Date)value.clone();
		}
		
		this.comparisonOperator = compOperator;
	}

	/**
	 * The value of the filter.
	 * @return A copy (clone) of the java.util.Date value.
	 */
	public Date getValue() {
		// Returns a fresh copy on each call, or null when no date is set.
		return value!= null?(Date)value.clone():null;
	}

	/**
	 * Set the java.util.Date value of the filter.
	 * @param value The java.util.Date value of the filter.
	 */
	public void setValue(Date value) {
		// A null argument leaves the current value unchanged, so the setter cannot clear a date
		// once one is set.
		if (value != null) {
			this.value = (Date)value.clone();
		}
	}
	
	/**
	 * Set the comparison operator of the filter.
	 * @param comparisonOperator The comparison operator of the filter.
	 */
	public void setComparisonOperator(ComparisonType comparisonOperator) {
		this.comparisonOperator = comparisonOperator;
	}

	/**
	 * The comparison operator of the filter.
	 * @return The comparison operator of the filter.
	 */
	public ComparisonType getComparisonOperator() {
		return comparisonOperator;
	}	
}
