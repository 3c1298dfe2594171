/*
 * Carries the inputs for one local discrepancy calculation: a version, its counterpart on the
 * parent branch, both branches and an open revision, all fixed at construction. The single mutable
 * field holds the outcome, so a DiscrepancyCalculator, whose onCalculate returns void, hands its
 * result back through this object.
 */
package com.veldetia.cose.model;

import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;

public class DiscrepancyCalculationEvent {

	private final VersionedDomainObject localVersion;

	private final VersionedDomainObject parentVersion;

	private final Branch localBranch;

	private final Branch parentBranch;

	private final Revision openRevision;

	/**
	 * Null until a setter call fills it, so null means no result has been supplied.
	 */
	private DomainObjectDiscrepancyStatus localDiscrepancyStatusResult;

	public DiscrepancyCalculationEvent(VersionedDomainObject localVersion, VersionedDomainObject parentVersion, Branch localBranch, Branch parentBranch,
			Revision openRevision) {
		this.localVersion = localVersion;
		this.parentVersion = parentVersion;
		this.localBranch = localBranch;
		this.parentBranch = parentBranch;
		this.openRevision = openRevision;
	}

	public Branch getLocalBranch() {
		return localBranch;
	}

	public VersionedDomainObject getLocalVersion() {
		return localVersion;
	}

	public Branch getParentBranch() {
		return parentBranch;
	}

	public VersionedDomainObject getParentVersion() {
		return parentVersion;
	}

	public Revision getOpenRevision() {
		return openRevision;
	}

	public DomainObjectDiscrepancyStatus getLocalDiscrepancyStatusResult() {
		return localDiscrepancyStatusResult;
	}

	public void setLocalDiscrepancyStatusResult(DomainObjectDiscrepancyStatus localDiscrepancyStatusResult) {
		this.localDiscrepancyStatusResult = localDiscrepancyStatusResult;
	}

}
