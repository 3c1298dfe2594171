package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEnum;

/**
 * Types of comparison on strings. Negated versions are inverses of the non-negated ones.
 * 
 */
@FlexEnum 
public enum StringComparisonType {

  /** =, compares whether two strings are equal  */
  EQUALS("="), // binary
  /** <>, compares whether two strings are not equal */
  NOT_EQUALS("<>"), // binary

  /**
   * LIKE, compares a substring against a pattern.<br>
   * SQL-92 syntax: applies ANSI character-string matching rules
   */
  BEGINS_WITH("LIKE"), // binary
  
  /** LIKE, compares a substring against a pattern.<br>
  * SQL-92 syntax: applies ANSI character-string matching rules */
  ENDS_WITH("LIKE"), // binary
  
  /** LIKE, compares a substring against a pattern.<br>
  * SQL-92 syntax: applies ANSI character-string matching rules */
  CONTAINS("LIKE"), // binary
  
  /** NOT LIKE, compares a substring against a pattern.<br>
  * SQL-92 syntax: applies ANSI character-string matching rules */
  NOT_CONTAINS("NOT LIKE"), // binary

  /** NOT LIKE, compares a substring against a pattern.<br>
  * SQL-92 syntax: applies ANSI character-string matching rules */
  NOT_BEGINS_WITH("NOT LIKE"), // binary

  /** NOT LIKE, compares a substring against a pattern.<br>
  * SQL-92 syntax: applies ANSI character-string matching rules */
  NOT_ENDS_WITH("NOT LIKE"); // binary

  private String operator;

  private StringComparisonType(String operator) {
    this.operator = operator;
  }

  public String getOperator() {
    return operator;
  }
  
  /**
   * Get the corresponding inverse StringComparisonType.
   *
   * @return the inverse of this comparison type
   */
  public StringComparisonType inverse() {
    StringComparisonType inverseType = this;
    switch (this) {
    case EQUALS:
      inverseType = StringComparisonType.NOT_EQUALS;
      break;
    case NOT_EQUALS:
      inverseType = StringComparisonType.EQUALS;
      break;

    case BEGINS_WITH:
      inverseType = StringComparisonType.NOT_BEGINS_WITH;
      break;
    case NOT_BEGINS_WITH:
      inverseType = StringComparisonType.BEGINS_WITH;
      break;
    case ENDS_WITH:
      inverseType = StringComparisonType.NOT_ENDS_WITH;
      break;
    case NOT_ENDS_WITH:
      inverseType = StringComparisonType.ENDS_WITH;
      break;

    case CONTAINS:
      inverseType = StringComparisonType.NOT_CONTAINS;
      break;

    case NOT_CONTAINS:
      inverseType = StringComparisonType.CONTAINS;
      break;

    default:
      // do nothing
      break;
    }

    return inverseType;
  }

}
