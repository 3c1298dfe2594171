/*
 * Unchecked exception that makes the EJB container roll back the transaction. It is separate from
 * javax.validation.ConstraintViolationException, which COSEValidationException names by its full
 * path.
 */
package com.veldetia.cose.exceptions;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class ConstraintViolationException extends COSERuntimeException {

    private static final long serialVersionUID = 1L;

    public ConstraintViolationException(String message) {
        super(message);
    }

    public ConstraintViolationException(String message, Throwable sqlException) {
        super(message, sqlException);
    }

}
