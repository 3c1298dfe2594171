/*
 * Filters on a date against a comparison operator, optionally narrowed to a list of date field
 * types. Unlike the other field filters, its constructors pass no field name to the base class,
 * and getValue returns the stored date, so a caller reading the generic value gets the same date
 * as getCreatedDate.
 */
package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@FlexEntity
public class ModifiedOnDateFieldFilter extends FieldFilter {
	private static final long serialVersionUID = 1L;

	private Date createdDate;
	private ComparisonType comparisonOperator;
	/**
	 * Starts empty rather than null; the varargs constructor and addDateFieldType append to it,
	 * while setDateFieldTypes replaces the list itself, so later adds go into the caller's list.
	 */
	private List<DateFieldType> dateFieldTypes = new ArrayList<DateFieldType>();
	
	public ModifiedOnDateFieldFilter() {
	}
	
	public ModifiedOnDateFieldFilter(Date createdDate, ComparisonType compOperator) {
		this.createdDate = createdDate;
		this.comparisonOperator = compOperator;
	}
	
	public ModifiedOnDateFieldFilter(Date createdDate, ComparisonType compOperator, DateFieldType ... dateFieldTypes) {
		this.createdDate = createdDate;
		this.comparisonOperator = compOperator;
		this.dateFieldTypes.addAll(Arrays.asList(dateFieldTypes));
	}

	public Date getCreatedDate() {
		return this.createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	
	public void setComparisonOperator(ComparisonType comparisonOperator) {
		this.comparisonOperator = comparisonOperator;
	}

	public ComparisonType getComparisonOperator() {
		return this.comparisonOperator;
	}

	public List<DateFieldType> getDateFieldTypes() {
		return dateFieldTypes;
	}

	public void setDateFieldTypes(List<DateFieldType> dateFieldTypes) {
		this.dateFieldTypes = dateFieldTypes;
	}
	
	public void addDateFieldType(DateFieldType dateFieldType) {
		this.dateFieldTypes.add(dateFieldType);
	}

	public Date getValue() {
		return getCreatedDate();
	}
	
	@Override
	public String toString() {
		// A null operator or date shows up as the text null.
		return "ModifiedOnDateFieldFilter [" + getDateFieldTypes() + " " + getComparisonOperator() + " " + getCreatedDate() + "]";
	}	
}
