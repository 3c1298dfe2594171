package com.veldetia.cose.session;

/**
 * Controls when a <code>DomainManager</code> session is flushed to the database.
 */
public enum COSEFlushMode {

    /**
     * Changes are flushed only by an explicit call to {@link DomainManager#flush()}.
     */
    MANUAL,
    /**
     * Changes are flushed by an explicit call to {@link DomainManager#flush()} or on transaction commit.
     */
    COMMIT,

    /**
     * Like {@link #COMMIT}, and changes are also flushed before queries.
     */
    AUTO,
    /**
     * Changes are flushed on every modification and query.
     */
    ALWAYS


}
