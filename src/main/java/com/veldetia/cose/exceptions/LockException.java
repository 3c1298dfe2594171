/*
 * Error about a lock, carrying only a message; a COSERuntimeException.
 */
package com.veldetia.cose.exceptions;

public class LockException extends COSERuntimeException {

    private static final long serialVersionUID = 1L;

    public LockException(String message) {
        super(message);
    }

}
