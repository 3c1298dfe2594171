/*
 * Transaction failure that only wraps a cause; it has no message constructor.
 */
package com.veldetia.cose.exceptions;

public class TransactionException extends COSEException {

    private static final long serialVersionUID = 1L;

    public TransactionException(Throwable cause) {
        super(cause);
    }

}
