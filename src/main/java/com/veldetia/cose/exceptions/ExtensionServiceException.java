package com.veldetia.cose.exceptions;

/**
 * Exception occurs in any cose plug in.
 *
 */
public class ExtensionServiceException extends COSERuntimeException {

    /**
     * Unchecked, so a failure in a plug-in propagates through callers without throws clauses. Wrap
     * the plug-in's own exception as the cause to keep its stack trace.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor to build ExtensionServiceException when plug in throw unexpected exceptions
     *
     */
    public ExtensionServiceException() {
        super();
    }

    /**
     * Constructor to build ExtensionServiceException when plug in throw unexpected exceptions E.g. processing of
     * extension service fails without having a cause
     *
     * @param message
     */
    public ExtensionServiceException(String message) {
        super(message);
    }

    /**
     * Constructor to build ExtensionServiceException when plug in throw unexpected exceptions E.g. processing of
     * extension service fails due illegal state of an entity
     *
     * @param cause
     */
    public ExtensionServiceException(Throwable cause) {
        // Passing only a cause makes the detail message the cause's toString, or null when the
        // cause is null.
        super(cause);
    }

    /**
     * Constructor to build ExtensionServiceException when plug in throw unexpected exceptions E.g. processing of
     * extension service fails due to unexpected case
     *
     * @param message
     * @param cause
     */
    public ExtensionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

}
