/*
 * Maps a role to table RIA_ROLE, with one lazy many-to-many set of permissions held in join table
 * RIA_ROLE_PERMISSION. Its static initialiser records CoseRole as its domain class and registers
 * this class with CoseRole.setEntityClass, which CoseRole's no-arg constructor and getEntityClass
 * need.
 */
package com.veldetia.cose.internal.security;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Hibernate entity of {@link CoseRole}, stored in table RIA_ROLE.
 */
@Entity(name = "com.veldetia.cose.internal.security.CoseRoleEntity")
@Table(name = "RIA_ROLE",
    uniqueConstraints = @UniqueConstraint(columnNames = { "NAME" }))
public class CoseRoleEntity extends UnversionedHibernateEntity {

    private static final long serialVersionUID = 1L;

    // Set once in the static block and returned by getDomainClass.
    private static Class<? extends DomainObject> DOMAIN_CLASS;

    protected static final EntityMetaData ENTITY_METADATA;

    static {
        DOMAIN_CLASS = CoseRole.class;

        // Runs once per loading of this class; a second loading registers the same name, which
        // setEntityClass accepts.
        CoseRole.setEntityClass(CoseRoleEntity.class);
        // Built from empty maps and sets only.
        ENTITY_METADATA = new EntityMetaData(CoseRoleEntity.class, Collections.<String, String> emptyMap(),
            Collections.<String, String> emptyMap(), Collections.<String> emptySet(), Collections.<String> emptySet(),
            Collections.<String, String> emptyMap());
    }

    // ROLE_ID refers to this role's OBJECT_ID and PERMISSION_ID to the permission's. Only REFRESH
    // is cascaded, so saving or deleting a role leaves its permissions untouched.
    @ManyToMany(
        targetEntity = CosePermissionEntity.class,
        cascade = CascadeType.REFRESH,
        fetch = FetchType.LAZY)
    @JoinTable(name = "RIA_ROLE_PERMISSION",
        joinColumns = @JoinColumn(name = "ROLE_ID", referencedColumnName = "OBJECT_ID"),
        inverseJoinColumns = @JoinColumn(name = "PERMISSION_ID", referencedColumnName = "OBJECT_ID"))
    private Set<CosePermissionEntity> cosePermissions = new HashSet<CosePermissionEntity>();

    public CoseRoleEntity() {
    }

    public CoseRoleEntity(String name) {
        super(name);
    }

    // Returns the mapped set itself, which CoseRole's addRelatedObject and removeRelatedObject
    // change directly.
    public Set<CosePermissionEntity> getCosePermissions() {
        return cosePermissions;
    }

    // Replaces the set object instead of copying its entries.
    public void setCosePermissions(Set<CosePermissionEntity> cosePermissions) {
        this.cosePermissions = cosePermissions;
    }

    // @Transient keeps this getter out of the persistent mapping.
    @Override
    @Transient
    protected Class<? extends DomainObject> getDomainClass() {
        return DOMAIN_CLASS;
    }

    @Override
    protected Class<? extends InventoryEntity> getEntityClass() {
        return CoseRoleEntity.class;
    }

    @Override
    public CoseRole getDomainObject() {
        return (CoseRole) super.getDomainObject();
    }

    public void clearRelations() {
        // nothing to clear: COSE only reads the user management's objects
    }

    @Override
    public EntityMetaData getEntityMetaData() {
        return ENTITY_METADATA;
    }

    @Override
    public String toString() {
        return "CoseRole [id=" + getObjectId() + ", name=" + getName() + "]";
    }

}
