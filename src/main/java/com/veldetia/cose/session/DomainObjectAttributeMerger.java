package com.veldetia.cose.session;

import com.veldetia.cose.model.DomainObject;

/**
 * Merges the attributes of one domain object into another.
 */
public interface DomainObjectAttributeMerger {

    /**
     * Merges a source entity into a target entity.
     *
     * @param session     underlying COSE session
     * @param source      object whose associations and attributes are merged into the target object
     * @param target      object that is modified during merge
     * @return the result of the merge process
     */
    <T extends DomainObject> T merge(DomainManager session, T source, T target);
}
