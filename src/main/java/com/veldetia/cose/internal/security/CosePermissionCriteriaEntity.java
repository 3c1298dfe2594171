/*
 * Maps the instance criteria of a permission to the table RIA_PERMISSION_CRITERIA, keeping the
 * criteria string beside the inherited name and id. Its static initializer records the domain
 * class and registers this class with CosePermissionCriteria. Loading this class is therefore what
 * makes the domain object's entity-class lookup and no-arg constructor usable. The entity metadata
 * is built from empty maps and sets.
 */
package com.veldetia.cose.internal.security;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;

import java.util.Collections;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Hibernate entity of {@link CosePermissionCriteria}, stored in table RIA_PERMISSION_CRITERIA.
 */
@Entity(name = "com.veldetia.cose.internal.security.CosePermissionCriteriaEntity")
@Table(name = "RIA_PERMISSION_CRITERIA",
    uniqueConstraints = @UniqueConstraint(columnNames = { "NAME" }))
public class CosePermissionCriteriaEntity extends UnversionedHibernateEntity {

    private static final long serialVersionUID = 1L;

    private static Class<? extends DomainObject> DOMAIN_CLASS;

    protected static final EntityMetaData ENTITY_METADATA;

    static {
        DOMAIN_CLASS = CosePermissionCriteria.class;

        // Must run before any code calls CosePermissionCriteria.getEntityClass, which throws until
        // this registration has happened.
        CosePermissionCriteria.setEntityClass(CosePermissionCriteriaEntity.class);
        ENTITY_METADATA = new EntityMetaData(CosePermissionCriteriaEntity.class,
            Collections.<String, String> emptyMap(), Collections.<String, String> emptyMap(),
            Collections.<String> emptySet(), Collections.<String> emptySet(), Collections.<String, String> emptyMap());
    }

    // Criteria strings are limited to 4000 characters by the column definition.
    @Column(name = "CRITERIA", length = 4000)
    private String criteria;

    public CosePermissionCriteriaEntity() {
    }

    public CosePermissionCriteriaEntity(String name) {
        super(name);
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    // Marked transient so the domain class is never mapped as a persistent property.
    @Override
    @Transient
    protected Class<? extends DomainObject> getDomainClass() {
        return DOMAIN_CLASS;
    }

    @Override
    protected Class<? extends InventoryEntity> getEntityClass() {
        return CosePermissionCriteriaEntity.class;
    }

    @Override
    public CosePermissionCriteria getDomainObject() {
        return (CosePermissionCriteria) super.getDomainObject();
    }

    // Left empty, since this entity holds no relations to clear.
    public void clearRelations() {
        // nothing to clear: COSE only reads the user management's objects
    }

    @Override
    public EntityMetaData getEntityMetaData() {
        return ENTITY_METADATA;
    }

    @Override
    public String toString() {
        // Uses the object id and the name, not the criteria string, so log lines stay short.
        return "CosePermissionCriteria [id=" + getObjectId() + ", name=" + getName() + "]";
    }

}
