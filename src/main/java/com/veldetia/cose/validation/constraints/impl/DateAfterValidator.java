/*
 * Checks that a Date lies strictly after an instant given in epoch milliseconds on DateAfter;
 * initialize fixes the bound and its type once, and a failing isValid reports that bound formatted
 * for the type.
 */
package com.veldetia.cose.validation.constraints.impl;

import com.veldetia.cose.model.AttributeDefinedType;
import com.veldetia.cose.utils.DateAttributeParser;
import com.veldetia.cose.validation.constraints.DateAfter;

import java.util.Date;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Constraint validator used for validating @DateAfter annotation.
 */
public class DateAfterValidator implements ConstraintValidator<DateAfter, Date> {

  private Date afterDate;
  private String type;

  @Override
  public void initialize(DateAfter constraintAnnotation) {
    afterDate = new Date(constraintAnnotation.longValue());
    type = constraintAnnotation.type();
  }

  @Override
  public boolean isValid(Date date, ConstraintValidatorContext context) {
    // Null counts as valid, so a missing value is never reported by this check.
    if (date == null) {
      return true;
    } else {
      // The comparison is strict: with longValue 1000, a date of exactly 1000 ms fails.
      boolean isValid = date.after(afterDate);
      if (!isValid) {
        context.disableDefaultConstraintViolation();
        // valueOf throws IllegalArgumentException unless type names an AttributeDefinedType
        // constant.
        String formattedDate = DateAttributeParser.formatDateAsString(afterDate, AttributeDefinedType.valueOf(type));
        context.buildConstraintViolationWithTemplate(
                "{com.veldetia.cose.validation.constraints.DateAfter.message}" + formattedDate).addConstraintViolation();
      }
      return isValid;
    }
  }
}
