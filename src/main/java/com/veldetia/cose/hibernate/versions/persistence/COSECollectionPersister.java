/*
 * Declares two SQL string generators that a collection persister supplies, each built from a
 * revision key and the session.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.RevisionKey;

import org.hibernate.engine.SessionImplementor;

public interface COSECollectionPersister {
    public String generateGetElementIdsString(RevisionKey key, SessionImplementor session);

    public String generateGetElementDiscrepanciesAndStaleString(RevisionKey key, SessionImplementor session);
}
