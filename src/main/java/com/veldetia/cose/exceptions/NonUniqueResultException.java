/*
 * Signals that more than one result was found; the three constructors pass a message, a cause or
 * both straight to COSEException.
 */
package com.veldetia.cose.exceptions;

public class NonUniqueResultException extends COSEException {

    private static final long serialVersionUID = 1L;

    public NonUniqueResultException(String message) {
        super(message);
    }

    public NonUniqueResultException(Throwable cause) {
        super(cause);
    }

    public NonUniqueResultException(String message, Throwable cause) {
        super(message, cause);
    }

}
