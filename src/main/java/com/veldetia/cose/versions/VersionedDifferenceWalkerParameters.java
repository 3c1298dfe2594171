/*
 * Holds four independent boolean options for a versioned difference walk, each read by a getter
 * named like the field and written by a matching setter, with no validation or links between them.
 * By default, comparing relations by hash and following composite children are on, while
 * considering discrepancy statuses and including mandatory relationships are off.
 */
package com.veldetia.cose.versions;

public class VersionedDifferenceWalkerParameters {
	
	/**
	 * Has no initializer, so it starts false as Java's default for a boolean field.
	 */
	private boolean considerDiscrepancyStatuses;
	private boolean useHashForRelationCompare = true;
	private boolean followCompositeChildren = true;
	private boolean includeMandatoryRelationship = false; 
	
	public boolean considerDiscrepancyStatuses() {
		return considerDiscrepancyStatuses;
	}
	
	public void setConsiderDiscrepancyStatuses(boolean considerDiscrepancyStatuses) {
		this.considerDiscrepancyStatuses = considerDiscrepancyStatuses;
	}
	
	public boolean useHashForRelationCompare() {
		return useHashForRelationCompare;
	}
	
	public void setUseHashForRelationCompare(boolean useHashForRelationCompare) {
		this.useHashForRelationCompare = useHashForRelationCompare;
	}

	public boolean followCompositeChildren() {
		return followCompositeChildren;
	}

	/**
	 * The parameter is named includeCompositeChildren, but it writes followCompositeChildren,
	 * which the getter above returns.
	 */
	public void setFollowCompositeChildren(boolean includeCompositeChildren) {
		this.followCompositeChildren = includeCompositeChildren;
	}
	
	public boolean includeMandatoryRelationship() {
		return includeMandatoryRelationship;		
	}

	/**
	 * @param includeMandatoryRelationship if <code>true</code>, then relations are followed when they are marked as <code>mandatory</code>.
	 * Default value is <code>false</code>.
	 */
	public void setIncludeMandatoryRelationship(
			boolean includeMandatoryRelationship) {
		this.includeMandatoryRelationship = includeMandatoryRelationship;
	}
	
}
