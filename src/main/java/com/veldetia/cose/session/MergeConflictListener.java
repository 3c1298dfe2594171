package com.veldetia.cose.session;

import com.veldetia.cose.model.VersionedDomainObject;

/**
 * A merge conflict between 2 connected objects from different branches can be
 * resolved through user input, if {@link MergeParameters.MergeType} has been
 * set to interactive. A listener to receive the query submitted to the user for
 * conflict resolution must be registered prior to merge.
 * This can be done through the
 * {@link MergeParameters#setMergeConflictListener(MergeConflictListener)}.
 */
public interface MergeConflictListener {

    /**
     * A merge comparison has been made,where the VersionedDomainObject on one
     * Branch conflict with another object on another branch.<p>
     * Resolve conflict and return a status as defined in
     * MergeConflictResponse.ResponseCode<p>
     * Return USE_RESOLVED to replace source with the newly returned resolved
     * object. 
     * 
     * Return KEEP_SOURCE to keep the source object untouched. 
     * 
     * Return KEEP_TARGET to override the source object with those from the
     * target.<br>
     * In either case, a null object returned will perform a rollback. For most
     * cases where two associated objects are involved, the source object should
     * be the only object changed.
     * 
     * Return FAIL to mark the merge as a failed.
     * 
     * @param sourceObject
     *            source object currently being merged
     * @param targetObject
     *            target object conflicting on another branch
     * @param mergeParameters
     *            merge control options
     * @return the action to be taken upon return
     */
    public <T extends VersionedDomainObject> MergeConflictResponse<T> resolveConflict(final T sourceObject, final T targetObject, MergeParameters mergeParameters);

}
