/*
 * Declares a persistent branch that links to its parent branch and to a revert branch and a
 * reverted branch. It also holds its revisions and a starting revision, records starting objects
 * as references, and tracks closure through a closing revision number.
 */
package com.veldetia.cose.entity;

import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.versions.Branch;

import java.util.Set;

public interface BranchEntity extends InventoryEntity {

    /**
     * Names the relation that holds the starting-object references, for lookups that take a
     * relation name.
     */
    String STARTING_OBJECT_REFERENCES = "startingObjectReferences";

    BranchEntity getRevertBranch();

    void setRevertBranch(BranchEntity revertBranchEntity);

    BranchEntity getRevertedBranch();

    Set<RevisionEntity> getRevisions();

    void setRevisions(Set<RevisionEntity> revisionEntities);

    RevisionEntity getStartingRevision();

    void setStartingRevision(RevisionEntity startingRevisionEntity);

    /**
     * Returns the reference recorded for the added object, not the entity itself.
     */
    DomainObjectReference addStartingObject(VersionedInventoryEntity startingObjectEntity);

    void removeStartingObject(VersionedInventoryEntity startingObjectEntity);

    boolean isMainBranch();

    boolean isClosed();

    long getClosingRevision();

    void setClosingRevision(long revision);

    Branch getDomainObject();

    BranchEntity getParentBranch();

}
