package com.veldetia.cose.session;

import com.veldetia.cose.entity.VersionedInventoryEntity;
import com.veldetia.cose.exceptions.ObjectRestoreException;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;

import java.util.Iterator;

/**
 * A default implementation of {@link RestoreParameters} interface, with these defaults:
 * <ul>
 * <li>{@link #restoreDeletedChildren} -> {@code false}.</li>
 * <li>{@link #reverseSafeDeletionChanges} -> {@code true}.</li>
 * <li>{@link #restoreMandatoryAssociations} -> {@code false}.</li>
 * </ul>
 */
public class DomainObjectRestorer implements RestoreParameters{

    /**
     * Defaults: restore only the object itself, from the revision that deleted it, without
     * mandatory associations.
     */
    protected boolean restoreDeletedChildren = false;
    protected boolean reverseSafeDeletionChanges = true;
    protected boolean restoreMandatoryAssociations = false;
    /**
     * Used for the branch and revision lookups and for the merge itself.
     */
    protected final DomainManager domainManager;

    public DomainObjectRestorer(DomainManager domainManager) {
        this.domainManager = domainManager;
    }

    /**
     * Whether to restore all deleted children in the hierarchy of the object.
     */
    @Override
    public boolean isRestoreDeletedChildren() {
        return restoreDeletedChildren;
    }

    @Override
    public void setRestoreDeletedChildren(boolean restoreDeletedChildren) {
        this.restoreDeletedChildren = restoreDeletedChildren;
    }

    /**
     * Whether to restore from the revision in which the object was deleted; {@code false} restores from
     * the object's own revision as an undelete.
     */
    @Override
    public boolean isReverseSafeDeletionChanges(){
        return reverseSafeDeletionChanges;
    }

    @Override
    public void setReverseSafeDeletionChanges(boolean reverseSafeDeletionChanges) {
        this.reverseSafeDeletionChanges = reverseSafeDeletionChanges;
    }

    /**
     * Whether mandatory relationships are included in the restoration.
     */
    @Override
    public boolean isRestoreMandatoryAssociations(){
        return restoreMandatoryAssociations;
    }

    @Override
    public void setRestoreMandatoryAssociations(boolean restoreMandatoryAssociations) {
        this.restoreMandatoryAssociations = restoreMandatoryAssociations;
    }

    /**
     * Restores the object by merging the chosen revision into the object's branch.
     */
    public void restore(VersionedDomainObject versionedDomainObject) {

        // The entity holds both the deleting revision id and the object's own revision.
        VersionedInventoryEntity versionedHibernateEntity = versionedDomainObject.getEntity();
        MergeParameters mergeParameters = domainManager.newMergeParameters();

        // Overwritten on both paths below; 0 is never used for the lookup.
        long revisionIdForRestoration = 0L;
        Revision revisionForRestoration = null;

        // The branch is reloaded by id through the manager, so the merge targets the branch as
        // this session sees it.
        Branch targetBranch = domainManager.findById(Branch.class, versionedDomainObject.getBranch().getObjectId());

        if (restoreDeletedChildren) {
            // The true flag asks the merge to bring back deleted children along with the object.
            mergeParameters.addMergeRequest(new MergeRequest(versionedDomainObject, true));
        } else {
            mergeParameters.addMergeRequest(versionedDomainObject);
        }

        if (reverseSafeDeletionChanges) {
            // Uses the revision recorded as deleting the object as the merge source.
            revisionIdForRestoration = versionedHibernateEntity.getDeleted();
        } else {
            revisionIdForRestoration = versionedHibernateEntity.getRevision().getObjectId();
            // Merging from the object's own revision only restores it when flagged as an undelete.
            mergeParameters.setRestoreAsUndelete(true);
        }

        // findById takes a string id, so a revision id of 42 is looked up as "42".
        revisionForRestoration = domainManager.findById(Revision.class, String.valueOf(revisionIdForRestoration));

        if (restoreMandatoryAssociations) {
            mergeParameters.setIncludeMandatoryRelationship(true);
        } else {
            mergeParameters.setIncludeMandatoryRelationship(false);
        }

        MergeResult mergeResult = domainManager.merge(revisionForRestoration, targetBranch, mergeParameters);

        // Only FAILURE throws; any other result code returns normally.
        if (mergeResult.getResultCode().equals(MergeResult.ResultCode.FAILURE)) {
            StringBuilder errorMessage = new StringBuilder();
            for (Iterator<String> reasonIter = mergeResult.getReasons().iterator();reasonIter.hasNext();){
                errorMessage.append(reasonIter.next());

                if (reasonIter.hasNext()){
                    // Reasons are joined with commas and no spaces, e.g. reasons "a" and "b" give
                    // "a,b".
                    errorMessage.append(",");
                }
            }

            throw new ObjectRestoreException(errorMessage.toString());
        }
    }
}
