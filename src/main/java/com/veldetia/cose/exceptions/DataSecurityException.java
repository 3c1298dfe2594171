package com.veldetia.cose.exceptions;

/**
 * Exception thrown when security related operations are not permitted, e.g. when consolidating versions where the
 * user doesn't have permission to see the edits that created the version. If deep merged results are not viewable, it
 * would be dangerous to continue with the merge, mainly because a conflict which is apparent to the user may be held
 * on a lower version
 *
 */
public class DataSecurityException extends COSERuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so the operation ends unless a caller catches it. Per the class note, this
     * prevents continuing a merge whose results the user cannot see.
     */
    public DataSecurityException(String message) {
        super(message);
    }

    public DataSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

}
