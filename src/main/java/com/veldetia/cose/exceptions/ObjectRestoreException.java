/*
 * Unchecked exception for restores of objects that cannot be completed. Because it subclasses
 * COSERuntimeException, handlers for that base type also catch it.
 */
package com.veldetia.cose.exceptions;

/**
 * Exception thrown when operations restoring objects cannot be completed
 *
 */
public class ObjectRestoreException extends COSERuntimeException {

    private static final long serialVersionUID = 1L;

    public ObjectRestoreException() {
        super();
    }

    public ObjectRestoreException(String message) {
        super(message);
    }

    public ObjectRestoreException(Throwable cause) {
        super(cause);
    }

    public ObjectRestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
