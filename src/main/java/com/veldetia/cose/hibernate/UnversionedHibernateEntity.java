package com.veldetia.cose.hibernate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;

import org.hibernate.annotations.Persister;

/**
 * Base class of the entities that are not versioned (branches, locks and unversioned model entities). Such an entity
 * is identified by a plain sequence-generated object ID and is physically deleted; the {@code deleted} flag only
 * records, for the current session, that the entity is being deleted.
 * 
 * @see VersionedHibernateEntity
 */
@Entity
@SequenceGenerator(name = "SEQ_STORE", sequenceName = "OBJECT_ID_SEQ")
@Persister(impl = UnversionedDomainObjectTablePerClassPersister.class)
public abstract class UnversionedHibernateEntity extends HibernateEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * The id is a primitive long, so an unsaved entity reports 0, not null. The generator name
     * must match SEQ_STORE on the class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_STORE")
    @Column(name = OBJECT_ID_COLUMN)
    private long id;

    /**
     * Transient flag set when this entity is deleted in the current session.
     */
    private transient boolean deleted = false;

    /**
     * A no-arg constructor for Hibernate.
     */
    public UnversionedHibernateEntity() { }

    /**
     * A constructor that initializes this object with the specified object name.
     * 
     * @param name
     *            the name of this object.
     */
    public UnversionedHibernateEntity(final String name)
    {
        super(name);
    }

    @Override
    public long getObjectId()
    {
        return id;
    }

    @Override
    public void setObjectId(final long id) throws IllegalArgumentException
    {
        // Any value is accepted; nothing here throws the declared exception.
        this.id = id;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        // The flag is transient: it is never persisted and is false again after deserialization or
        // a reload, so it holds only for this in-memory instance.
        this.deleted = deleted;
    }
}
