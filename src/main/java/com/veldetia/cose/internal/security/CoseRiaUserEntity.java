/*
 * Maps a user to table RIA_USER, with a USERNAME column and three lazy many-to-many sets stored in
 * join tables that point at OBJECT_ID on both sides. Its static initialiser records CoseRiaUser as
 * its domain class and registers this class with CoseRiaUser.setEntityClass, so loading this class
 * is what makes CoseRiaUser's no-arg constructor and getEntityClass work. Each relation set starts
 * as an empty HashSet, and the getters return that set itself, which CoseRiaUser changes when
 * related objects are added or removed.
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
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Hibernate entity of {@link CoseRiaUser}, stored in table RIA_USER. The table belongs to the user management: COSE's
 * schema creation and drop scripts leave it out (COSEAnnotationConfiguration's ignored entities).
 */
@Entity(name = "com.veldetia.cose.internal.security.CoseRiaUserEntity")
@Table(name = "RIA_USER",
    uniqueConstraints = @UniqueConstraint(columnNames = { "NAME" }))
public class CoseRiaUserEntity extends UnversionedHibernateEntity {

    private static final long serialVersionUID = 1L;

    // Set once in the static block and returned by getDomainClass.
    private static Class<? extends DomainObject> DOMAIN_CLASS;

    protected static final EntityMetaData ENTITY_METADATA;

    static {
        DOMAIN_CLASS = CoseRiaUser.class;

        // Runs once per loading of this class, and registers the same class name again if the
        // class is loaded a second time, which setEntityClass accepts.
        CoseRiaUser.setEntityClass(CoseRiaUserEntity.class);
        // Built from empty maps and sets only; no per-attribute entries are recorded for this
        // entity.
        ENTITY_METADATA = new EntityMetaData(CoseRiaUserEntity.class, Collections.<String, String> emptyMap(),
            Collections.<String, String> emptyMap(), Collections.<String> emptySet(), Collections.<String> emptySet(),
            Collections.<String, String> emptyMap());
    }

    // The username column holds at most 100 characters.
    @Column(name = "USERNAME", length = 100)
    private String username;

    // Join table RIA_USER_USER_GROUP links USER_ID to this user's OBJECT_ID and USER_GROUP_ID to
    // the group's. Because only REFRESH is cascaded, persisting or deleting a user does not
    // cascade to its groups.
    @ManyToMany(
        targetEntity = CoseUserGroupEntity.class,
        cascade = CascadeType.REFRESH,
        fetch = FetchType.LAZY)
    @JoinTable(name = "RIA_USER_USER_GROUP",
        joinColumns = @JoinColumn(name = "USER_ID", referencedColumnName = "OBJECT_ID"),
        inverseJoinColumns = @JoinColumn(name = "USER_GROUP_ID", referencedColumnName = "OBJECT_ID"))
    private Set<CoseUserGroupEntity> coseUserGroups = new HashSet<CoseUserGroupEntity>();

    // Same pattern as the group relation, through join table RIA_USER_ROLE with column ROLE_ID.
    @ManyToMany(
        targetEntity = CoseRoleEntity.class,
        cascade = CascadeType.REFRESH,
        fetch = FetchType.LAZY)
    @JoinTable(name = "RIA_USER_ROLE",
        joinColumns = @JoinColumn(name = "USER_ID", referencedColumnName = "OBJECT_ID"),
        inverseJoinColumns = @JoinColumn(name = "ROLE_ID", referencedColumnName = "OBJECT_ID"))
    private Set<CoseRoleEntity> coseRoles = new HashSet<CoseRoleEntity>();

    // Same pattern again, through join table RIA_USER_PERMISSION with column PERMISSION_ID.
    @ManyToMany(
        targetEntity = CosePermissionEntity.class,
        cascade = CascadeType.REFRESH,
        fetch = FetchType.LAZY)
    @JoinTable(name = "RIA_USER_PERMISSION",
        joinColumns = @JoinColumn(name = "USER_ID", referencedColumnName = "OBJECT_ID"),
        inverseJoinColumns = @JoinColumn(name = "PERMISSION_ID", referencedColumnName = "OBJECT_ID"))
    private Set<CosePermissionEntity> cosePermissions = new HashSet<CosePermissionEntity>();

    public CoseRiaUserEntity() {
    }

    public CoseRiaUserEntity(String name) {
        super(name);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    // Returns the mapped set itself, so adding to or removing from it changes the relation
    // directly.
    public Set<CoseUserGroupEntity> getCoseUserGroups() {
        return coseUserGroups;
    }

    // Replaces the whole set object rather than copying entries into the existing one.
    public void setCoseUserGroups(Set<CoseUserGroupEntity> coseUserGroups) {
        this.coseUserGroups = coseUserGroups;
    }

    public Set<CoseRoleEntity> getCoseRoles() {
        return coseRoles;
    }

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
        return CoseRiaUserEntity.class;
    }

    @Override
    public CoseRiaUser getDomainObject() {
        return (CoseRiaUser) super.getDomainObject();
    }

    public void clearRelations() {
        // nothing to clear: COSE only reads the user management's objects
    }

    @Override
    public EntityMetaData getEntityMetaData() {
        return ENTITY_METADATA;
    }

    // Uses getObjectId and getName from the superclass.
    @Override
    public String toString() {
        return "CoseRiaUser [id=" + getObjectId() + ", name=" + getName() + "]";
    }

}
