package com.veldetia.cose.model;

/**
 * Calculates discrepancy counters for {@link VersionedDomainObject}
 * on branch based on local discrepancies, stale status, parent composition discrepancies and transaction transitions.
 * Calculation may differ for discrepant and stale counters.
 */
public interface DiscrepancyCounterCalculator {

    /**
     * Calculation method to call during processing of counter values.
     * 
     * @param event - event containing the necessary params 
     */
    public void onCalculate(DiscrepancyCounterCalculationEvent event);
    
    /**
     * Method to call in case there is a list of changes made on domain objects 
     * and discrepancy or stale status counter are to be incremented for branch.
     * 
     * @param event - event containing the necessary params
     */
    public void onAddTransitionValues(DiscrepancyCounterCalculationEvent event);
    
    /**
     * Method to call in case there is a list of changes made on domain objects 
     * and discrepancy or stale status counter are to be reset for branch.
     * 
     * @param event - event containing the necessary params
     */
    public void onResetTransitionValues(DiscrepancyCounterCalculationEvent event);
    
    /**
     * Method to call in case counter calculation should be initiated for a branch.
     * 
     * @param event - event containing the necessary params
     */
    public void onInitializeCounterValues(DiscrepancyCounterCalculationEvent event);
    
    /**
     * Method to call in case counter calculation should be re-calculated for a branch.
     * 
     * @param event - event containing the necessary params
     */
    public void onRecalculateCounterValues(DiscrepancyCounterCalculationEvent event);
    
    /**
     * Each constant names one kind of counter, discrepant or stale, that a transition affects.
     * Member types of an interface are implicitly public and static, so this enum is visible
     * wherever the interface is, despite having no public modifier.
     */
    static enum StatusType {
        LOCAL_DISCREPANCY_STATUS, STALE_STATUS
    }
}
