/*
 * Turns on statistics for a realm; the method may throw IllegalArgumentException.
 */
package com.veldetia.cose.stats;

import com.veldetia.cose.configuration.COSERealm;

public interface CoseStatsProvider {

	public void enableStats(COSERealm realm) throws IllegalArgumentException;

}
