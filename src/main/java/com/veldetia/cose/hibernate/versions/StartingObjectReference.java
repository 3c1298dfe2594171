/*
 * Links a branch to one of its starting objects. The object's domain class name and id are stored
 * through ObjectReference, and a many-to-one column points at the owning branch, so one branch can
 * own many such rows. The rows sit in their own table, indexed on class name plus target id.
 */
package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObjectReference;

import java.io.Serializable;
import java.text.MessageFormat;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * Implementation of {@link DomainObjectReference} for {@link Branch}s.
 * 
 */
@Entity
@Table(name = "STARTING_OBJECT_REFERENCE")
@SequenceGenerator(name = "SEQ_STORE", sequenceName = "OBJECT_ID_SEQ")
@org.hibernate.annotations.Table(appliesTo = "STARTING_OBJECT_REFERENCE", indexes = 
{ 
	@Index(name = "STARTING_OBJECT_TARGET", columnNames = { "DOMAIN_CLASS_NAME", "TARGET_ID" }) 
})
public class StartingObjectReference extends ObjectReference implements DomainObjectReference, Serializable
{
    // Many references can share one branch. BRANCH_ID is not nullable, so setBranch must be called
    // before the row is flushed. Only REFRESH cascades, so saving a reference does not save its
    // branch.
    @ManyToOne(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinColumn(name = "BRANCH_ID", referencedColumnName = "OBJECT_ID", nullable = false)
    private BranchHibernateEntity branch;

    public StartingObjectReference()
    {
    }

	public StartingObjectReference(final InventoryEntity entity)
    {
        // Only the id is stored, so an entity that has not been given a positive id is rejected;
        // the message names Branch.addStartingObject as the calling context.
        if (entity.getObjectId() <= 0)
        {
            throw new IllegalArgumentException(
                MessageFormat.format("Branch.addStartingObject(): object has no id - not persisted yet?  {0}", entity));
        }
        
        // Stores the class name of the domain object, not of the entity class, which is the same
        // rule ObjectReference follows.
        this.domainClassName = entity.getDomainObject().getClass().getName();
        this.targetId = entity.getObjectId();
    }

    public BranchHibernateEntity getBranch()
    {
        return branch;
    }

    public void setBranch(BranchHibernateEntity branch)
    {
        this.branch = branch;
    }

    @Override
    public String toString()
    {
        return "StartingObjectReference [domainClassName=" + domainClassName + ", targetId=" + targetId + "]";
    }
}
