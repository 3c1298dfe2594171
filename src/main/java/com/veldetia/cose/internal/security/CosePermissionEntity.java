/*
 * Maps a permission to the table RIA_PERMISSION: the permission string, plus an optional
 * many-to-one link to a CosePermissionCriteriaEntity through the PERMISSION_CRITERIA_ID column.
 * Its static initializer records the domain class and registers this class with CosePermission,
 * which lets that domain object resolve its entity class. The criteria link is fetched lazily and
 * cascades only refresh, so saving or deleting a permission leaves its criteria row alone.
 */
package com.veldetia.cose.internal.security;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;

import java.util.Collections;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Hibernate entity of {@link CosePermission}, stored in table RIA_PERMISSION.
 */
@Entity(name = "com.veldetia.cose.internal.security.CosePermissionEntity")
@Table(name = "RIA_PERMISSION",
    uniqueConstraints = @UniqueConstraint(columnNames = { "NAME" }))
public class CosePermissionEntity extends UnversionedHibernateEntity {

    private static final long serialVersionUID = 1L;

    private static Class<? extends DomainObject> DOMAIN_CLASS;

    protected static final EntityMetaData ENTITY_METADATA;

    static {
        DOMAIN_CLASS = CosePermission.class;

        // Must run before CosePermission.getEntityClass is called, because that method throws
        // until an entity class is registered.
        CosePermission.setEntityClass(CosePermissionEntity.class);
        ENTITY_METADATA = new EntityMetaData(CosePermissionEntity.class, Collections.<String, String> emptyMap(),
            Collections.<String, String> emptyMap(), Collections.<String> emptySet(), Collections.<String> emptySet(),
            Collections.<String, String> emptyMap());
    }

    // Permission strings are limited to 1000 characters by the column definition.
    @Column(name = "PERMISSION_STRING", length = 1000)
    private String permissionString;

    /**
     * Instance criteria of the permission; none for a permission that applies to every object it matches.
     */
    @ManyToOne(
        cascade = CascadeType.REFRESH,
        fetch = FetchType.LAZY)
    @JoinColumn(name = "PERMISSION_CRITERIA_ID",
        referencedColumnName = "OBJECT_ID",
        nullable = true)
    private CosePermissionCriteriaEntity cosePermissionCriteria;

    public CosePermissionEntity() {
    }

    public CosePermissionEntity(String name) {
        super(name);
    }

    public String getPermissionString() {
        return permissionString;
    }

    public void setPermissionString(String permissionString) {
        this.permissionString = permissionString;
    }

    public CosePermissionCriteriaEntity getCosePermissionCriteria() {
        return cosePermissionCriteria;
    }

    public void setCosePermissionCriteria(CosePermissionCriteriaEntity cosePermissionCriteria) {
        this.cosePermissionCriteria = cosePermissionCriteria;
    }

    /**
     * The criteria as an entity, so that its id can be read without loading it.
     */
    @Override
    public Object getRelation(String relationName) {
        // Returns the field as it is. Under lazy fetching it may be an uninitialised reference.
        if (CosePermission.COSE_PERMISSION_CRITERIA.equals(relationName)) {
            return cosePermissionCriteria;
        }
        // Any other relation name is resolved by the superclass.
        return super.getRelation(relationName);
    }

    @Override
    @Transient
    protected Class<? extends DomainObject> getDomainClass() {
        return DOMAIN_CLASS;
    }

    @Override
    protected Class<? extends InventoryEntity> getEntityClass() {
        return CosePermissionEntity.class;
    }

    @Override
    public CosePermission getDomainObject() {
        return (CosePermission) super.getDomainObject();
    }

    // Left empty. The criteria link is not cleared here, so it survives a call to this method.
    public void clearRelations() {
        // nothing to clear: COSE only reads the user management's objects
    }

    @Override
    public EntityMetaData getEntityMetaData() {
        return ENTITY_METADATA;
    }

    @Override
    public String toString() {
        // Prints the object id and name rather than the permission string.
        return "CosePermission [id=" + getObjectId() + ", name=" + getName() + "]";
    }

}
