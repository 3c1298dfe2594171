/*
 * Carries the inputs and results of one discrepancy calculation for a local version against a
 * target version. The two versions and the two child-count change values are fixed at
 * construction. The two Boolean flags, the original and calculated statuses and the two
 * initialised child counts are filled in afterwards through setters. Until those setters run, the
 * flags and statuses are null and the initialised counts are -1.
 */
package com.veldetia.cose.model;

public class ContainsDiscrepanciesCalculationEvent {

	private final VersionedDomainObject localVersion;

	private final VersionedDomainObject targetVersion;

	/**
	 * A null wrapper means not yet set. Unboxing it to boolean before a setter call throws
	 * NullPointerException.
	 */
	private Boolean containsDiscrepantChildren;

	private Boolean containsStaleChildren;

	/**
	 * Final, so unlike the initialised counts it cannot change after construction.
	 */
	private final int discrepantChildCountChangeValue;

	private final int staleChildCountChangevalue;

	/**
	 * Null until setOriginalDiscrepancyStatus is called; the calculated status below behaves the
	 * same way.
	 */
	private DomainObjectDiscrepancyStatus originalDiscrepancyStatus;

	private DomainObjectDiscrepancyStatus calculatedDiscrepancyStatus;


	/**
	 * -1 until setInitialisedDiscrepantChildCount is called, so a set count of zero stays
	 * distinguishable from the default.
	 */
	private int initialisedDiscrepantChildCount = -1;

	/**
	 * Same -1 default as the discrepant count, replaced only through
	 * setInitialisedStaleChildCount.
	 */
	private int initialisedStaleChildCount = -1;

	/**
	 * Stores both versions as given, with no null checks, and fixes the two change values for the
	 * event's lifetime.
	 */
	public ContainsDiscrepanciesCalculationEvent(VersionedDomainObject localVersion, VersionedDomainObject targetVersion, int discrepantChildCountChangeValue,
			int staleChildCountChangevalue) {
		this.localVersion = localVersion;
		this.targetVersion = targetVersion;
		this.discrepantChildCountChangeValue = discrepantChildCountChangeValue;
		this.staleChildCountChangevalue = staleChildCountChangevalue;
	}

	/**
	 * @return the localVersion
	 */
	public VersionedDomainObject getLocalVersion() {
		return localVersion;
	}

	/**
	 * @return the targetVersion
	 */
	public VersionedDomainObject getTargetVersion() {
		return targetVersion;
	}

	/**
	 * @return the containsDiscrepantChildren
	 */
	public Boolean containsDiscrepantChildren() {
		// Returns the wrapper itself, which is null if setContainsDiscrepantChildren has not been
		// called.
		return containsDiscrepantChildren;
	}

	/**
	 * @param containsDiscrepantChildren the containsDiscrepantChildren to set
	 */
	public void setContainsDiscrepantChildren(Boolean containsDiscrepantChildren) {
		this.containsDiscrepantChildren = containsDiscrepantChildren;
	}

	/**
	 * @return the containsStaleChildren
	 */
	public Boolean containsStaleChildren() {
		// Also null until its setter runs, so callers should test for null before unboxing.
		return containsStaleChildren;
	}

	/**
	 * @param containsStaleChildren the containsStaleChildren to set
	 */
	public void setContainsStaleChildren(Boolean containsStaleChildren) {
		this.containsStaleChildren = containsStaleChildren;
	}

	/**
	 * @return the discrepantChildCountChangeValue
	 */
	public int getDiscrepantChildCountChangeValue() {
		return discrepantChildCountChangeValue;
	}

	/**
	 * @return the staleChildCountChangevalue
	 */
	public int getStaleChildCountChangevalue() {
		return staleChildCountChangevalue;
	}

	/**
	 * @return the originalDiscrepancyStatus
	 */
	public DomainObjectDiscrepancyStatus getOriginalDiscrepancyStatus() {
		return originalDiscrepancyStatus;
	}

	/**
	 * @param originalDiscrepancyStatus the originalDiscrepancyStatus to set
	 */
	public void setOriginalDiscrepancyStatus(DomainObjectDiscrepancyStatus originalDiscrepancyStatus) {
		this.originalDiscrepancyStatus = originalDiscrepancyStatus;
	}

	/**
	 * @return the calculatedDiscrepancyStatus
	 */
	public DomainObjectDiscrepancyStatus getCalculatedDiscrepancyStatus() {
		return calculatedDiscrepancyStatus;
	}

	/**
	 * @param calculatedDiscrepancyStatus the calculatedDiscrepancyStatus to set
	 */
	public void setCalculatedDiscrepancyStatus(DomainObjectDiscrepancyStatus calculatedDiscrepancyStatus) {
		this.calculatedDiscrepancyStatus = calculatedDiscrepancyStatus;
	}

	/**
	 * @return the initialisedDiscrepantChildCount
	 */
	public int getInitialisedDiscrepantChildCount() {
		return initialisedDiscrepantChildCount;
	}

	/**
	 * @param initialisedDiscrepantChildCount the initialisedDiscrepantChildCount to set
	 */
	public void setInitialisedDiscrepantChildCount(int initialisedDiscrepantChildCount) {
		this.initialisedDiscrepantChildCount = initialisedDiscrepantChildCount;
	}

	/**
	 * @return the initialisedStaleChildCount
	 */
	public int getInitialisedStaleChildCount() {
		return initialisedStaleChildCount;
	}

	/**
	 * @param initialisedStaleChildCount the initialisedStaleChildCount to set
	 */
	public void setInitialisedStaleChildCount(int initialisedStaleChildCount) {
		this.initialisedStaleChildCount = initialisedStaleChildCount;
	}

}
