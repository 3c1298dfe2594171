/*
 * Records which persisted entity holds a lock. It stores the entity's domain class name and object
 * id in the fields inherited from ObjectReference, and links back to the owning
 * LockHibernateEntity through LOCK_ID. Rows have their own table, indexed on class name plus
 * target id. LockHibernateEntity.addLockingObject builds the reference from an entity and then
 * calls setLock(this).
 */
package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObjectReference;

import java.io.Serializable;
import java.text.MessageFormat;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * Implementation of {@link DomainObjectReference} for {@link LockEntity}s.
 * 
 */
@Entity
@Table(name = "LOCKING_OBJECT_REFERENCE")
@SequenceGenerator(name = "SEQ_STORE", sequenceName = "OBJECT_ID_SEQ")
@org.hibernate.annotations.Table(appliesTo = "LOCKING_OBJECT_REFERENCE", indexes = 
{ 
	@Index(name = "LOCKING_OBJECT_TARGET", columnNames = { "DOMAIN_CLASS_NAME", "TARGET_ID" }) 
})
public class LockingObjectReference extends ObjectReference implements DomainObjectReference, Serializable
{    
    // This field is the owning side, since the lock maps its side with mappedBy "lock", so only
    // this field writes LOCK_ID. The column is not nullable, so setLock must be called before a
    // flush.
    @OneToOne(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinColumn(name = "LOCK_ID", referencedColumnName = "OBJECT_ID", nullable = false)
    private LockHibernateEntity lock;
    
	// No-argument constructor that Hibernate needs to instantiate rows on load.
	public LockingObjectReference()
    {
    }

	public LockingObjectReference(final InventoryEntity entity)
	{
        // Only the id is stored, so an entity without a positive id is rejected. For example, id 0
        // throws and id 42 gives targetId 42.
        if (entity.getObjectId() <= 0)
        {
            throw new IllegalArgumentException(
                MessageFormat.format("LockingObjectReference(): object has no id - not persisted yet?  {0}", entity));
        }
        
        // Stores the class name of the domain object, not of the entity, which is the value the
        // lock queries compare domainClassName against.
        this.domainClassName = entity.getDomainObject().getClass().getName();
        this.targetId = entity.getObjectId();
    }

    public LockHibernateEntity getLock()
    {
        return lock;
    }

    public void setLock(LockHibernateEntity lock)
    {
        this.lock = lock;
    }

    @Override
    public String toString()
    {
        return "LockingObjectReference [domainClassName=" + domainClassName + ", targetId=" + targetId + "]";
    }
}
