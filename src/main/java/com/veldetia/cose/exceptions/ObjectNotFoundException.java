/*
 * Signals, with a message only, that an object was not found.
 */
package com.veldetia.cose.exceptions;

public class ObjectNotFoundException extends COSEException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }

}
