package com.veldetia.cose.exceptions;

/**
 * Unchecked exception reporting an unexpected database state. It offers the same four constructor
 * forms as its base class.
 */
public class DatabaseStateException extends COSERuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a unknown exception with null as its error detail message.
     */
    public DatabaseStateException() {
        super();
    }

    /**
     * Constructs a unknown exception with the specified detail message.
     *
     * @param message
     */
    public DatabaseStateException(String message) {
        super(message);
    }

    /**
     * Constructs a unknown exception with the specified detail cause.
     *
     * @param cause
     */
    public DatabaseStateException(Throwable cause) {
        // Passing only a cause makes the detail message the cause's toString, or null when the
        // cause is null.
        super(cause);
    }

    /**
     * Constructs a unknown exception with the specified detail message and cause.
     *
     * @param message
     * @param cause
     */
    public DatabaseStateException(String message, Throwable cause) {
        super(message, cause);
    }

}
