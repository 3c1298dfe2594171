package com.veldetia.cose.exceptions;

/**
 * Class to capture exceptions thrown when breaking a constraint during merge / deep merge
 *
 */
public class MergeConstraintException extends COSERuntimeException {

    /**
     * Unchecked, so a broken constraint during a merge or deep merge propagates without throws
     * clauses.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a unknown exception with null as its error detail message.
     */
    public MergeConstraintException() {
        super();
    }

    /**
     * Constructs a unknown exception with the specified detail message.
     * @param message
     */
    public MergeConstraintException(String message) {
        super(message);
    }

    /**
     * Constructs a unknown exception with the specified detail cause.
     * @param cause
     */
    public MergeConstraintException(Throwable cause) {
        // Passing only a cause makes the detail message the cause's toString, or null when the
        // cause is null.
        super(cause);
    }

    /**
     * Constructs a unknown exception with the specified detail message and cause.
     * @param message
     * @param cause
     */
    public MergeConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
