/*
 * Callback that receives a DiscrepancyVersionHashEvent through onCalculate.
 */
package com.veldetia.cose.model;

public interface VersionHashCalculator {
	
	public void onCalculate( DiscrepancyVersionHashEvent event );

}
