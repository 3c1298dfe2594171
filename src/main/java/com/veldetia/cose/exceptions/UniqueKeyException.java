/*
 * Unique key error carrying only a message; a COSEException.
 */
package com.veldetia.cose.exceptions;

public class UniqueKeyException extends COSEException {

    private static final long serialVersionUID = 1L;

    public UniqueKeyException(String message) {
        super(message);
    }

}
