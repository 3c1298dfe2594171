package com.veldetia.cose.example;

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
 * Hands the example model ("ExampleModel" 1.0, not versioned) to COSE. Registered in
 * META-INF/services/com.veldetia.cose.spi.ModelProvider.
 */
public class ExampleModelProvider extends AbstractModelProvider implements ModelProvider {

    public ExampleModelProvider() {
        // COSE reads Customer.ENTITY_CLASS and Purchase.ENTITY_CLASS as soon as the realm is initialised,
        // so the entity classes are loaded here rather than left to a later caller.
        initialise();
    }

    /**
     * Loads the entity classes, whose static initialisers hand the entity class to the domain class.
     */
    public void initialise() {
        // Instantiate each entity once; the instances themselves are not kept
        new CustomerEntity();
        new PurchaseEntity();
        new SubscriptionEntity();
    }

    /** 
     * {@inheritDoc}
     */
    public String getName() {
        return "ExampleModel";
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
        return new ArrayList<ModelProviderVersion>();
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<Class<? extends InventoryEntity>> getEntityClasses() {
        List<Class<? extends InventoryEntity>> entityClasses = new ArrayList<Class<? extends InventoryEntity>>();
        entityClasses.add(CustomerEntity.class);
        entityClasses.add(PurchaseEntity.class);
        entityClasses.add(SubscriptionEntity.class);
        return entityClasses;
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<Class<? extends DomainObject>> getDomainClasses() {
        List<Class<? extends DomainObject>> domainClasses = new ArrayList<Class<? extends DomainObject>>();
        domainClasses.add(Customer.class);
        domainClasses.add(Purchase.class);
        domainClasses.add(Subscription.class);
        // after Customer, which it overrides
        domainClasses.add(ExtendedCustomer.class);
        return domainClasses;
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, Class<?>> getClasses() {
        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        classes.put(CustomerEntity.class.getName(), CustomerEntity.class);
        classes.put(Customer.class.getName(), Customer.class);
        classes.put(CustomerEntity.CustomerNotesClob.class.getName(), CustomerEntity.CustomerNotesClob.class);
        classes.put(PurchaseEntity.class.getName(), PurchaseEntity.class);
        classes.put(Purchase.class.getName(), Purchase.class);
        classes.put(SubscriptionEntity.class.getName(), SubscriptionEntity.class);
        classes.put(Subscription.class.getName(), Subscription.class);
        // enumerations of the model, looked up by name by e.g. the EnumeratedFieldFilter of a query
        classes.put(PurchaseStatus.class.getName(), PurchaseStatus.class);
        classes.put(ExtendedCustomer.class.getName(), ExtendedCustomer.class);
        classes.put(CustomerWorker.class.getName(), CustomerWorker.class);
        return classes;
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<Class<? extends WebServiceWorker>> getWebServiceWorkerClasses() {
        List<Class<? extends WebServiceWorker>> workerClasses = new ArrayList<Class<? extends WebServiceWorker>>();
        workerClasses.add(CustomerWorker.class);
        return workerClasses;
    }

    /** 
     * {@inheritDoc}
     */
    public boolean isVersioned() {
        return false;
    }

}
