package com.veldetia.cose.session;

/**
 * Session restore generated during version tree operations, such as branchTo, merge or revert
 *
 */

public interface RestoreParameters {
	/**
	 * @return restoreDeletedChildren
	 */
	public boolean isRestoreDeletedChildren();

	/**
	 * Set restoreDeletedChildren to true to cascade-restore all deleted children when restoring a parent object
	 * 
	 * @param restoreDeletedChildren
	 */
	public void setRestoreDeletedChildren(boolean restoreDeletedChildren);

	/**
	 * @return reverseSafeDeletionChanges
	 */
	public boolean isReverseSafeDeletionChanges();

	/**
	 * Safe deletion reverse cascading cannot be used when a new parent is being deleted in the same revert.
	 * If parent object is changed to be deleted in the same revert, the child must be detached.
	 * For performance purposes, set reverseSafeDeletionChanges to <kbd>true</kbd> and SafeDeleletions belonging to that parent are detached without traversing down the composition trees.
	 * 
	 * @param reverseSafeDeletionChanges
	 */
	public void setReverseSafeDeletionChanges(boolean reverseSafeDeletionChanges);

	/**
	 * @return restoreMandatoryAssociations
	 */
	public boolean isRestoreMandatoryAssociations();

	/**
	 * Set restoreMandatoryAssociations to true to have all mandatory associations restored along with parent object
	 * 
	 * @param restoreMandatoryAssociations
	 */
	public void setRestoreMandatoryAssociations(boolean restoreMandatoryAssociations);
}
