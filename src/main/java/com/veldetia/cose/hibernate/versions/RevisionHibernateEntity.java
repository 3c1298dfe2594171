package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.annotations.Generated;
import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.RevisionEntity;
import com.veldetia.cose.hibernate.HibernateEntity;
import com.veldetia.cose.hibernate.versions.persistence.CustomRevisionPersister;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.VersionedQueryContext;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Persister;

/**
 * Implementation of {@link Revision} for persistence by Hibernate.
 * 
 * 
 */
@Entity(name = "com.veldetia.cose.hibernate.versions.RevisionEntity")
@Table(name = "REVISION")
@org.hibernate.annotations.Table(appliesTo = "REVISION", indexes =  { @Index(name = "REVISION_1816IDX", columnNames = { "BRANCH_ID" }) })
@GenericGenerator(name = "REVISION_SEQ_STORE", strategy = "sequence", parameters = { @Parameter(name = "sequence", value = "OBJECT_ID_SEQ") })
@NamedQueries(
{ @NamedQuery(name = "com.veldetia.cose.versions.Revision.findByExactName", query = "SELECT t FROM com.veldetia.cose.hibernate.versions.RevisionEntity t WHERE t.name = :name")
, @NamedQuery(name = "com.veldetia.cose.versions.Revision.findByPartialName", query = "SELECT t FROM com.veldetia.cose.hibernate.versions.RevisionEntity t WHERE t.name LIKE :name")
})
@Persister(impl = CustomRevisionPersister.class)
public class RevisionHibernateEntity extends HibernateEntity implements RevisionEntity, VersionedQueryContext
{
	private static final long serialVersionUID = 1L;
	
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "REVISION_SEQ_STORE")
    @Column(name = "OBJECT_ID")
    private long id;

    @Override
	public long getObjectId() {
		return this.id;
	}


	@Override
	public void setObjectId(long objectId) throws IllegalArgumentException {
		this.id = objectId;
	}

	@Column(name = "CREATED_DATE", nullable = true)
    private Date createdDate = new Timestamp((new Date()).getTime());
    
    @Column(name = "MODIFYING_USER", nullable = true)
    private String modifyingUser = null;

    private static Class< ? extends DomainObject> DOMAIN_CLASS = Revision.class;

    static
    {
        Revision.setEntityClass(RevisionHibernateEntity.class);
    }
    @FlexTransient @XmlTransient @Generated
    protected static final EntityMetaData ENTITY_METADATA = new EntityMetaData(RevisionHibernateEntity.class, 
    		Collections.<String, String> emptyMap(),
    		Collections.<String,String> emptyMap(),
    		Collections.<String> emptySet(),
    		Collections.<String> emptySet(),
    		Collections.emptyMap());
    
    @ManyToOne(cascade = { CascadeType.REFRESH, CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "BRANCH_ID", referencedColumnName = "OBJECT_ID", nullable = false)
    private BranchHibernateEntity branch;
        
    @OneToOne(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinColumn(name = "SOURCE_BRANCH_ID", referencedColumnName = "OBJECT_ID")
    private BranchHibernateEntity sourceBranch;
    
    /** 
     * The {@link VersioningSession} associated with this Revision entity.
     */
    private transient VersioningSession versioningSession;

    public RevisionHibernateEntity()
	{
    	super();
	}    
    
    public RevisionHibernateEntity(String name)
    {
        super(name);
    }

    public void setVersioningSession(VersioningSession versioningSession)
    {
        this.versioningSession = versioningSession;
    }
    
    public VersioningSession getVersioningSession()
    {
        return versioningSession;
    }
    
    @Override
	public BranchEntity getBranch()
    {
        return this.branch;
    }
    
    @Override
    public void setBranch(BranchEntity branch)
    {
        this.branch = (BranchHibernateEntity)branch;
    }
    
    public BranchEntity getSourceBranch()
    {
        return this.sourceBranch;
    }
    
    public void setSourceBranch(BranchEntity sourceBranch)
    {
        this.sourceBranch = (BranchHibernateEntity)sourceBranch;
    }

    public Date getCreatedDate()
    {
        return this.createdDate;
    }
    
    public void setCreatedDate(Date createdDate)
    {
        this.createdDate = createdDate;
    }
    
    public String getModifyingUser()
    {
        return this.modifyingUser;
    }
    
    public void setModifyingUser(String modifyingUser)
    {
        this.modifyingUser = modifyingUser;
    }

    @Override
    @Transient 
    protected Class<? extends DomainObject> getDomainClass()
    {
        return DOMAIN_CLASS;
    }


    @Override
    protected Class<? extends InventoryEntity> getEntityClass()
    {
        return RevisionEntity.class;
    }

    @Override
    public Revision getDomainObject()
    {
        return (Revision)super.getDomainObject();
    }
    
    public void clearRelations()
    {
    	setBranch(null);
    }
    
    @Override
    public String toString()
    {
    	return "Revision [id=" + getObjectId() + ", name=" + getName()
    		+ ", sourceBranch=" + getSourceBranch() + ", createdDate="
    		+ getCreatedDate() + ", modifyingUser=" + getModifyingUser() + "]";
    }


	@Override
	public void setQueryContext(DomainManager domainManager)
	{
		if ( domainManager != null )
		{
			domainManager.setQueryingRevision(getDomainObject());
		}
	}


	@Override
	public EntityMetaData getEntityMetaData() {
		return ENTITY_METADATA;
	}
}
