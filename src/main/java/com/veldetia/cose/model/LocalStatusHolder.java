/*
 * Pairs a discrepancy status before and after a change. When the two differ,
 * toDiscrepancyStatusCounter moves one count from the original status's counter to the current
 * one's.
 */
package com.veldetia.cose.model;

public class LocalStatusHolder {
	private DomainObjectDiscrepancyStatus currentStatus;
	private DomainObjectDiscrepancyStatus originalStatus;

	public DomainObjectDiscrepancyStatus getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(DomainObjectDiscrepancyStatus currentStatus) {
		this.currentStatus = currentStatus;
	}

	public DomainObjectDiscrepancyStatus getOriginalStatus() {
		return originalStatus;
	}

	public void setOriginalStatus(DomainObjectDiscrepancyStatus originalStatus) {
		this.originalStatus = originalStatus;
	}

}
