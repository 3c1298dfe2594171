package com.veldetia.cose.exceptions;

/**
 * Checked, unlike most exceptions in this package, so callers must catch it or declare it.
 */
public class InvalidUORException extends COSEException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an unknown exception with null as its error detail message.
     */
    public InvalidUORException() {
        super();
    }

    /**
     * Constructs an unknown exception with the specified detail message.
     *
     * @param message
     */
    public InvalidUORException(String message) {
        super(message);
    }

    /**
     * Constructs an unknown exception with the specified detail cause.
     *
     * @param cause
     */
    public InvalidUORException(Throwable cause) {
        // Passing only a cause makes the detail message the cause's toString, or null when the
        // cause is null.
        super(cause);
    }

    /**
     * Constructs an unknown exception with the specified detail message and cause.
     *
     * @param message
     * @param cause
     */
    public InvalidUORException(String message, Throwable cause) {
        super(message, cause);
    }

}
