/*
 * Maps a user group to table RIA_USER_GROUP, with two lazy many-to-many sets, roles and
 * permissions, each stored in its own join table keyed on OBJECT_ID. Its static initialiser
 * records CoseUserGroup as its domain class and registers this class with
 * CoseUserGroup.setEntityClass, so loading this class makes CoseUserGroup's no-arg constructor and
 * getEntityClass usable. Both sets start as empty HashSets, and the getters hand out the sets
 * themselves.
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
 * Hibernate entity of {@link CoseUserGroup}, stored in table RIA_USER_GROUP. The table belongs to the user
 * management: COSE's schema creation and drop scripts leave it out (COSEAnnotationConfiguration's ignored entities).
 */
@Entity(name = "com.veldetia.cose.internal.security.CoseUserGroupEntity")
@Table(name = "RIA_USER_GROUP",
    uniqueConstraints = @UniqueConstraint(columnNames = { "NAME" }))
public class CoseUserGroupEntity extends UnversionedHibernateEntity {

    private static final long serialVersionUID = 1L;

    // Set once in the static block and returned by getDomainClass.
    private static Class<? extends DomainObject> DOMAIN_CLASS;

    protected static final EntityMetaData ENTITY_METADATA;

    static {
        DOMAIN_CLASS = CoseUserGroup.class;

        // Runs once per loading of this class; registering the same class name again is accepted
        // by setEntityClass.
        CoseUserGroup.setEntityClass(CoseUserGroupEntity.class);
        // Built from empty maps and sets only.
        ENTITY_METADATA = new EntityMetaData(CoseUserGroupEntity.class, Collections.<String, String> emptyMap(),
            Collections.<String, String> emptyMap(), Collections.<String> emptySet(), Collections.<String> emptySet(),
            Collections.<String, String> emptyMap());
    }

    // Join table RIA_USER_GROUP_ROLE links USER_GROUP_ID to this group's OBJECT_ID and ROLE_ID to
    // the role's. Only REFRESH is cascaded, so saving or deleting a group does not reach its
    // roles.
    @ManyToMany(
        targetEntity = CoseRoleEntity.class,
        cascade = CascadeType.REFRESH,
        fetch = FetchType.LAZY)
    @JoinTable(name = "RIA_USER_GROUP_ROLE",
        joinColumns = @JoinColumn(name = "USER_GROUP_ID", referencedColumnName = "OBJECT_ID"),
        inverseJoinColumns = @JoinColumn(name = "ROLE_ID", referencedColumnName = "OBJECT_ID"))
    private Set<CoseRoleEntity> coseRoles = new HashSet<CoseRoleEntity>();

    // Same pattern through join table RIA_USER_GROUP_PERMISSION, with column PERMISSION_ID.
    @ManyToMany(
        targetEntity = CosePermissionEntity.class,
        cascade = CascadeType.REFRESH,
        fetch = FetchType.LAZY)
    @JoinTable(name = "RIA_USER_GROUP_PERMISSION",
        joinColumns = @JoinColumn(name = "USER_GROUP_ID", referencedColumnName = "OBJECT_ID"),
        inverseJoinColumns = @JoinColumn(name = "PERMISSION_ID", referencedColumnName = "OBJECT_ID"))
    private Set<CosePermissionEntity> cosePermissions = new HashSet<CosePermissionEntity>();

    public CoseUserGroupEntity() {
    }

    public CoseUserGroupEntity(String name) {
        super(name);
    }

    // Returns the mapped set itself, so CoseUserGroup's add and remove calls change the relation
    // directly.
    public Set<CoseRoleEntity> getCoseRoles() {
        return coseRoles;
    }

    // Replaces the whole set object rather than merging entries into it.
    public void setCoseRoles(Set<CoseRoleEntity> coseRoles) {
        this.coseRoles = coseRoles;
    }

    public Set<CosePermissionEntity> getCosePermissions() {
        return cosePermissions;
    }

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
        return CoseUserGroupEntity.class;
    }

    @Override
    public CoseUserGroup getDomainObject() {
        return (CoseUserGroup) super.getDomainObject();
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
        return "CoseUserGroup [id=" + getObjectId() + ", name=" + getName() + "]";
    }

}
