package com.veldetia.cose.security;

/**
 * Interface documenting fields required for a permission-based object
 */
public interface Permissible {

    /**
     * Read access is a single flag; no other operation is covered.
     */
    public boolean isReadPermitted();

    public void setReadPermitted(boolean readPermitted);

}
