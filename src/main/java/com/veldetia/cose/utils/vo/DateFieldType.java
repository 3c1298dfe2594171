package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEnum;

/**
 * The parts of a date that a {@link ModifiedOnDateFieldFilter} compares, each
 * named by its HQL function
 */
@FlexEnum
public enum DateFieldType {

  YEAR("year"),
  MONTH("month"),
  DAY("day"),
  HOUR("hour"),
  MINUTE("minute"),
  SECOND("second");

  private String dateField;

  private DateFieldType(String dateField) {
    this.dateField = dateField;
  }

  public String getDateField() {
    return dateField;
  }

  /**
   * Returns the HQL function name instead of the constant name, so string concatenation yields
   * "month", not "MONTH".
   */
  @Override
  public String toString() {
    return dateField;
  }
}
