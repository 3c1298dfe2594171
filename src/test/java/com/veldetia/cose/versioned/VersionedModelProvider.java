/*
 * Describes the versioned test model to COSE: its name "VersionedModel", version 1.0, the four
 * entity classes, the four domain classes and a map from class name to class. Construction calls
 * initialise, which loads every entity class so that each one's static block hands it to its
 * domain class before COSE reads them. The model declares no dependencies, returns null for web
 * service workers and reports itself as versioned.
 */
package com.veldetia.cose.versioned;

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
 * Hands the versioned test model ("VersionedModel" 1.0: Site and Device, Rack composed of Slots) to COSE. Registered in
 * META-INF/services/com.veldetia.cose.spi.ModelProvider.
 */
public class VersionedModelProvider extends AbstractModelProvider implements ModelProvider {

    public VersionedModelProvider() {
        // COSE reads Site.ENTITY_CLASS and Device.ENTITY_CLASS as soon as the realm is initialised
        initialise();
    }

    /**
     * Loads the entity classes, whose static initialisers hand the entity class to the domain class.
     */
    public void initialise() {
        // Creating an instance is what runs each entity's static block; the instances are thrown
        // away, and a second call runs no static block again.
        new SiteEntity();
        new DeviceEntity();
        new RackEntity();
        new SlotEntity();
    }

    public String getName() {
        return "VersionedModel";
    }

    public String getVersion() {
        return "1.0";
    }

    public Iterable<ModelProviderVersion> getModelProviderDependencies() {
        // Empty list: this model depends on no other model provider.
        return new ArrayList<ModelProviderVersion>();
    }

    public Iterable<Class<? extends InventoryEntity>> getEntityClasses() {
        List<Class<? extends InventoryEntity>> entityClasses = new ArrayList<Class<? extends InventoryEntity>>();
        entityClasses.add(SiteEntity.class);
        entityClasses.add(DeviceEntity.class);
        entityClasses.add(RackEntity.class);
        entityClasses.add(SlotEntity.class);
        return entityClasses;
    }

    public Iterable<Class<? extends DomainObject>> getDomainClasses() {
        List<Class<? extends DomainObject>> domainClasses = new ArrayList<Class<? extends DomainObject>>();
        domainClasses.add(Site.class);
        domainClasses.add(Device.class);
        domainClasses.add(Rack.class);
        domainClasses.add(Slot.class);
        return domainClasses;
    }

    public Map<String, Class<?>> getClasses() {
        // Keyed by the fully qualified name, for example "com.veldetia.cose.versioned.SiteEntity",
        // which is also the @Entity name the named queries use.
        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        classes.put(SiteEntity.class.getName(), SiteEntity.class);
        classes.put(Site.class.getName(), Site.class);
        classes.put(DeviceEntity.class.getName(), DeviceEntity.class);
        classes.put(Device.class.getName(), Device.class);
        classes.put(RackEntity.class.getName(), RackEntity.class);
        classes.put(Rack.class.getName(), Rack.class);
        classes.put(SlotEntity.class.getName(), SlotEntity.class);
        classes.put(Slot.class.getName(), Slot.class);
        return classes;
    }

    public Iterable<Class<? extends WebServiceWorker>> getWebServiceWorkerClasses() {
        // Returns null, not an empty iterable, so callers get null for this model.
        return null;
    }

    public boolean isVersioned() {
        // Marks the model as versioned, matching the VersionedHibernateEntity base of its
        // entities.
        return true;
    }

}
