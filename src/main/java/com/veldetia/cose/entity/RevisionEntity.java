/*
 * Declares a revision entity that records its branch, a source branch, its creation date and the
 * modifying user.
 */
package com.veldetia.cose.entity;

import com.veldetia.cose.versions.Revision;

import java.util.Date;

public interface RevisionEntity extends InventoryEntity {

    BranchEntity getBranch();

    void setBranch( BranchEntity branchEntity );

    BranchEntity getSourceBranch();

    void setSourceBranch( BranchEntity branch );

    Date getCreatedDate();

    void setCreatedDate( Date createdDate );
    
    String getModifyingUser();
    
    void setModifyingUser( String modifyingUser );

    /**
     * Narrows the inherited return type, so callers get a Revision without casting.
     */
    Revision getDomainObject();

}
