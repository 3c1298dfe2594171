/*
 * Checked exception marked with @WebFault, so a JAX-WS endpoint can report it to clients as a SOAP
 * fault.
 */
package com.veldetia.cose.exceptions;

import javax.xml.ws.WebFault;

@WebFault
public class COSEWebServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public COSEWebServiceException() {
        super();
    }

    public COSEWebServiceException(String msg) {
        super(msg);
    }

    public COSEWebServiceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
