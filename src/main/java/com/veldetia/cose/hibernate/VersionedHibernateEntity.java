package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.versions.BranchHibernateEntity;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.persistence.VersionedDomainObjectTablePerClassPersister;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatusCounterHandler;
import com.veldetia.cose.model.StaleStatus;
import com.veldetia.cose.model.VersionedDomainObject;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Persister;

/**
 * Hibernate implementation of {@link VersionedInventoryEntity}.
 * 
 */
@Entity
@SequenceGenerator(name = "SEQ_STORE", sequenceName = "OBJECT_ID_SEQ")
@Persister(impl = VersionedDomainObjectTablePerClassPersister.class)
public abstract class VersionedHibernateEntity extends HibernateEntity implements VersionedInventoryEntity,
        VersionedHibernateRevision
{

    private static final long serialVersionUID = 1L;

    /** Constant for <code>latestInBranch</code> field. */
    public static final String LATEST_IN_BRANCH = "latestInBranch";

    /** Constant for <code>branch</code> field. */
    public static final String BRANCH = "branch";

    /** Constant for <code>revision</code> field. */
    public static final String REVISION = "revision";

    /** Constant for <code>deleted</code> field. */
    public static final String DELETED = "deleted";

    /** Constant for <code>closed</code> field. */
    public static final String CLOSED = "closed";

    /** Constant for <code>stale</code> field. */
    public static final String STALE = "stale";

    /** Constant for <code>versionHash</code> field. */
    public static final String VERSION_HASH = "versionHash";

    /** Constant for <code>versionHUR</code> field. */
    public static final String VERSION_HUR = "versionHUR";

    /** Constant for <code>localDiscrepancyStatus</code> field. */
    public static final String LOCAL_DISCREPANCY_STATUS = "localDiscrepancyStatus";

    /** Constant for <code>plannedDiscrepancyStatus</code> field. */
    public static final String PLANNED_DISCREPANCY_STATUS = "plannedDiscrepancyStatus";

    /** Constant for <code>discrepantChildCount</code> field. */
    public static final String DISCREPANT_CHILD_COUNT = "discrepantChildCount";

    /** Constant for <code>staleChildCount</code> field. */
    public static final String STALE_CHILD_COUNT = "staleChildCount";

    /** Constant for column name <code>revisionKey</code> column. */
    public static final String REVISION_ID_COLUMN = "REVISION_ID";
    
    /** Constant for column name <code>branch</code> column. */
    public static final String BRANCH_ID_COLUMN = "BRANCH_ID";

    /** Constant for column name <code>latestInBranch</code> column. */
    public static final String LATEST_IN_BRANCH_COLUMN = "LATEST_IN_BRANCH";

    /** Constant for column name <code>deleted</code> column. */
    public static final String DELETED_COLUMN = "DELETED";

    /** Constant for column name <code>localDiscrepancyStatus</code> column. */
    public static final String LOCAL_DISCREPANCY_STATUS_COLUMN = "LOCAL_DISCREPANCY_STATUS";

    /** Constant for column name <code>plannedDiscrepancyStatus</code> column. */
    public static final String PLANNED_DISCREPANCY_STATUS_COLUMN = "PLANNED_DISCREPANCY_STATUS";

    /** Constant for column name <code>closed</code> column. */
    public static final String CLOSED_COLUMN = "CLOSED";

    /** Constant for column name <code>stale</code> column. */
    public static final String STALE_COLUMN = "STALE";

    /** Constant for column name <code>versionHash</code> column. */
    public static final String VERSION_HASH_COLUMN = "VERSION_HASH";

    /** Constant for column name <code>versionHUR</code> column. */
    public static final String VERSION_HUR_COLUMN = "VERSION_HUR";

    /** Constant for column name <code>discrepantChildCount</code> column. */
    public static final String DISCREPANT_CHILD_COUNT_COLUMN = "DISCREPANT_CHILD_COUNT";

    /** Constant for column name <code>staleChildCount</code> column. */
    public static final String STALE_CHILD_COUNT_COLUMN = "STALE_CHILD_COUNT";

    /**
     * The key containing revision and the ID of the object.
     */
    @GenericGenerator(
            name = "revisionKey",
            strategy = "com.veldetia.cose.hibernate.versions.persistence.VersionedDomainObjectIdentifierGenerator",
            parameters = {
                @Parameter(name = "sequence", value = "OBJECT_ID_SEQ"),
                @Parameter(name = "target_column", value = "OBJECT_ID")
            })
    @GeneratedValue(generator = "revisionKey")
    @Id
    private final RevisionKey revisionKey = new RevisionKey();

    /**
     * If this entity is the latest in its branch, the value of this field is 0 (zero), otherwise it equals the object
     * ID of the revision set when it stopped being the latest.
     */
    @Column(name = LATEST_IN_BRANCH_COLUMN, nullable = false)
    private long latestInBranch = 0;

    /**
     * If this entity has been deleted, the value of this field is set to object ID of the revision where it was
     * deleted, otherwise it is 0 (zero).
     */
    @Column(name = DELETED_COLUMN, nullable = false)
    private long deleted = 0;

    /**
     * If this entity has been closed, the value of this field is set to the object ID of the revision where it was
     * closed, otherwise it is 0 (zero).
     */
    @Column(name = CLOSED_COLUMN, nullable = false)
    private long closed = 0;

    /**
     * Indicates whether this entity is stale or not, stored by ordinal. Defaults to {@link StaleStatus#NOT_STALE}.
     */
    @Column(name = STALE_COLUMN)
    @Enumerated(EnumType.ORDINAL)
    private StaleStatus stale = StaleStatus.NOT_STALE;

    /**
     * Indicates the status of this object in terms of its local discrepancies.
     */
    @Column(name = LOCAL_DISCREPANCY_STATUS_COLUMN, length = 30)
    @Enumerated(EnumType.STRING)
    private DomainObjectDiscrepancyStatus localDiscrepancyStatus = DomainObjectDiscrepancyStatus.CLEAN;

    /**
     * Indicates the status of this object in terms of planned changes that will cause discrepancies.
     */
    @Column(name = PLANNED_DISCREPANCY_STATUS_COLUMN, length = 30)
    private String plannedDiscrepancyStatus = DomainObjectDiscrepancyStatus.CLEAN.toString();

    /**
     * The logic hash value of this object. This field is excluded from {@code OptimisticLock}.
     */
    @OptimisticLock(excluded = true)
    @Column(name = VERSION_HASH_COLUMN)
    private Long versionHash = null;

    /**
     * The logic last hash update revision of this object. This field is excluded from {@code OptimisticLock}.
     */
    @OptimisticLock(excluded = true)
    @Column(name = VERSION_HUR_COLUMN)
    private Long versionHUR = null;

    /**
     * Kept in step with the revision by setRevision. The column is non-null, so a revision with a
     * branch must be set before the entity is stored.
     */
    @ManyToOne(cascade = { CascadeType.REFRESH, CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = BRANCH_ID_COLUMN, referencedColumnName = "OBJECT_ID", nullable = false)
    private BranchHibernateEntity branch;

    /**
     * The number of discrepant objects having a direct relation defined on this object.
     * <p>
     * This attribute count is by default set to <code>0</code>.
     */
    @Column(name = DISCREPANT_CHILD_COUNT_COLUMN, nullable = true)
    private Integer discrepantChildCount = 0;

    /**
     * The number of currently stale objects having a direct relation defined on this object.
     * <p>
     * This attribute count is by default set to <code>0</code>.
     */
    @Column(name = STALE_CHILD_COUNT_COLUMN, nullable = true)
    private Integer staleChildCount = 0;

    /**
     * A no-arg constructor for Hibernate.
     */
    public VersionedHibernateEntity() { }

    /**
     * A constructor that initializes this object with the specified object name.
     * 
     * @param name
     *            the name of this object.
     */
    public VersionedHibernateEntity(final String name)
    {
        super(name);
    }

    @Override
    public long getObjectId()
    {
        return revisionKey.getObjectId();
    }

    @Override
    public void setObjectId(final long id) throws IllegalArgumentException
    {
        // Writes the key's ID field directly, with no check on the value.
        revisionKey.id = id;
    }

    public boolean isLatestInBranch()
    {
        return latestInBranch == 0;
    }

    public void setLatestInBranch(boolean latestInBranch)
    {
        // false records the current revision's object ID; for example, revision 42 gives 42. The
        // revision must be set first, otherwise getRevision() is null and this throws.
        this.latestInBranch = latestInBranch ? 0 : revisionKey.getRevision().getObjectId();
    }

    public long getLatestInBranch()
    {
        return latestInBranch;
    }

    public boolean isDeleted()
    {
        return deleted != 0;
    }

    public void setDeleted(boolean deleted)
    {
        // Stores the current revision's object ID as the deletion marker, or 0 for not deleted.
        // The revision must be set before passing true.
        this.deleted = deleted ? revisionKey.getRevision().getObjectId() : 0;
    }

    public long getDeleted()
    {
        return deleted;
    }

    @Override
    public long getClosed()
    {
        return closed;
    }

    public boolean isClosed()
    {
        return closed != 0;
    }

    public void setClosed(boolean closed)
    {
        // Stores the current revision's object ID as the closing marker, or 0 for open. The
        // revision must be set before passing true.
        this.closed = closed ? revisionKey.getRevision().getObjectId() : 0;
    }

    public StaleStatus getStaleStatus()
    {
        return stale;
    }

    public void setStaleStatus(StaleStatus stale)
    {
        // Null is normalised to NOT_STALE, so the getter never returns null through this path.
        this.stale = (stale != null ? stale : StaleStatus.NOT_STALE);
    }

    public DomainObjectDiscrepancyStatus getLocalDiscrepancyStatus()
    {
        return localDiscrepancyStatus;
    }

    public void setLocalDiscrepancyStatus(DomainObjectDiscrepancyStatus localDiscrepancyStatus)
    {
        this.localDiscrepancyStatus = localDiscrepancyStatus;
    }

    public DomainObjectDiscrepancyStatus getPlannedDiscrepancyStatus()
    {
        // The planned status is kept as a string and parsed through a new handler on every read,
        // so the stored text must be in a form the handler accepts.
        DomainObjectDiscrepancyStatusCounterHandler handler = new DomainObjectDiscrepancyStatusCounterHandler();
        return handler.fromDiscrepancyStatusCounter(getPlannedDiscrepancyStatusAsString());
    }

    public void setPlannedDiscrepancyStatus(DomainObjectDiscrepancyStatus plannedDiscrepancyStatus)
    {
        // A null argument throws here rather than clearing the status.
        setPlannedDiscrepancyStatusAsString(plannedDiscrepancyStatus.toString());
    }

    @Override
    public RevisionHibernateEntity getRevision()
    {
        return revisionKey.getRevision();
    }

    public void setRevision(RevisionHibernateEntity revision)
    {
        // The old revision is remembered only when the instance actually changes (identity
        // comparison). Setting the same revision again therefore keeps the earlier
        // previousRevision.
        if (revisionKey.getRevision() != revision)
        {
            revisionKey.previousRevision = revisionKey.getRevision();
        }
        revisionKey.revision = revision;
        BranchHibernateEntity associatedBranch = null;
        if (revision != null)
        {
            associatedBranch = (BranchHibernateEntity) revision.getBranch();
        }
        // The branch always follows the new revision; a null revision clears the branch.
        setBranch(associatedBranch);
    }

    @Override
    public BranchHibernateEntity getBranch()
    {
        return branch;
    }

    public void setBranch(BranchHibernateEntity branch)
    {
        this.branch = branch;
    }

    @Override
    public BranchHibernateEntity getRetrievedBranch()
    {
        // Returns the branch of the revision held before setRevision changed it, and falls back to
        // the current branch when there was no change.
        if (revisionKey.previousRevision != null)
        {
            return (BranchHibernateEntity) revisionKey.previousRevision.getBranch();
        }
        return branch;
    }

    /**
     * Same fallback as getRetrievedBranch, applied to the revision itself.
     */
    public RevisionHibernateEntity getRetrievedRevision()
    {
        if (revisionKey.previousRevision != null)
        {
            return revisionKey.previousRevision;
        }
        return revisionKey.getRevision();
    }

    @Override
    public RevisionKey getRevisionKey()
    {
        return revisionKey;
    }

    public Long getVersionHash()
    {
        return versionHash;
    }

    public void setVersionHash(Long versionHash)
    {
        this.versionHash = versionHash;
    }

    public Long getVersionHUR()
    {
        return versionHUR;
    }

    public void setVersionHUR(Long revisionId)
    {
        this.versionHUR = revisionId;
    }

    @Transient
    public void setHashForRelation(String relationshipName, Long hashValue)
    {
        // This type has no per-relation hash, so every call fails. Types that support relation
        // hashes have to override all four of these methods.
        throw new COSERuntimeException("No Hash property found for relation " + relationshipName);
    }

    @Transient
    public Long getHashForRelation(String relationshipName)
    {
        throw new COSERuntimeException("No Hash value found for relation " + relationshipName);
    }

    @Transient
    public void setHURForRelation(String relationshipName, Long revision)
    {
        throw new COSERuntimeException("No HashUpdateRevision property found for relation " + relationshipName);
    }

    @Transient
    public Long getHURForRelation(String relationshipName)
    {
        throw new COSERuntimeException("No HashUpdateRevision value found for relation " + relationshipName);
    }

    @Deprecated
    public Set<String> getDiscrepantRelations()
    {
        return getEntityMetaData().getDiscrepantRelations();
    }

    @Override
    protected abstract Class<? extends DomainObject> getDomainClass();

    @Override
    public VersionedDomainObject getDomainObject()
    {
        return (VersionedDomainObject) super.getDomainObject();
    }

    public boolean isRevisionKeyEquivalent(VersionedInventoryEntity versionedInventoryEntity)
    {
        // The argument must be a VersionedHibernateEntity, otherwise this throws
        // ClassCastException.
        RevisionKey otherRevisionKey = ((VersionedHibernateEntity) versionedInventoryEntity).getRevisionKey();

        boolean noQueryingBranchOrRevision = true;

        // A querying branch present on only one side makes the keys non-equivalent.
        if (revisionKey.getQueryingBranch() != null || otherRevisionKey.getQueryingBranch() != null)
        {
            if (revisionKey.getQueryingBranch() == null || otherRevisionKey.getQueryingBranch() == null)
            {
                return false;
            }
            if (!revisionKey.getQueryingBranch().isEquivalent(otherRevisionKey.getQueryingBranch()))
            {
                return false;
            }
            noQueryingBranchOrRevision = false;
        }

        // The querying revision is checked independently, so both it and the querying branch must
        // match when present.
        if (revisionKey.getQueryingRevision() != null || otherRevisionKey.getQueryingRevision() != null)
        {
            if (revisionKey.getQueryingRevision() == null || otherRevisionKey.getQueryingRevision() == null)
            {
                return false;
            }
            if (!revisionKey.getQueryingRevision().isEquivalent(otherRevisionKey.getQueryingRevision()))
            {
                return false;
            }
            noQueryingBranchOrRevision = false;
        }
        // The stored revision is compared only when neither key carries a querying branch or
        // revision. If nothing is set on either side, the keys count as equivalent.
        if (noQueryingBranchOrRevision
                && (revisionKey.getRevision() != null || otherRevisionKey.getRevision() != null))
        {
            if (revisionKey.getRevision() == null || otherRevisionKey.getRevision() == null)
            {
                return false;
            }
            if (!revisionKey.getRevision().isEquivalent(otherRevisionKey.getRevision()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the string representation of planned discrepancy.
     * 
     * @return the string representation of planned discrepancy.
     */
    @Override
    public String getPlannedDiscrepancyStatusAsString()
    {
        return this.plannedDiscrepancyStatus;
    }

    /**
     * Sets the string representation of the planned discrepancy status.
     * 
     * @param plannedDiscrepancyStatus
     *            the string representation of the planned discrepancy status.
     */
    public void setPlannedDiscrepancyStatusAsString(String plannedDiscrepancyStatus)
    {
        this.plannedDiscrepancyStatus = plannedDiscrepancyStatus;
    }

    /**
     * Returns if this object is in an undeleting state.
     * 
     * @see RevisionKey#isUndeleting()
     * @return {@code TRUE} if this object is in an undeleting state, or {@code FALSE} otherwise.
     */
    public boolean isUndeleting()
    {
        return revisionKey.isUndeleting();
    }

    /**
     * Returns the discrepant child counter for a specified domain object. While this value is returned to be an object,
     * a unboxing may result in a {@link NullPointerException}.
     * 
     * @return the discrepant child counter or {@code null} if no counter is set.
     */
    public Integer getDiscrepantChildCount()
    {
        // The column is nullable, so rows loaded from the database may give null here even though
        // the setter only accepts int.
        return discrepantChildCount;
    }

    /**
     * Sets the discrepant child counter for a specified domain object.
     * 
     * @param discrepantChildCount
     *            the discrepant child counter for a specified domain object.
     */
    public void setDiscrepantChildCount(int discrepantChildCount)
    {
        this.discrepantChildCount = discrepantChildCount;
    }

    /**
     * Returns the stale child counter for a specified domain object. While this value is returned to be an object, a
     * unboxing may result in a {@link NullPointerException}.
     * 
     * @return the stale child counter or {@code null} if no counter is set.
     */
    public Integer getStaleChildCount()
    {
        // The column is nullable, so rows loaded from the database may give null here even though
        // the setter only accepts int.
        return staleChildCount;
    }

    /**
     * Sets the stale child counter for a specified domain object.
     * 
     * @param staleChildCount
     *            the stale child counter for a specified domain object.
     */
    public void setStaleChildCount(int staleChildCount)
    {
        this.staleChildCount = staleChildCount;
    }
}
