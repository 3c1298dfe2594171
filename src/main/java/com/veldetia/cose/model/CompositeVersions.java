/*
 * Groups a composite parent domain object with its child versions, and carries the stale and
 * discrepancy bookkeeping for that group. That bookkeeping covers change values and the versions
 * they start from, stale versions per Branch, and string-keyed change instances. Children come in
 * through the two-argument constructor or setCompositeChild, which skips entries already present
 * by equals. getCompositeChildStatus folds the children's discrepancy statuses into one, starting
 * from CLEAN.
 */
package com.veldetia.cose.model;

import com.veldetia.cose.versions.Branch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompositeVersions {
	
	/**
	 * Null until set by the two-argument constructor or setCompositeParent.
	 */
	DomainObject compositeParent = null;
	/**
	 * Created empty at construction and never reassigned, so it is never null.
	 */
	List<DomainObject> compositeChilds = new ArrayList<DomainObject>();
	boolean staleChange = false;
	/**
	 * Null until setStaleVersions is called.
	 */
	Map<Branch, StaleVersions> staleVersions = null;
	/**
	 * These four counters default to 0 until their setters run.
	 */
	int discrepantChangeValueFromVersion;
	int staleChangeValueFromVersion;
	int discrepantChangeValue;
	int staleChangeValue;
	boolean isProcessed = false;
	
	/**
	 * Both string-keyed maps stay null until their setters are called; the getters return null
	 * before that.
	 */
	Map<String, ChangeValueInstance> branchContainsDiscrepantChanges = null;
	Map<String, ChangeValueInstance> branchContainsStaleChanges = null;
	
	public CompositeVersions(){}

	/**
	 * Seeds the child list with the given version; a null compositeVersion is added as an element.
	 */
	public CompositeVersions(DomainObject domainObject, DomainObject compositeVersion) {
		this.compositeParent = domainObject;
		this.compositeChilds.add(compositeVersion);
	}

	public DomainObject getCompositeParent() {
		return compositeParent;
	}
	
	/**
	 * Returns the live list, so elements a caller adds to it directly skip the duplicate check in
	 * setCompositeChild.
	 */
	public List<DomainObject> getCompositeChilds() {
		return compositeChilds;
	}
	
	public boolean getStaleChange() {
		return staleChange;
	}

	public Map<Branch, StaleVersions> getStaleVersions() {
		return staleVersions;
	}
	
	public void setCompositeParent(DomainObject domainObject) {
		this.compositeParent = domainObject;
	}
	
	/**
	 * Appends rather than replaces. contains scans the list with equals, so a child equal to one
	 * already present is not added again.
	 */
	public void setCompositeChild(DomainObject domainObject) {
		if(!compositeChilds.contains(domainObject)) {
			this.compositeChilds.add(domainObject);
		}
	}
	
	public void setStaleChange(boolean staleChange) {
		this.staleChange = staleChange;
	}
	
	public void setStaleVersions(Map<Branch, StaleVersions> staleVersions) {
		this.staleVersions = staleVersions;
	}
	
	public int getDiscrepantChangeValueFromVersion() {
		return discrepantChangeValueFromVersion;
	}
	
	public void setDiscrepantChangeValueFromVersion(int discrepantChangeValueFromVersion) {
		this.discrepantChangeValueFromVersion = discrepantChangeValueFromVersion;
	}
	
	public int getStaleChangeValueFromVersion() {
		return staleChangeValueFromVersion;
	}
	
	public void setStaleChangeValueFromVersion(int staleChangeValueFromVersion) {
		this.staleChangeValueFromVersion = staleChangeValueFromVersion;
	}
	
	public int getDiscrepantChangeValue() {
		return discrepantChangeValue;
	}
	
	public void setDiscrepantChangeValue(int discrepantChangeValue) {
		this.discrepantChangeValue = discrepantChangeValue;
	}	
	
	public int getStaleChangeValue() {
		return staleChangeValue;
	}
	
	public void setStaleChangeValue(int staleChangeValue) {
		this.staleChangeValue = staleChangeValue;
	}	
	
	public boolean isProcessed() {
		return isProcessed;
	}

	public void setProcessed(boolean isProcessed) {
		this.isProcessed = isProcessed;
	}
	
	public Map<String, ChangeValueInstance> getBranchContainsDiscrepantChanges(){
		return branchContainsDiscrepantChanges;
	}
	
	public void setBranchContainsDiscrepantChanges(Map<String, ChangeValueInstance> containsDiscrepantChanges) {
		branchContainsDiscrepantChanges = containsDiscrepantChanges;
	}
	
	public Map<String, ChangeValueInstance> getBranchContainsStaleChanges(){
		return branchContainsStaleChanges;
	}
	
	public void setBranchContainsStaleChanges(Map<String, ChangeValueInstance> containsStaleChanges) {
		branchContainsStaleChanges = containsStaleChanges;
	}

	/**
	 * Each child must be a VersionedDomainObject or the cast throws ClassCastException. The flag
	 * picks each child's planned status when true and its local status when false. The statuses
	 * are combined with add, and with no children the result stays CLEAN.
	 */
	public DomainObjectDiscrepancyStatus getCompositeChildStatus(boolean isPlannedstatusType) {
		DomainObjectDiscrepancyStatus status = DomainObjectDiscrepancyStatus.CLEAN;
		for (DomainObject child : compositeChilds) {
			if (isPlannedstatusType) {
				status = status.add(((VersionedDomainObject)child).getPlannedDiscrepancyStatus());
			} else {
				status = status.add(((VersionedDomainObject)child).getLocalDiscrepancyStatus());
			}
		}
		return status;
	}
}
