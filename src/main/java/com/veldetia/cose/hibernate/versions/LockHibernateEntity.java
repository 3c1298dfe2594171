package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.annotations.Generated;
import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.LockEntity;
import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.EntityMetaData;
import com.veldetia.cose.versions.Lock;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.util.Collections;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Implementation of {@link Lock}. Objects of this class are persisted by
 * Hibernate.
 * 
 */
@Entity(name = "com.veldetia.cose.hibernate.versions.LockEntity")
@Table(name = "OBJ_LOCK")
@NamedQueries({ @NamedQuery(name = "com.veldetia.cose.versions.Lock.findByExactName", query = "SELECT t FROM com.veldetia.cose.hibernate.versions.LockEntity t WHERE t.name = :name"),
        @NamedQuery(name = "com.veldetia.cose.versions.Lock.findByPartialName", query = "SELECT t FROM com.veldetia.cose.hibernate.versions.LockEntity t WHERE t.name LIKE :name"),
        @NamedQuery(name = LockHibernateEntity.FIND_BRANCH, query = "SELECT l FROM com.veldetia.cose.hibernate.versions.LockEntity l JOIN l.branch b WHERE b.id = :branchid"),
        @NamedQuery(name = LockHibernateEntity.FIND_OBJECT_LOCK, query = "SELECT l FROM com.veldetia.cose.hibernate.versions.LockEntity l JOIN l.lockingObjectReference b WHERE b.targetId = :domainobjectid AND b.domainClassName = :domainclassname"),
        @NamedQuery(name = LockHibernateEntity.FIND_ENABLED_OBJECT_LOCKS_FOR_BRANCH, query = "SELECT l FROM com.veldetia.cose.hibernate.versions.LockEntity l JOIN l.lockingObjectReference b WHERE l.branch = :branchid AND l.active = true"),
        @NamedQuery(name = LockHibernateEntity.FIND_ENABLED_OBJECT_LOCKS, query = "SELECT l FROM com.veldetia.cose.hibernate.versions.LockEntity l  WHERE l.active = true ")
        })
public class LockHibernateEntity extends UnversionedHibernateEntity implements LockEntity
{
    private static final long serialVersionUID = 1L;
    
    public static final String FIND_BRANCH = "com.veldetia.cose.versions.Lock.findBranch";
    public static final String FIND_OBJECT_LOCK = "com.veldetia.cose.versions.Lock.findObjectLock";
    public static final String FIND_ENABLED_OBJECT_LOCKS_FOR_BRANCH = "com.veldetia.cose.versions.Lock.findEnabledObjectLocksForBranch";
    public static final String FIND_ENABLED_OBJECT_LOCKS = "com.veldetia.cose.versions.Lock.findEnabledObjectLocks";
    
    private static Class< ? extends DomainObject> DOMAIN_CLASS = Lock.class;
    
    static
    {
        Lock.setEntityClass(LockHibernateEntity.class);
    }
    @FlexTransient @XmlTransient @Generated
    protected static final EntityMetaData ENTITY_METADATA = new EntityMetaData(LockHibernateEntity.class, 
    		Collections.<String, String> emptyMap(),
    		Collections.<String,String> emptyMap(),
    		Collections.<String> emptySet(),
    		Collections.<String> emptySet(),
    		Collections.emptyMap());
    
    @ManyToOne(cascade = { CascadeType.REFRESH, CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "BRANCH_ID", referencedColumnName = "OBJECT_ID", nullable = false)
    private BranchHibernateEntity branch;
    
    @Column(name = "ACTIVE", length = 5)
    private boolean active = true;
    
    @OneToOne(targetEntity = LockingObjectReference.class, cascade = { CascadeType.ALL }, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "lock")
    private LockingObjectReference lockingObjectReference;
    
    public LockHibernateEntity()
    {
        super();
    }
    
    public LockHibernateEntity(String name)
    {
        super(name);
    }
    
    @Override
	public BranchEntity getBranch() 
    {
        return this.branch;
    }
    
    @Override
	public void setBranch(BranchEntity branch) {
		this.branch = (BranchHibernateEntity)branch;
	}
    
    @Override
    public boolean isActive()
    {
        return active;
    }
    
    @Override
    public void disableLock()
    {
        this.active = false;
    }
    
    @Override
    @Transient
    protected Class< ? extends DomainObject> getDomainClass()
    {
        return DOMAIN_CLASS;
    }
    
    @Override
    protected Class< ? extends InventoryEntity> getEntityClass()
    {
        return LockEntity.class;
    }
    
    @Override
    public Lock getDomainObject()
    {
        return (Lock)super.getDomainObject();
    }
    
    public void clearRelations()
    {
        setBranch(null);
    }
    
    @Override
    public String toString()
    {
        return "Lock [id=" + getObjectId() + ", name=" + getName() + "]";
    }
    
    public DomainObjectReference addLockingObject(VersionedInventoryEntity entityObject)
    {
        lockingObjectReference = new LockingObjectReference(entityObject);
		lockingObjectReference.setLock(this);
        return lockingObjectReference;
    }
    
    public void removeLockingObject()
    {
        lockingObjectReference = null;

    }
    
    @Override
    public LockingObjectReference getLockingObject()
    {
        return lockingObjectReference;
    }

	@Override
	public EntityMetaData getEntityMetaData() {
		return ENTITY_METADATA;
	}
}
