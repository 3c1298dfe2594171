package com.veldetia.cose.utils;

/**
 * EJB specific utilities
 */
public interface EJBUtilities {
    
    /**
     * Returns the name of the caller's principal.
     * 
     * @return name of the principal that initiated this call
     */
    public String getCallerPrincipalName();
}
