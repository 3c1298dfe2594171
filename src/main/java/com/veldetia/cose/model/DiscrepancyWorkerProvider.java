/*
 * Declares one access point for the discrepancy collaborators (version hash calculator,
 * discrepancy calculator, persister, counter calculator), the session configuration, and transient
 * and new-instance checks on domain objects.
 */
package com.veldetia.cose.model;

import com.veldetia.cose.session.SessionConfiguration;

public interface DiscrepancyWorkerProvider
{
    VersionHashCalculator getDiscrepancyHashCalculator();
    
    DiscrepancyCalculator getDiscrepancyCalculator();
    
    DiscrepancyPersister getDiscrepancyPersister();
    
    DiscrepancyCounterCalculator getDiscrepancyCounterCalculator();
    
    boolean isTransient(DomainObject domainObject);
    
    SessionConfiguration getSessionConfiguration();
    
    boolean isNewInstance(DomainObject domainObject);
}
