package com.veldetia.cose.hibernate;

/**
 * The interface exposing the RevisionKey in order to allow external classes to get this information if necessary.
 * @see RevisionKey
 */
public interface VersionedHibernateRevision
{
    /**
     * Return the RevisionKey corresponding to the entity.
     * @return the RevisionKey.
     */
    public RevisionKey getRevisionKey();
}
