package com.veldetia.cose.validation.constraints;

import com.veldetia.cose.validation.constraints.impl.DateAfterValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Annotation for checking whether the date value of the annotated element is after the date given by longValue.
 */
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = { DateAfterValidator.class })
@Documented
public @interface DateAfter {
  // Bound in epoch milliseconds, passed to new Date(long).
  long longValue(); 
  // Must name an AttributeDefinedType constant. It is resolved with valueOf only when a value
  // fails, and an unknown name then throws.
  String type() default "DATE";

  String message() default "{com.veldetia.cose.validation.constraints.DateAfter.message}";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
