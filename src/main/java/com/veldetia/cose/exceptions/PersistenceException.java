/*
 * Persistence error carrying only a message; a COSERuntimeException, not a COSEException.
 */
package com.veldetia.cose.exceptions;

public class PersistenceException extends COSERuntimeException {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

}
