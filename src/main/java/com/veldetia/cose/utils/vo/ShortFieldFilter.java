package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * Contains the filter values that apply for filtering Short fields.
 * The fieldname property must correspond to the java property name.
 * 
 */
@FlexEntity
public class ShortFieldFilter extends FieldFilter {

  private static final long serialVersionUID = 1L;
  /** Used comparison operator */
  private ComparisonType comparisonOperator;
  /** Value to compare */
  private Short value;
  
  /**
   * Default constructor of ShortFieldFilter
   */
  public ShortFieldFilter() {
    // default constructor
  }
  
  /**
   * Constructor of ShortFieldFilter
   * @param fieldName the name of the field
   * @param value the value to be compared
   * @param compOperator the comparison operator
   */
  public ShortFieldFilter(String fieldName, Short value, ComparisonType compOperator) {
    // The field name goes to FieldFilter, while the value and the operator are kept in this class.
    super(fieldName);
    // The value is a boxed Short, so it may be null. The default constructor leaves both it and
    // the operator null.
    this.value = value;
    this.comparisonOperator = compOperator;
  }

  
  /**
   * @param value the value to set
   */
  public void setValue(Short value) {
    this.value = value;
  }

  /**
   * @return the value
   */
  public Short getValue() {
    return value;
  }

  
  /** Sets the comparison type
   * @param compOperator the comparison type
   */
  public void setComparisonOperator(ComparisonType compOperator) {
    this.comparisonOperator = compOperator;
  }

  /** Gets the comparison type
   * @return the comparison type
   */
  public ComparisonType getComparisonOperator() {
    return comparisonOperator;
  }

}
