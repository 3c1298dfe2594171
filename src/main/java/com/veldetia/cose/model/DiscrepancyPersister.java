package com.veldetia.cose.model;

import com.veldetia.cose.entity.InventoryEntity;

import java.util.List;
import java.util.Set;

/**
 * Low level interface for scheduling and persisting the discrepancy counters.
 */
public interface DiscrepancyPersister {
	/**
	 * Operation 'A': Increase or decrease the this-branch local counters.
	 *
	 * @param domainObject the domain object which is changed
	 * @param localDiscrepancyStatus the new local DS
	 * @param currentLocalStatusOfParents the local statuses of the parents
	 * @param branchLocalChangeDescription the description for the change
	 * @param branchLocalChangeValue the change of the counter value
	 */
	void scheduleThisBranchDiscrepancyChange(VersionedDomainObject domainObject, DomainObjectDiscrepancyStatus localDiscrepancyStatus,
			DiscrepancyProperty changedProperty, List<LocalStatusHolder> currentLocalStatusOfParents, boolean createPlannedDiscrepancies, String branchLocalChangeDescription,
			int branchLocalChangeValue);

	/**
	 * Operation 'B': Increase or decrease the local or planned counter of the OTHER-branch version.
	 *
	 * @param discrepancyStatus the local DS of the HEAD object
	 */
	void scheduleOtherBranchDiscrepancyChange(VersionedDomainObject domainObject, DomainObjectDiscrepancyStatus discrepancyStatus,
			DiscrepancyProperty changedProperty, VersionedDomainObject myVersionOnOtherBranch, DomainObjectDiscrepancyStatus otherBranchCurrentDS, boolean propagateDS,
			boolean propagateStaleness, StaleStatus determinedStaleness, List<LocalStatusHolder> currentLocalStatusOfParents,
			boolean localChildChangeType, String changeDescription, int otherDiscrepantCountChange, int otherStaleCountChange);

	/**
	 * Returns the planned discrepancy status of the version of the given object on the parent branch.
	 */
	DomainObjectDiscrepancyStatus getParentBranchVersionPlannedDiscrepancyStatus(VersionedDomainObject domainObject);

	String getParentBranchVersionPlannedDiscrepancyStatusAsString(VersionedDomainObject domainObject);

	DomainObjectDiscrepancyStatus getOtherBranchLocalDiscrepancyStatus(VersionedDomainObject version);

	StaleStatus getOtherBranchStaleStatus(VersionedDomainObject version);

	boolean getOtherBranchClosedStatus(VersionedDomainObject version);

	long getOtherBranchClosedValue(VersionedDomainObject version);

	/**
	 * Operation 'C': remove the discrepant child from the parent version.
	 *
	 * @return whether anything was removed
	 */
	boolean clearLocalChildDiscrepancy(VersionedDomainObject parentVersion, VersionedDomainObject childVersion);

	/**
	 * Operation 'D': add local discrepancy of the child to the parent version.
	 */
	void addLocalChildDiscrepancy(VersionedDomainObject parentVersion, VersionedDomainObject childVersion);

	/**
	 * Operation 'E': clear planned discrepancy of the child from the parent version.
	 *
	 * @return whether a real change occurred
	 */
	boolean clearPlannedChildDiscrepancy(VersionedDomainObject parentVersion, VersionedDomainObject childVersion);

	/**
	 * Operation 'F': add planned discrepancy of the child to the parent version.
	 */
	void addPlannedChildDiscrepancy(VersionedDomainObject parentVersion, VersionedDomainObject childVersion);

	/**
	 * Returned as a Set, so each child id occurs at most once.
	 */
	Set<Long> collectDiscrepantChildrenIds(VersionedDomainObject domainObject, DiscrepancyProperty discrepancyProperty);

	/**
	 * Reget the changed object of the parent branch from the DB.
	 */
	<T extends VersionedDomainObject> T regetObjectOfParentBranch(T parentVersion, T childVersion);

	/**
	 * Boxed return, so null is possible; unboxing a null result into an int throws
	 * NullPointerException, so check it before arithmetic.
	 */
	Integer getOtherBranchDiscrepantChildCount(VersionedDomainObject version);

	/**
	 * Boxed like the discrepant child count, so check for null before unboxing.
	 */
	Integer getOtherBranchStaleChildCount(VersionedDomainObject version);

	Set<InventoryEntity> getOtherBranchCompositionParents(VersionedDomainObject version);

	boolean getOtherIsCountEscalatedBefore(VersionedDomainObject domainObject);

	void updateOtherIsCountEscalatedBefore(VersionedDomainObject domainObject);

	/**
	 * Primitive boolean, so unlike the two child counts this result is never null.
	 */
	boolean getOtherBranchIsCounterInitiazed(VersionedDomainObject version);

	/**
	 * Which of the two discrepancy types is being changed.
	 *
	 * <ol>
	 *  <li>{@link VersionedDomainObject#setLocalDiscrepancyStatus(DomainObjectDiscrepancyStatus)}</li>
	 *  <li>{@link VersionedDomainObject#setPlannedDiscrepancyStatus(DomainObjectDiscrepancyStatus)}</li>
	 * </ol>
	 */
	public enum DiscrepancyProperty {
		/**
		 * The string is the bean property name behind setLocalDiscrepancyStatus; keep both in step
		 * if either is renamed.
		 */
		LOCAL("localDiscrepancyStatus"),

		/**
		 * Bean property name behind setPlannedDiscrepancyStatus; rename it together with the
		 * setter.
		 */
		PLANNED("plannedDiscrepancyStatus");

		private final String propertyField;

		/**
		 * Enum constructors are implicitly private; each constant receives its property name once,
		 * and the final field keeps it fixed.
		 */
		private DiscrepancyProperty(String propertyField) {
			this.propertyField = propertyField;
		}

		public String getPropertyField() {
			return propertyField;
		}
	}
}
