/*
 * Unchecked COSERuntimeException subtype with the four standard message and cause constructors,
 * each passing straight to the base class.
 */
package com.veldetia.cose.exceptions;

public class ObjectVersionMismatch extends COSERuntimeException {

    private static final long serialVersionUID = 1L;

    public ObjectVersionMismatch() {
        super();
    }

    public ObjectVersionMismatch(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectVersionMismatch(String message) {
        super(message);
    }

    public ObjectVersionMismatch(Throwable cause) {
        super(cause);
    }

}
