package com.veldetia.cose.exceptions;

/**
 * Checked base exception. Subclasses such as InvalidUORException must be caught or declared in a
 * throws clause, unlike those extending COSERuntimeException.
 */
public class COSEException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a unknown exception with null as its error detail message.
     */
    public COSEException() {
        super();
    }

    /**
     * Constructs a unknown exception with the specified detail message.
     *
     * @param message
     */
    public COSEException(String message) {
        super(message);
    }

    /**
     * Constructs a unknown exception with the specified detail cause.
     *
     * @param cause
     */
    public COSEException(Throwable cause) {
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
    public COSEException(String message, Throwable cause) {
        super(message, cause);
    }

}
