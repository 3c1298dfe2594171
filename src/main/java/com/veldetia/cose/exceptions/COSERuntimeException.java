package com.veldetia.cose.exceptions;

/**
 * Unchecked base exception. Most exceptions in this package extend it, so they propagate without
 * any throws clause.
 */
public class COSERuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a unknown exception with null as its error detail message.
     */
    public COSERuntimeException() {
        super();
    }

    /**
     * Constructs a unknown exception with the specified detail message.
     *
     * @param message
     */
    public COSERuntimeException(String message) {
        super(message);
    }

    /**
     * Constructs a unknown exception with the specified detail cause.
     *
     * @param cause
     */
    public COSERuntimeException(Throwable cause) {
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
    public COSERuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
