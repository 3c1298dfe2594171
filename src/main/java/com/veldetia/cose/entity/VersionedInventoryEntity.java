package com.veldetia.cose.entity;

import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.StaleStatus;
import com.veldetia.cose.model.VersionedDomainObject;

public interface VersionedInventoryEntity extends InventoryEntity {
    /**
     * Narrows the return type of InventoryEntity.getDomainObject to VersionedDomainObject for
     * versioned entities.
     */
    VersionedDomainObject getDomainObject();

    boolean isLatestInBranch();

    RevisionEntity getRevision();

    BranchEntity getBranch();

    BranchEntity getRetrievedBranch();

    DomainObjectDiscrepancyStatus getLocalDiscrepancyStatus();

    void setLocalDiscrepancyStatus(DomainObjectDiscrepancyStatus localDiscrepancyStatus);

    DomainObjectDiscrepancyStatus getPlannedDiscrepancyStatus();

    void setPlannedDiscrepancyStatus(DomainObjectDiscrepancyStatus plannedDiscrepancyStatus);

    boolean isDeleted();

    /**
     * Exposes a long alongside the isDeleted flag, so deletion is carried as a number as well as a
     * boolean.
     */
    long getDeleted();

    /**
     * Like getDeleted, this long sits beside the isClosed boolean. setClosed takes only a boolean.
     */
    long getClosed();

    boolean isClosed();

    void setClosed(boolean closed);

    StaleStatus getStaleStatus();

    void setStaleStatus(StaleStatus staleStatus);

    /**
     * Boxed Long, so null is a possible hash value. The per-relation variants below also return
     * Long, keyed by relation name.
     */
    Long getVersionHash();

    void setVersionHash(Long versionHash);

    Long getVersionHUR();

    void setVersionHUR(Long versionHUR);

	/**
	 * Stores a hash per relation name. An unknown name gets no check here, so callers must pass
	 * the names the entity defines.
	 */
	void setHashForRelation(String relationName, Long hash);

    Long getHashForRelation(String relationName);

    Long getHURForRelation(String relationName);

    void setHURForRelation(String relationName, Long hur);

    /**
     * Determines if the revision key of this is equivalent to that of object with new clone key
     *
     * A revision key is defined by original key, branch id, and start revision
     *
     * @param o Object to be compared with <code>this</code>
     * @return True if o equivalent to <code>this</code>
     */
    boolean isRevisionKeyEquivalent( VersionedInventoryEntity o );

    boolean isUndeleting();

    String getPlannedDiscrepancyStatusAsString();

    void setPlannedDiscrepancyStatusAsString(String plannedDiscrepancyStatusAsString);

    /**
     * The getter returns a boxed Integer, which may be null, while the setter takes an int. Null
     * can therefore come out but cannot be stored through this setter.
     */
    Integer getDiscrepantChildCount();

    void setDiscrepantChildCount(int discrepantChildCount);

    Integer getStaleChildCount();

    void setStaleChildCount(int staleChildCount);

}
