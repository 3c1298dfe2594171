package com.veldetia.cose.utils.vo;

/**
 * The filter on the numeric field.
 * 
 */
public class NumericFieldFilter extends FieldFilter {
	/**
	 * The value's runtime type follows the constructor overload: an int argument stores an
	 * Integer, 5L a Long, 2.5 a Double and 2.5f a Float.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The filter value of the numeric field.
	 */
	private Number value;
	
	/**
	 * The comparison operator which will be used by the filter.
	 */
	private ComparisonType comparisonOperator;
	
	/**
	 * Default constructor of the generic numeric filter;
	 */
	public NumericFieldFilter() {
	}
	
	/**
	 * Constructor of  the generic numeric filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The Number value of the filter.
	 * @param comparisonOperator The comparison operator, which will be used by the filter.
	 */
	public NumericFieldFilter(String fieldName, double value, ComparisonType comparisonOperator) {
		super(fieldName);
		this.value = Double.valueOf(value);
		this.comparisonOperator = comparisonOperator;
	}

	/**
	 * Constructor of  the generic numeric filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The Number value of the filter.
	 * @param comparisonOperator The comparison operator, which will be used by the filter.
	 */
	public NumericFieldFilter(String fieldName, float value, ComparisonType comparisonOperator) {
		// Selected by a float argument such as 2.5f; a plain 2.5 selects the double overload.
		super(fieldName);
		this.value = Float.valueOf(value);
		this.comparisonOperator = comparisonOperator;
	}
	
	/**
	 * Constructor of  the generic numeric filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The Number value of the filter.
	 * @param comparisonOperator The comparison operator, which will be used by the filter.
	 */
	public NumericFieldFilter(String fieldName, Integer value, ComparisonType comparisonOperator) {
		// Stores the given Integer as is, so a null Integer gives a null value, unlike the int
		// overload.
		super(fieldName);
		this.value = value;
		this.comparisonOperator = comparisonOperator;
	}

	/**
	 * Constructor of  the generic numeric filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The Number value of the filter.
	 * @param comparisonOperator The comparison operator, which will be used by the filter.
	 */
	public NumericFieldFilter(String fieldName, int value, ComparisonType comparisonOperator) {
		super(fieldName);
		this.value = Integer.valueOf(value);
		this.comparisonOperator = comparisonOperator;
	}
	
	/**
	 * Constructor of  the generic numeric filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The Number value of the filter.
	 * @param comparisonOperator The comparison operator, which will be used by the filter.
	 */
	public NumericFieldFilter(String fieldName, long value, ComparisonType comparisonOperator) {
		super(fieldName);
		this.value = Long.valueOf(value);
		this.comparisonOperator = comparisonOperator;
	}

	/**
	 * Constructor of  the generic numeric filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The Number value of the filter.
	 * @param comparisonOperator The comparison operator, which will be used by the filter.
	 */
	public NumericFieldFilter(String fieldName, short value, ComparisonType comparisonOperator) {
		// A plain literal such as 5 selects the int overload. A cast, (short) 5, is needed to
		// store a Short.
		super(fieldName);
		this.value = Short.valueOf(value);
		this.comparisonOperator = comparisonOperator;
	}
	
	/**
	 * Constructor of  the generic numeric filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The Number value of the filter.
	 * @param comparisonOperator The comparison operator, which will be used by the filter.
	 */
	public NumericFieldFilter(String fieldName, byte value, ComparisonType comparisonOperator) {
		// As with short, a cast, (byte) 5, is needed; otherwise an Integer is stored.
		super(fieldName);
		this.value = Byte.valueOf(value);
		this.comparisonOperator = comparisonOperator;
	}
	
	/**
	 * Constructor of  the generic numeric filter.
	 * @param fieldName			The name of the field which will be filtered.
	 * @param value				The Number value of the filter.
	 * @param comparisonOperator The comparison operator, which will be used by the filter.
	 */
	public NumericFieldFilter(String fieldName, Number value, ComparisonType comparisonOperator) {
		// Keeps the caller's Number as given, so any Number subclass, including BigDecimal, may
		// end up as the value.
		super(fieldName);
		this.value = value;
		this.comparisonOperator = comparisonOperator;
	}

	/**
	 * Return the value of the filter.
	 * @return	The value of the filter.
	 */
	public Number getValue() {
		return value;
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

	/**
	 * Set the value of the filter.
	 * @param value The Number value of the filter.
	 */
	public void setValue(Number value) {
		this.value = value;
	}
}
