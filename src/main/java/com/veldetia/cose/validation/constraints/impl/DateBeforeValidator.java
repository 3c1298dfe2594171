/*
 * Checks that a Date lies strictly before an instant given in epoch milliseconds on DateBefore,
 * mirroring the after-check with the comparison reversed; a failure names the bound formatted for
 * its type.
 */
package com.veldetia.cose.validation.constraints.impl;

import com.veldetia.cose.model.AttributeDefinedType;
import com.veldetia.cose.utils.DateAttributeParser;
import com.veldetia.cose.validation.constraints.DateBefore;

import java.util.Date;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Constraint validator used for validating @DateBefore annotation.
 */
public class DateBeforeValidator implements ConstraintValidator<DateBefore, Date> {

  private Date beforeDate;
  private String type;

  @Override
  public void initialize(DateBefore constraintAnnotation) {
    beforeDate = new Date(constraintAnnotation.longValue());
    type = constraintAnnotation.type();
  }

  @Override
  public boolean isValid(Date date, ConstraintValidatorContext context) {
    // A null date passes, so this check judges only values that are present.
    if (date == null) {
      return true;
    } else {
      // The comparison is strict: with longValue 1000, a date of 1000 ms fails, as does 1001.
      boolean isValid = date.before(beforeDate);
      if (!isValid) {
        // Disabling the default violation leaves only the custom message below, which appends the
        // formatted bound.
        context.disableDefaultConstraintViolation();
        String formattedDate = DateAttributeParser.formatDateAsString(beforeDate, AttributeDefinedType.valueOf(type));
        context.buildConstraintViolationWithTemplate(
                "{com.veldetia.cose.validation.constraints.DateBefore.message}" + formattedDate).addConstraintViolation();
      }
      return isValid;
    }
  }
}
