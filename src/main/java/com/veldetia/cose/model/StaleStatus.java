package com.veldetia.cose.model;

/**
 * Value object for stale status
 * 
 */
public enum StaleStatus {
	/**
	 * CONTAINS_STALE is a value of its own, not STALE combined with another flag.
	 */
	NOT_STALE, STALE, CONTAINS_STALE;
}
