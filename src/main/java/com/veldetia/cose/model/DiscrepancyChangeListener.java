package com.veldetia.cose.model;

/**
 * Listener for changes in discrepancy statuses of {@link VersionedDomainObject}.
 *
 * @see DiscrepancyChangeEvent
 */
public interface DiscrepancyChangeListener {
	/**
	 * The event's domain object is never null. Its other fields may be.
	 */
	void discrepancyChange(DiscrepancyChangeEvent event);
}
