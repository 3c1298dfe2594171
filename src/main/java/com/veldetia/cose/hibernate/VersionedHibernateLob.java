/*
 * Declares an abstract, non-instantiable LOB entity base that adds only mapping to HibernateLob: a
 * "SEQ_STORE" generator backed by the OBJECT_ID_SEQ sequence, and persistence handled by
 * VersionedLobPersister.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.hibernate.versions.persistence.VersionedLobPersister;

import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;

import org.hibernate.annotations.Persister;

/**
 * An abstract class shared by all LOB entities.
 * 
 */
@Entity
@SequenceGenerator(name = "SEQ_STORE", sequenceName = "OBJECT_ID_SEQ")
@Persister(impl = VersionedLobPersister.class)
public abstract class VersionedHibernateLob extends HibernateLob
{
    private static final long serialVersionUID = 1L;
}
