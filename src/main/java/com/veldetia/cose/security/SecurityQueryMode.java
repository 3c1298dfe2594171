package com.veldetia.cose.security;

/**
 * How query results are treated when the current user may not read all of them.
 *
 * @see COSESecurityManager
 */
public enum SecurityQueryMode {

    /**
     * A {@link com.veldetia.cose.exceptions.PermissionDeniedException} is thrown if any result may not be read
     * (default).
     */
    FULL_SECURITY,
    /**
     * All results are returned, unreadable ones only have their read permitted flag cleared.
     */
    RETURN_UNREADABLE,
    /**
     * Results that may not be read are removed.
     */
    FILTER_UNREADABLE;

}
