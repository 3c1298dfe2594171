package com.veldetia.cose.session;

/**
 * Specifies modes of deletion for domain objects.
 */
public enum DeleteMode {

    /**
     * Declaration order fixes the ordinals: SAFE is 0, STRICT is 1.
     */
    SAFE,
    STRICT
}
