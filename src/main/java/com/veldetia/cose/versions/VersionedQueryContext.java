/*
 * Declares one operation that receives a DomainManager and returns nothing.
 */
package com.veldetia.cose.versions;

import com.veldetia.cose.session.DomainManager;

public interface VersionedQueryContext {

    void setQueryContext(DomainManager dm);
}
