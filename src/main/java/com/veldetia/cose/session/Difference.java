package com.veldetia.cose.session;

/**
 * Kind of difference of an object between two branches.
 */
public enum Difference {
    /**
     * Declaration order fixes the ordinals and the order returned by values().
     */
    NEW, DELETED, MODIFIED, NONE, NOT_CALCULATED, NEEDS_REPAIR
}
