/*
 * Unchecked exception for changes blocked by a lock. It extends RuntimeException directly, so
 * handlers that catch COSERuntimeException do not catch it.
 */
package com.veldetia.cose.exceptions;

/**
 * Exception thrown when operations changing objects cannot be completed
 *
 */
public class ObjectLockedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ObjectLockedException() {
        super();
    }

    public ObjectLockedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectLockedException(String message) {
        super(message);
    }

    public ObjectLockedException(Throwable cause) {
        super(cause);
    }

}
