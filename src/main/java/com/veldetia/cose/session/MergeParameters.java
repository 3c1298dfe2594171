package com.veldetia.cose.session;

import com.veldetia.cose.model.VersionedDomainObject;

/**
 * Specifies the general behaviour of the merge that are not bound to specific
 * objects. Below is a list of attributes that can influence the result of the
 * merge:
 * <ul>
 * <li>{@link MergeType} - Specifies the behaviour when a merge conflict occurs,
 * between 2 connected objects from different branches</li>
 * <li>
 * {@link MergeConflictListener} - A merge conflict between 2 connected objects
 * from different branches can be resolved through user input, if
 * {@link MergeType} has been set to <b>INTERACTIVE</b>. A
 * listener to receive the query submitted to the user for conflict resolution
 * must be registered prior to merge. This can be done through the
 * {@link MergeParameters#setMergeConflictListener(MergeConflictListener)}.</li>
 * <li>{@link #considerDiscrepancyStatuses()} - Determines whether or not
 * discrepancies should be resolved during the merge.</li>
 * <li>{@link #useRelationHash()} - Determines whether or not one to many
 * relation should be merged dynamically using a object hash.</li>
 * </ul>
 * 
 */
public interface MergeParameters {

	/**
	 * Only INTERACTIVE consults a MergeConflictListener, which must be registered before the merge
	 * starts. SILENT keeps one side arbitrarily when both branches changed the attributes of two
	 * associated objects.
	 */
	public enum MergeType {
		/*
		 * If two associated objects from two different branches change attributes,
		 * defaults to keeping one arbitrarily 
		 */
		SILENT,

		/*
		 * If two associated objects from two different branches change attributes, invokes 
		 * the default listener or one which has been set if dealing with a conflict
		 */
		INTERACTIVE
	}

	/**
	 * Select the merge type as defined in {@link MergeType}
	 * 
	 * @param mergeType
	 */
	public void setMergeType(MergeType mergeType);

	/**
	 * Replaces the merge conflict listener with a custom listener for merge
	 * conflict notification and submitted updated for resolution.
	 * 
	 * @param listener
	 */
	public void setMergeConflictListener(MergeConflictListener listener);

	/**
	 * This form gives no way to ask for composite children. A MergeRequest can carry that flag,
	 * and its single-argument constructor leaves it false.
	 */
	public void addMergeRequest(VersionedDomainObject domainObject);

	/**
	 * A null object cannot reach this method through a MergeRequest, because the MergeRequest
	 * constructor rejects a null object.
	 */
	public void addMergeRequest(MergeRequest mergeRequest);

	public void removeMergeRequest(VersionedDomainObject domainObject);

	/**
	 * Returns the status of discrepancies being considered on merging.
	 * 
	 * @return
	 */
	public boolean considerDiscrepancyStatuses();

	/**
	 * Sets the status of discrepancies being considered.
	 * 
	 * @param considerDiscrepancyStatuses
	 */
	public void setConsiderDiscrepancyStatuses(boolean considerDiscrepancyStatuses);

	/**
	 * Returns the status of use relation hash being considered for merging.
	 * 
	 * @return
	 */
	public boolean useRelationHash();

	/**
	 * Sets the status of the use relation hash being considered.
	 * 
	 * @param useRelationHash
	 */
	public void setUseRelationHash(boolean useRelationHash);

	/**
	 * Determines whether objects restored after a delete will be treated as
	 * undeletes or in fact resurrected metaphorically speaking. Thus whether they
	 * will have the same objectId or as new objects with a new objectId as a
	 * result. Resurrected objects also have no relations whereas undeleted object
	 * may have relation restored on the merge back to the object's owning branch.
	 * 
	 * @return True if restoring as undeleted or false for resurrecting as a new
	 *         object
	 */
	public boolean restoreAsUndelete();

	/**
	 * Sets the state for restoring previously deleted objects through a merge as
	 * undeletes or resurrected new objects.
	 * 
	 * @param restoreAsUndelete
	 */
	public void setRestoreAsUndelete(boolean restoreAsUndelete);
	
	public boolean includeMandatoryRelationship();
	
	public void setIncludeMandatoryRelationship(boolean setIncludeMandatoryRelationship);

}
