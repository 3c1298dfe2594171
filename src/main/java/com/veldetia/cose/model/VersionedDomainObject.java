/*
 * Base for domain objects backed by a VersionedInventoryEntity. Every accessor reads or writes
 * through getEntity(), which narrows the superclass entity to that type, so version state lives on
 * the entity and not here. Related revision and branch entities are returned as their domain
 * objects, and a missing one comes back as null. Subclasses must name a versioned entity class
 * through getEntityClass.
 */
package com.veldetia.cose.model;

import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.RevisionEntity;
import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;
import com.veldetia.ria.server.api.annotations.FlexEntity;

import java.util.Date;

@FlexEntity
public abstract class VersionedDomainObject extends DomainObject {

	protected static final long serialVersionUID = 1L;

	/**
	 * Property names for the planned and local discrepancy statuses read and written below.
	 */
	public static final String PLANNED_DISCREPANCY_STATUS = "plannedDiscrepancyStatus";
	public static final String LOCAL_DISCREPANCY_STATUS = "localDiscrepancyStatus";
	
	public VersionedDomainObject() {
		super();
	}

	public VersionedDomainObject(Class<? extends VersionedInventoryEntity> entityClass) {
		super(entityClass);
	}

	public VersionedDomainObject(Class<? extends VersionedInventoryEntity> entityClass, String name) {
		super(entityClass, name);
	}

	public VersionedDomainObject(VersionedInventoryEntity entity) {
		super(entity);
	}

	@Override
	public VersionedInventoryEntity getEntity() {
		// The cast throws ClassCastException unless the superclass holds a
		// VersionedInventoryEntity, as the typed constructors supply.
		return (VersionedInventoryEntity) super.getEntity();
	}

	@Override
	public abstract Class<? extends VersionedInventoryEntity> getEntityClass();

	public boolean isLatestInBranch() {
		return getEntity().isLatestInBranch();
	}
	
	/**
	 * A missing revision yields null instead of a failed lookup; both branch getters below do the
	 * same.
	 */
	public Revision getRevision() {
		RevisionEntity targetEntity = getEntity().getRevision();
		return targetEntity != null ? targetEntity.getDomainObject() : null;
	}

	public Branch getBranch() {
		BranchEntity targetEntity = getEntity().getBranch();
		return targetEntity != null ? targetEntity.getDomainObject() : null;
	}
	
	public Branch getRetrievedBranch() {
		BranchEntity targetEntity = getEntity().getRetrievedBranch();
		return targetEntity != null ? targetEntity.getDomainObject() : null;
	}
	
	public DomainObjectDiscrepancyStatus getLocalDiscrepancyStatus() {
		return getEntity().getLocalDiscrepancyStatus();
	}
	
	/**
	 * Protected, so only subclasses and classes in this package can change the status, which is
	 * stored on the entity.
	 */
	protected void setLocalDiscrepancyStatus(DomainObjectDiscrepancyStatus objectStatus) {
		getEntity().setLocalDiscrepancyStatus(objectStatus);
	}
	
	public DomainObjectDiscrepancyStatus getPlannedDiscrepancyStatus() {
		return getEntity().getPlannedDiscrepancyStatus();
	}
	
	protected void setPlannedDiscrepancyStatus(DomainObjectDiscrepancyStatus objectStatus) {
		getEntity().setPlannedDiscrepancyStatus(objectStatus);
	}
	
	public boolean isDeleted() {
		return getEntity().isDeleted();
	}
	
	public StaleStatus getStaleStatus() {
		return getEntity().getStaleStatus();
	}
	
	/**
	 * Unlike getRevision, this and getLastModifiedUser do not check the revision for null, so an
	 * entity without a revision throws NullPointerException.
	 */
	public Date getLastModifiedDate(){
		return getEntity().getRevision().getCreatedDate();
	}
	
	public String getLastModifiedUser(){
		return getEntity().getRevision().getModifyingUser();
	}
	
}
