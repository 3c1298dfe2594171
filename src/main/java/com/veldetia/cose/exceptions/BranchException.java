/*
 * Error about a branch, carrying only a message; a COSERuntimeException.
 */
package com.veldetia.cose.exceptions;

public class BranchException extends COSERuntimeException {

    private static final long serialVersionUID = 1L;

    public BranchException(String message) {
        super(message);
    }

}
