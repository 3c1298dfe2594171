package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.annotations.Generated;
import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.RevisionEntity;
import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.VersionedQueryContext;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Index;

/**
 * JPA implementation of a version branch. A branch references the revisions created within it, the revision it
 * starts from and the objects that started it.
 *
 * @see Branch
 */
@Entity(name = "com.veldetia.cose.hibernate.versions.BranchEntity")
@Table(name = "BRANCH",
    uniqueConstraints = @UniqueConstraint(columnNames = { "NAME", "CLOSED" }))
@org.hibernate.annotations.Table(
	appliesTo = "BRANCH",
	indexes = {
	    @Index(name = "BRANCH_86656IDX", columnNames = "STARTING_REVISION_ID")
	}
)
@NamedQueries({
    @NamedQuery(name = "com.veldetia.cose.versions.Branch.findByExactName",
	query = "SELECT t FROM com.veldetia.cose.hibernate.versions.BranchEntity t WHERE t.name = :name "
		+ "AND t.closed = 0L"),
    @NamedQuery(name = "com.veldetia.cose.versions.Branch.findByPartialName",
	query = "SELECT t FROM com.veldetia.cose.hibernate.versions.BranchEntity t WHERE t.name LIKE :name "
		+ "AND t.closed = 0L"),
    @NamedQuery(name = BranchHibernateEntity.FIND_LAST_REVISION_QUERY_NAME,
	query = "SELECT r2 FROM com.veldetia.cose.hibernate.versions.RevisionEntity r2 "
		+ "WHERE r2.id = (SELECT max(r1.id) FROM com.veldetia.cose.hibernate.versions.BranchEntity t "
		+ "INNER JOIN t.revisions r1 WHERE t = :branch)"),
    @NamedQuery(name = BranchHibernateEntity.FIND_MAIN_BRANCH,
	query = "SELECT t FROM com.veldetia.cose.hibernate.versions.BranchEntity t "
		+ "WHERE t.startingRevision = NULL"),
    @NamedQuery(
	name = BranchHibernateEntity.FIND_BY_STARTING_OBJECT,
	query = "SELECT t FROM com.veldetia.cose.hibernate.versions.BranchEntity t "
	    + "JOIN t.startingObjectReferences r "
	    + "WHERE r.targetId = :targetId AND r.domainClassName = :className AND t.closed = 0L"
    )
})
public class BranchHibernateEntity extends UnversionedHibernateEntity implements BranchEntity,
	VersionedQueryContext {

    private static final long serialVersionUID = 1L;

    public static final String FIND_LAST_REVISION_QUERY_NAME = "com.veldetia.cose.versions.Branch.findLastRevision";
    public static final String FIND_MAIN_BRANCH = "com.veldetia.cose.versions.Branch.findMainBranch";
    public static final String FIND_BY_STARTING_OBJECT = "com.veldetia.cose.versions.Branch.findByStartingObject";

    private static Class<? extends DomainObject> DOMAIN_CLASS;

    static {
	DOMAIN_CLASS = Branch.class;

	Branch.setEntityClass(BranchHibernateEntity.class);
	ENTITY_METADATA = new EntityMetaData(BranchHibernateEntity.class, Collections.emptyMap(),
		Collections.emptyMap(), Collections.emptySet(), Collections.emptySet(), Collections.emptyMap());
    }

    @XmlTransient
    @FlexTransient
    @Generated
    protected static final EntityMetaData ENTITY_METADATA;

    /**
     * Branch that can revert current branch.
     */
    @OneToOne(fetch = FetchType.LAZY,
	      cascade = CascadeType.REFRESH)
    @JoinColumn(name = "REVERT_BRANCH_ID",
	        referencedColumnName = "OBJECT_ID",
	        nullable = true)
    private BranchHibernateEntity revertBranch;


    /**
     * Branch that is reverted by the current branch; the inverse side of the revert branch link.
     */
    @OneToOne(fetch = FetchType.LAZY,
	      cascade = CascadeType.REFRESH,
	      mappedBy = "revertBranch")
    private BranchHibernateEntity revertedBranch;

    /**
     * List of revisions in current branch.
     */
    @OneToMany(
	targetEntity = RevisionHibernateEntity.class,
	cascade = CascadeType.REFRESH,
	fetch = FetchType.LAZY,
	mappedBy = "branch")
    private Set<RevisionEntity> revisions = new HashSet<RevisionEntity>();

    /**
     * Revision that starts current branch. Null for the main branch since it doesn't require any starting revision.
     */
    @ManyToOne(
	    cascade = CascadeType.REFRESH,
	    fetch = FetchType.LAZY)
    @JoinColumn(name = "STARTING_REVISION_ID",
	        referencedColumnName = "OBJECT_ID",
	        nullable = true)
    private RevisionHibernateEntity startingRevision;

    /**
     * References to the objects that started this branch.
     */
    @OneToMany(
	    targetEntity = StartingObjectReference.class,
	    cascade = CascadeType.ALL,
	    orphanRemoval = true,
	    fetch = FetchType.LAZY,
	    mappedBy = "branch")
    private Set<StartingObjectReference> startingObjectReferences = new HashSet<StartingObjectReference>();

    /**
     * Revision when branch was closed.
     */
    @Column(name = "CLOSED", nullable = false)
    private long closed = 0L; // NOT NULL stores it as primitive type

    /**
     * Transient flag indicating that the branch is not persisted on the storage.
     */
    private transient boolean isNew = false;

    public BranchHibernateEntity() {
    }

    public BranchHibernateEntity(String name) {
	super(name);
    }

    public BranchEntity getRevertBranch() {
	return revertBranch;
    }

    public void setRevertBranch(BranchEntity revertBranch) {
	this.revertBranch = (BranchHibernateEntity) revertBranch;

	if (revertBranch != null) {
	    ((BranchHibernateEntity) revertBranch).setRevertedBranch(this);
	}
    }

    public BranchEntity getRevertedBranch() {
	return revertedBranch;
    }

    protected void setRevertedBranch(BranchEntity revertedBranch) {
	this.revertedBranch = (BranchHibernateEntity) revertedBranch;
    }

    public Set<RevisionEntity> getRevisions() {
	return revisions;
    }

    public void setRevisions(Set<RevisionEntity> revisions) {
	this.revisions = revisions;
    }

    @Transient
    public boolean addRevision(RevisionEntity revision) {
	if (revisions != null) {
	    if (getRevisions().add(revision)) {
		if (Hibernate.isInitialized(revision)) {
		    revision.setBranch(this);
		}

		return true;
	    }
	}

	return false;
    }

    @Transient
    public boolean removeRevision(RevisionEntity revision) {
	if (revisions != null) {
	    if (getRevisions().remove(revision)) {
		if (Hibernate.isInitialized(revision)) {
		    revision.setBranch(null);
		}

		return true;
	    }
	}

	return false;
    }

    @Override
    public RevisionEntity getStartingRevision() {
	return startingRevision;
    }

    public void setStartingRevision(RevisionEntity startingRevision) {
	this.startingRevision = (RevisionHibernateEntity) startingRevision;
    }

    public Set<StartingObjectReference> getStartingObjectReferences() {
	return startingObjectReferences;
    }

    public void setStartingObjectReferences(Set<StartingObjectReference> startingObjectReferences) {
	this.startingObjectReferences = startingObjectReferences;
    }

    @Override
    public StartingObjectReference addStartingObject(VersionedInventoryEntity entityObject) {
	final VersionedDomainObject domainObject = entityObject.getDomainObject();

	for (Iterator<StartingObjectReference> iter = startingObjectReferences.iterator(); iter.hasNext();) {
	    final StartingObjectReference reference = iter.next();
	    if (reference.matches(domainObject)) {
		return null;  //If the entity is already on the set, return null.
	    }

	}

	final StartingObjectReference startingObjectReference = new StartingObjectReference(entityObject);
	startingObjectReferences.add(startingObjectReference);
	startingObjectReference.setBranch(this);

	return startingObjectReference;
    }

    public void removeStartingObject(VersionedInventoryEntity entityObject) {
	final VersionedDomainObject domainObject = entityObject.getDomainObject();

	for (Iterator<StartingObjectReference> iter = startingObjectReferences.iterator(); iter.hasNext();) {
	    final StartingObjectReference reference = iter.next();
	    if (reference.matches(domainObject)) {
		iter.remove();
	    }
	}
    }

    @Override
    public boolean isMainBranch() {
	return startingRevision == null;
    }

    @Override
    public BranchHibernateEntity getParentBranch() {
	if (getStartingRevision() != null) {
	    return (BranchHibernateEntity) getStartingRevision().getBranch();
	} else {
	    return null;
	}
    }

    public boolean isClosed() {
	return closed > 0L;
    }

    public long getClosingRevision() {
	return closed;
    }

    @Override
    public void setClosingRevision(long closed) {
	this.closed = closed;
    }

    public boolean isNew() {
	return isNew;
    }

    public void setNew(boolean isNew) {
	this.isNew = isNew;
    }

    @Override
    @Transient
    protected Class<? extends DomainObject> getDomainClass() {
	return DOMAIN_CLASS;
    }

    @Override
    protected Class<? extends InventoryEntity> getEntityClass() {
	return BranchEntity.class;
    }

    @Override
    public Branch getDomainObject() {
	return (Branch) super.getDomainObject();
    }

    public void clearRelations() {
	// no relations are cleared for a branch
    }

    @Override
    public String toString() {
	return "Branch [id=" + getObjectId() + ", name=" + getName() + "]";
    }

    @Override
    public void setQueryContext(DomainManager domainManager) {
	if (domainManager != null) {
	    domainManager.setQueryingBranch(getDomainObject());
	}
    }

    @Override
    public EntityMetaData getEntityMetaData() {
	return ENTITY_METADATA;
    }

}
