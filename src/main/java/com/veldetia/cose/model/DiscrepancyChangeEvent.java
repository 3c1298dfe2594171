package com.veldetia.cose.model;

/**
 * Event object corresponding to a change in the discrepancy status
 * of a versioned domain object.
 * <p>
 * {@link #getDomainObjectOnParentBranch()} is the version of
 * {@link #getDomainObject()} on the parent branch and may be <code>null</code>.
 *
 * @see Discrepancies#setParentDiscrepancies(DomainObject, DomainObjectDiscrepancyStatus, DomainObjectDiscrepancyStatus)
 */
public class DiscrepancyChangeEvent {

	private final VersionedDomainObject domainObject;
	private final VersionedDomainObject domainObjectOnParentBranch;
	private final DomainObjectDiscrepancyStatus plannedDiscrepancyStatus;

	/**
	 * Package-private, so only this package can create events. The domain object is required. The
	 * parent-branch version and the planned status may be null.
	 */
	DiscrepancyChangeEvent(VersionedDomainObject domainObject,
			VersionedDomainObject domainObjectOnParentBranch, DomainObjectDiscrepancyStatus plannedDiscrepancyStatus) {
		// Rejecting null here guarantees that getDomainObject() never returns null.
		if(domainObject == null) {
			throw new IllegalArgumentException("DiscrepencyChangeEvent: missing domainObject");
		}
		this.domainObject = domainObject;
		this.domainObjectOnParentBranch = domainObjectOnParentBranch;
		this.plannedDiscrepancyStatus = plannedDiscrepancyStatus;
	}

	public VersionedDomainObject getDomainObject() {
		return domainObject;
	}

	public VersionedDomainObject getDomainObjectOnParentBranch() {
		return domainObjectOnParentBranch;
	}

	/**
	 * @return New planned discrepancy status for the version on the parent branch,
	 *      or <code>null</code> if it did not change.
	 */
	public DomainObjectDiscrepancyStatus getPlannedDiscrepancyStatus() {
		return plannedDiscrepancyStatus;
	}

	@Override
	public String toString() {
		// The text form leaves out plannedDiscrepancyStatus.
		return "DiscrepencyChangeEvent [domainObject=" + domainObject + ", domainObjectOnParentBranch="
				+ domainObjectOnParentBranch + "]";
	}
}
