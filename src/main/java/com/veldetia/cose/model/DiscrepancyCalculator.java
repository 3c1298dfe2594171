/*
 * Callbacks that each receive an event object; both return void.
 */
package com.veldetia.cose.model;

public interface DiscrepancyCalculator {

	void onCalculate(DiscrepancyCalculationEvent event);

	void onCalculateContainsDiscrepancies(ContainsDiscrepanciesCalculationEvent event);
	
}
