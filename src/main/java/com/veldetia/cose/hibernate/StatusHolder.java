/*
 * Holds three statuses for an object: a local discrepancy status, a planned discrepancy status
 * kept as a string, and a stale status, each replaceable through its setter. getDiscrepancyStatus
 * chooses between the local and planned values according to the discrepancy property requested.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.model.DiscrepancyPersister;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatusCounterHandler;
import com.veldetia.cose.model.StaleStatus;

public class StatusHolder {
    private DomainObjectDiscrepancyStatus localDiscrepancyStatus;
    /**
     * Kept as a string rather than a status object, and converted only when the planned status is
     * asked for.
     */
    private String plannedDiscrepancyStatusAsString;
    private StaleStatus staleStatus;

    public StatusHolder(DomainObjectDiscrepancyStatus localDiscrepancyStatus, String plannedDiscrepancyStatusAsString, StaleStatus staleStatus){
        this.localDiscrepancyStatus = localDiscrepancyStatus;
        this.plannedDiscrepancyStatusAsString = plannedDiscrepancyStatusAsString;
        this.staleStatus = staleStatus;
    }

    public void setLocalDiscrepancyStatus(DomainObjectDiscrepancyStatus localDiscrepancyStatus){
        this.localDiscrepancyStatus = localDiscrepancyStatus;
    }

    public DomainObjectDiscrepancyStatus getLocalDiscrepancyStatus(){
        return this.localDiscrepancyStatus;
    }

    public void setPlannedDiscrepancyStatusAsString(String plannedDiscrepancyStatusAsString){
        this.plannedDiscrepancyStatusAsString = plannedDiscrepancyStatusAsString;
    }

    public String getPlannedDiscrepancyStatusAsString(){
        return this.plannedDiscrepancyStatusAsString;
    }

    public void setStaleStatus(StaleStatus staleStatus){
        this.staleStatus = staleStatus;
    }

    public StaleStatus getStaleStatus(){
        return this.staleStatus;
    }
    
    /**
     * Only PLANNED is matched; every other property value, including null, falls through to the
     * stored local status.
     */
    public DomainObjectDiscrepancyStatus getDiscrepancyStatus(DiscrepancyPersister.DiscrepancyProperty discrepancyproperty){
    	if(discrepancyproperty == DiscrepancyPersister.DiscrepancyProperty.PLANNED){
    		// A fresh handler is created on each PLANNED request to turn the stored string into a
    		// status.
    		DomainObjectDiscrepancyStatusCounterHandler handler = new DomainObjectDiscrepancyStatusCounterHandler();
    		return handler.fromDiscrepancyStatusCounter(getPlannedDiscrepancyStatusAsString());
    	}
    	return getLocalDiscrepancyStatus();
    	
    }
}
