package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEnum;

/**
 * Types of comparison on numbers, dates and other ordered values. Each is the
 * logical negation of its inverse.
 */
@FlexEnum
public enum ComparisonType {

  /** =, compares whether two values are equal */
  EQUALS("="),
  /** <>, compares whether two values are not equal */
  NOT_EQUALS("<>"),
  /** <, compares whether the field is less than the value */
  LESS_THAN("<"),
  /** <=, compares whether the field is less than or equal to the value */
  LESS_THAN_OR_EQUAL("<="),
  /** >, compares whether the field is greater than the value */
  GREATER_THAN(">"),
  /** >=, compares whether the field is greater than or equal to the value */
  GREATER_THAN_OR_EQUAL(">=");

  private String operator;

  private ComparisonType(String operator) {
    this.operator = operator;
  }

  public String getOperator() {
    return operator;
  }

  /**
   * Get the corresponding inverse ComparisonType.
   *
   * @return the inverse of this comparison type
   */
  public ComparisonType inverse() {
    // Pairs are EQUALS/NOT_EQUALS, LESS_THAN/GREATER_THAN_OR_EQUAL and
    // GREATER_THAN/LESS_THAN_OR_EQUAL. Applying inverse twice gives back the original.
    switch (this) {
    case EQUALS:
      return NOT_EQUALS;
    case NOT_EQUALS:
      return EQUALS;
    case LESS_THAN:
      return GREATER_THAN_OR_EQUAL;
    case GREATER_THAN_OR_EQUAL:
      return LESS_THAN;
    case GREATER_THAN:
      return LESS_THAN_OR_EQUAL;
    // Only LESS_THAN_OR_EQUAL reaches here today. Any constant added later would also fall through
    // and get GREATER_THAN.
    default:
      return GREATER_THAN;
    }
  }

}
