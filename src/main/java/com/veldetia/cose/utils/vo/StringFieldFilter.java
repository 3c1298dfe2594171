package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * Contains the filter values that apply for filtering String fields.
 * The fieldname property must correspond to the java property name.
 * 
 */
@FlexEntity
public class StringFieldFilter extends FieldFilter {

  private static final long serialVersionUID = 1L;
  private String value;
  /**
   * This is a primitive, so a filter made with the default constructor compares case-insensitively
   * until setCaseSensitive is called.
   */
  private boolean isCaseSensitive;
  private StringComparisonType comparisonOperator;
  /**
   * The overridden getFieldName and setFieldName read and write this field, not any state in
   * FieldFilter.
   */
  private String fieldName;
  
  
  /**
   * Default constructor of StringFieldFilter
   */
  public StringFieldFilter() {
    // default constructor
  }

  /**
   * Constructor of StringFieldFilter
   * @param fieldName name of the field
   * @param value value for comparison
   * @param compOperator comparison operator
   * @param isCaseSensitive determines whether the string comparison is case sensitive
   */
  public StringFieldFilter(String fieldName, String value, StringComparisonType compOperator, boolean isCaseSensitive) {
    // The name is stored only in this class's field. Only FieldFilter's no-argument constructor
    // runs here.
    this.fieldName = fieldName;
    this.value = value;
    this.comparisonOperator = compOperator;
    this.isCaseSensitive = isCaseSensitive;

  }
 
  /**
   * @return the value
   */
  public String getValue() {
    return value;
  }
  
  /**
   * @param value the value to set
   */
  public void setValue(String value) {
    this.value = value;
  }
  
  /** Sets the comparison type
   * @param comparisonOperator the comparison operator
   */
  public void setComparisonOperator(StringComparisonType comparisonOperator) {
    this.comparisonOperator = comparisonOperator;
  }

  /** Gets the comparison type
   * @return the comparison type 
   */
  public StringComparisonType getComparisonOperator() {
    return comparisonOperator;
  }

  /** Gets whether the filter is case sensitive
   * @return whether the filter is case sensitive
   */
  public boolean isCaseSensitive() {
    return isCaseSensitive;
  }
 
  /**
   * Sets whether the filter is case sensitive
   * @param isCaseSensitive denotes whether the filter is case-sensitive
   */
  public void setCaseSensitive(boolean isCaseSensitive) {
    this.isCaseSensitive = isCaseSensitive;
  }

  @Override
  public String toString() {
    // Shows the name, the operator and the value but not case sensitivity. A null value prints as
    // "null".
    return "StringFieldFilter [" + this.getFieldName() + " " + this.getComparisonOperator() + " " + this.getValue() +
        "]";
  }

  @Override
  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  @Override
  public String getFieldName() {
    return fieldName;
  }

}
