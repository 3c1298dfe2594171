/*
 * Holds a long-valued field filter: the field name is passed to the base class and the Long value
 * and comparison operator are kept here unchanged, each accessor just reading or writing its
 * field.
 */
package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

@FlexEntity
public class LongFieldFilter extends FieldFilter {
	private static final long serialVersionUID = 1L;
	
	private ComparisonType comparisonOperator;
	
	private Long value;
	
	/**
	 * Both fields stay null until the setters run.
	 */
	public LongFieldFilter() {
	}
	
	public LongFieldFilter(String fieldName, Long value, ComparisonType compOperator) {
		super(fieldName);
		
		this.value = value;
		this.comparisonOperator = compOperator;
	}
	
	public void setValue(Long value) {
		this.value = value;
	}
	
	public Long getValue() {
		return this.value;
	}
	
	public void setComparisonOperator(ComparisonType compOperator) {
		this.comparisonOperator = compOperator;
	}
	
	public ComparisonType getComparisonOperator() {
		return this.comparisonOperator;
	}
}
