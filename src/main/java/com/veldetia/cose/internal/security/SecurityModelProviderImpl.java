package com.veldetia.cose.internal.security;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.spi.AbstractModelProvider;
import com.veldetia.cose.spi.ModelProvider;
import com.veldetia.cose.spi.ModelProviderVersion;
import com.veldetia.cose.ws.WebServiceWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model "COSESecurityModel" 1.0 of the "COSESecurity" realm, which COSESystem clones from the "UserManagement"
 * realm: the users, user groups, roles, permissions and permission criteria that the data-level security reads.
 * Registered in META-INF/services/com.veldetia.cose.spi.ModelProvider.
 */
public class SecurityModelProviderImpl extends AbstractModelProvider implements ModelProvider {

    public SecurityModelProviderImpl() {
        // the domain classes need their entity classes as soon as the realm is initialised
        initialise();
    }

    /**
     * Instantiates each entity once, so that its static initialiser hands the entity class to its domain class.
     */
    public void initialise() {
        // the instances themselves are not kept
        new CoseRiaUserEntity();
        // Each entity's initialiser touches only its own domain class, so the order of these lines
        // does not matter.
        new CoseUserGroupEntity();
        new CoseRoleEntity();
        new CosePermissionEntity();
        new CosePermissionCriteriaEntity();
    }

    /** 
     * {@inheritDoc}
     */
    public String getName() {
        return "COSESecurityModel";
    }

    /** 
     * {@inheritDoc}
     */
    public String getVersion() {
        return "1.0";
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<ModelProviderVersion> getModelProviderDependencies() {
        // This model depends on no other model; an empty list is returned, not null.
        return new ArrayList<ModelProviderVersion>();
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<Class<? extends InventoryEntity>> getEntityClasses() {
        // The entity, domain class and getClasses lists must name the same five pairs; add a new
        // class to all three.
        List<Class<? extends InventoryEntity>> entityClasses = new ArrayList<Class<? extends InventoryEntity>>();
        entityClasses.add(CoseRiaUserEntity.class);
        entityClasses.add(CoseUserGroupEntity.class);
        entityClasses.add(CoseRoleEntity.class);
        entityClasses.add(CosePermissionEntity.class);
        entityClasses.add(CosePermissionCriteriaEntity.class);
        return entityClasses;
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<Class<? extends DomainObject>> getDomainClasses() {
        List<Class<? extends DomainObject>> domainClasses = new ArrayList<Class<? extends DomainObject>>();
        domainClasses.add(CoseRiaUser.class);
        domainClasses.add(CoseUserGroup.class);
        domainClasses.add(CoseRole.class);
        domainClasses.add(CosePermission.class);
        domainClasses.add(CosePermissionCriteria.class);
        return domainClasses;
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, Class<?>> getClasses() {
        // Keyed by fully qualified class name, which is also the @Entity name of each entity.
        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        classes.put(CoseRiaUserEntity.class.getName(), CoseRiaUserEntity.class);
        classes.put(CoseRiaUser.class.getName(), CoseRiaUser.class);
        classes.put(CoseUserGroupEntity.class.getName(), CoseUserGroupEntity.class);
        classes.put(CoseUserGroup.class.getName(), CoseUserGroup.class);
        classes.put(CoseRoleEntity.class.getName(), CoseRoleEntity.class);
        classes.put(CoseRole.class.getName(), CoseRole.class);
        classes.put(CosePermissionEntity.class.getName(), CosePermissionEntity.class);
        classes.put(CosePermission.class.getName(), CosePermission.class);
        classes.put(CosePermissionCriteriaEntity.class.getName(), CosePermissionCriteriaEntity.class);
        classes.put(CosePermissionCriteria.class.getName(), CosePermissionCriteria.class);
        return classes;
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<Class<? extends WebServiceWorker>> getWebServiceWorkerClasses() {
        // Returns null, not an empty list: this model has no web service workers.
        return null;
    }

    /** 
     * {@inheritDoc}
     */
    public boolean isVersioned() {
        // Unversioned, in line with the UnversionedHibernateEntity base of its entities.
        return false;
    }

}
