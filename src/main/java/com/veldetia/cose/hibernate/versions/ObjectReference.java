/*
 * Maps a persisted pointer to a domain object as a class name plus a numeric target id rather than
 * a foreign key, so one reference type can point at any domain class. Each subclass gets its own
 * table (table-per-class). Ids come from the shared OBJECT_ID_SEQ sequence, and an OPTLOCK version
 * column supports optimistic locking. getDomainObjectId turns the stored number back into the
 * domain key form, and matches compares against that.
 */
package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectReference;

import java.io.Serializable;
import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.MappedSuperclass;
import javax.persistence.SequenceGenerator;
import javax.persistence.Version;

/**
 * Basic implementation of {@link DomainObjectReference}.
 * 
 * 
 */
@MappedSuperclass
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@SequenceGenerator(name = "SEQ_STORE", sequenceName="OBJECT_ID_SEQ")
public abstract class ObjectReference implements DomainObjectReference, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned from the shared sequence when the row is persisted; it stays 0 until then.
	 */
	@Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="SEQ_STORE")
    @Column(name = "OBJECT_ID")
    private long id;

    /**
     * The JPA version column: Hibernate increments it on each update and fails a write made from a
     * stale copy; it is null before the first persist.
     */
    @Version
    @Column(name="OPTLOCK")
    private Integer lockVersion;

    @Column(name = "DOMAIN_CLASS_NAME")
    protected String domainClassName;

    @Column(name = "TARGET_ID")
    protected long targetId;

    public ObjectReference()
	{
	}
    
	/**
	 * The same guard the subclasses use: only entities with a positive object id can be
	 * referenced, because that id is all that is kept.
	 */
	public ObjectReference(final InventoryEntity entity)
	{
        if (entity.getObjectId() <= 0)
        {
            throw new IllegalArgumentException(
                MessageFormat.format("Object has no id - not persisted yet?  {0}", entity));
        }
        
        // Takes the class of the domain object, so that matches can compare it with
        // domainObject.getClass().
        this.domainClassName = entity.getDomainObject().getClass().getName();
        this.targetId = entity.getObjectId();
    }

    public long getObjectId()
    {
        return id;
    }

    public void setObjectId(long id)
    {
        this.id = id;
    }

    public Integer getLockVersion()
    {
        return lockVersion;
    }

    public void setLockVersion(Integer lockVersion)
    {
        this.lockVersion = lockVersion;
    }

    @Override
    public String getDomainClassName()
    {
        return domainClassName;
    }

    public void setDomainClassName(String domainClassName)
    {
        this.domainClassName = domainClassName;
    }

    public long getTargetId()
    {
        return targetId;
    }

    public void setTargetId(long targetId)
    {
        this.targetId = targetId;
    }

    @Override
    public String getDomainObjectId()
    {
        // Converts the numeric targetId through COSEModel into the domain primary-key form, the
        // form that matches compares with the domain object's own id.
        return COSEModel.getDomainPrimaryKey(targetId);
    }
    
    /**
     * Whether this reference points at the given domain object, compared by
     * object id and class name.
     */
    public boolean matches(DomainObject domainObject)
    {
        // A null object or a null stored class name gives false instead of throwing. Both the id
        // and the exact class name must be equal, so an instance of a subclass with the same id
        // does not match.
        return domainObject != null && getDomainObjectId().equals(domainObject.getObjectId())
            && domainClassName != null && domainClassName.equals(domainObject.getClass().getName());
    }

    @Override
	public String toString()
	{
	    return "ObjectReference [domainClassName=" + domainClassName + ", targetId=" + targetId + "]";
	}
}
