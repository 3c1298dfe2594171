package com.veldetia.cose.session;

import com.veldetia.cose.model.VersionedDomainObject;

/**
 * Merge Conflict resolution requires a {@link ResponseCode} to be returned by
 * the {@link MergeConflictListener} to ensure the correct action. Return
 * USE_RESOLVED to replace source with the newly returned resolved object.
 * Return KEEP_SOURCE to keep the source object untouched. Return KEEP_TARGET to
 * override the source object with the target. In either case, a null object
 * returned will perform a rollback.
 */
public interface MergeConflictResponse<T extends VersionedDomainObject> {

    /**
     * Defining the respnoses to take on a conflicting merge object.<br>
     * USE_RESOLVED will replace source with the newly returned resolved object.
     * For most cases where two associated objects are involved, the source
     * object should be the only object changed.<br>
     * KEEP_SOURCE will keep the source object untouched.<br>
     * KEEP_TARGET will override the source object with those from the target.<br>
     * FAIL will place the failure response on a MergeResult failure list
     */
    public enum ResponseCode {
	/**
	 * FAIL places the reason on the MergeResult failure list. For the other codes, a null resolved
	 * object makes the merge roll back.
	 */
	KEEP_SOURCE, KEEP_TARGET, USE_RESOLVED, FAIL
    }

    public ResponseCode getResponseCode();

    public String getReason();

    /**
     * Read for USE_RESOLVED, where it replaces the source object; null causes a rollback.
     */
    public T getResolvedObject();

}
