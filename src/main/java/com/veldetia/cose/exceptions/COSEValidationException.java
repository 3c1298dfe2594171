/*
 * Wraps a bean validation ConstraintViolationException in an EJB application exception whose
 * rollback flag makes the container roll back the transaction. It keeps the original violations
 * and cause and builds a shortened summary message.
 */
package com.veldetia.cose.exceptions;

import javax.ejb.ApplicationException;
import javax.validation.ConstraintViolation;

@ApplicationException(rollback = true)
public class COSEValidationException extends javax.validation.ConstraintViolationException {

    private static final long serialVersionUID = 1L;

    private static final int MAX_VIOLATIONS_IN_MESSAGE = 5;

    public COSEValidationException(javax.validation.ConstraintViolationException cve) {
        super(createMessage(cve), cve.getConstraintViolations());
        // The superclass constructor takes a message and violations but no cause, so the cause is
        // attached here.
        initCause(cve);
    }

    public static String createMessage(javax.validation.ConstraintViolationException cve) {
        int cnt = 0;
        StringBuilder sb = new StringBuilder("Validation failed - ");
        final int numberOfViolations = cve.getConstraintViolations().size();
        sb.append(numberOfViolations).append(" violations found ");
        for (ConstraintViolation<?> violation : cve.getConstraintViolations()) {
            cnt++;
            sb.append("{class= ").append(violation.getRootBeanClass().getCanonicalName());
            sb.append(", field= ").append(violation.getPropertyPath());
            sb.append(", error= ").append(violation.getMessage()).append(" (").append(violation.getInvalidValue())
                    .append(")} ");
            // Stops after five entries. For example, with 8 violations the message lists five and
            // ends "3 violations not shown". With exactly five it still appends "0 violations not
            // shown".
            if (cnt == MAX_VIOLATIONS_IN_MESSAGE) {
                sb.append(numberOfViolations - MAX_VIOLATIONS_IN_MESSAGE).append(" violations not shown");
                break;
            }
        }
        return sb.toString();
    }
}
