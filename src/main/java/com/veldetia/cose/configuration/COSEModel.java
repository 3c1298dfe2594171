package com.veldetia.cose.configuration;

import com.veldetia.cose.annotations.OverrideDomainObjects;
import com.veldetia.cose.configuration.jaxb.DataSecurityObjectType;
import com.veldetia.cose.configuration.jaxb.DataSecurityPermissionRoutingType;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.security.PermissionRouting;
import com.veldetia.cose.spi.ModelProvider;
import com.veldetia.cose.ws.WebServiceWorker;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for initialising and describing a COSEModel.
 */
public final class COSEModel extends COSEConfiguration
{
    /** The logger for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(COSEModel.class);

    /** The {@link COSERealm} that owns this model. */
    private final COSERealm owningRealm;

    /** List of {@link ModelProvider}s for this model. */
    private List<ModelProvider> modelProviders;
    
    /** List of entity classes. */
    private List<Class<? extends InventoryEntity>> entityClasses;

    /** List of domain classes. */
    private List<Class<? extends DomainObject>> domainClasses;

    /** List of worker classes. */
    private List<Class<? extends WebServiceWorker>> webServiceWorkerClasses;

    /** List of name/class mappings for entity, domain and web worker classes. */
    private Map<String, Class<?>> allManagedClasses;

    /** List of entity class/domain class mappings. */
    private Map<Class<? extends InventoryEntity>, Class<? extends DomainObject>> entityToDomainMap;

    /** List of domain class/entity class mappings. */
    private Map<Class<? extends DomainObject>, Class<? extends InventoryEntity>> domainToEntityMap;
    
    /** List of domain class/worker class mappings. */
    private Map<Class<? extends DomainObject>, Class<? extends WebServiceWorker>> domainToWebServiceWorkerMap;
    
    /** List of domain class/domain class override mappings. */
    private Map<Class<? extends DomainObject>, Class<? extends DomainObject>> domainClassOverrideMap;
    
    /** List of domain class/{@link ClassMetaData} mappings. */
    private Map<Class<? extends DomainObject>, ClassMetaData> classMetaDataMap;
    
    /** List of the {@link PermissionRouting}s for this model. */
    private Map<Class<? extends DomainObject>, PermissionRouting> securityPermissionRoutes;
    
    /** Identifier for bytecode generation (added by hibernate) in class interfaces. */
    private static final String BYTECODE_IDENTIFIER = "org.hibernate.bytecode.javassist.FieldHandled";

    /**
     * Only a {@link COSERealm} can initialise a new {@link COSEModel} so constructor has package access only.
     * @param owningRealm the current applications COSERealm.
     * @param overrideProperties any key/value properties that have been specified in the application configuration.
     * @param modelProviders list of model providers for this model.
     * @param securityRoutingInfo XML routing information.
     */
    COSEModel(COSERealm owningRealm, Properties overrideProperties, List<ModelProvider> modelProviders, 
            List<DataSecurityPermissionRoutingType> securityRoutingInfo)
    {
        super(owningRealm, overrideProperties);
        this.owningRealm = owningRealm;
        this.modelProviders = modelProviders;

        // Runs before any provider class is inspected below. Realms without a COSEURLClassLoader
        // skip this step.
        final COSEURLClassLoader classLoader = owningRealm.getCOSEURLClassLoader();
        if (classLoader != null)
        {
            classLoader.configure(modelProviders, owningRealm.getJarLoadedModelProviders());
        }

        // Setting the realm property cose.skip_bytecode_validation to true skips the check; by
        // default it runs.
        if (!owningRealm.getBooleanProperty("cose.skip_bytecode_validation", false))
        {
            verifyEntityBytecode();
        }

        initialiseModel(securityRoutingInfo);
    }

    /**
     * Verifies that the entity classes of the non-versioned models have been bytecode instrumented.
     */
    private void verifyEntityBytecode()
    {
        // Construction fails with COSERuntimeException at the first non-versioned model whose
        // sampled entity class is not instrumented. Only the first entity class of each provider
        // is checked, so a provider with no entity classes always passes.
        for (ModelProvider modelProvider : modelProviders)
        {
            if (modelProvider.isVersioned() || modelProvider.getName().equals("COSEVersioning"))
            {
                // Only non-versioned models other than COSEVersioning are checked
                continue;
            }

            // Checking the first entity class of the model is sufficient
            final Iterator<Class<? extends InventoryEntity>> iterator = modelProvider.getEntityClasses().iterator();
            if (iterator.hasNext())
            {
                boolean entitiesInstrumented = false;
                final Class<? extends InventoryEntity> entityClass = iterator.next();
                final Class<?>[] definedInterfaces = entityClass.getInterfaces();
                for (Class<?> definedInterface : definedInterfaces)
                {
                    // Compared by interface name, so the Hibernate interface need not be loadable
                    // from this class loader.
                    if (definedInterface.getName().equals(BYTECODE_IDENTIFIER))
                    {
                        entitiesInstrumented = true;
                        break;
                    }
                }
                if (!entitiesInstrumented)
                {
                    throw new COSERuntimeException(MessageFormat.format(
                            "Entity bytecode instrumentation not present for class {0} in model {1} {2}. Ensure the goal \"instrument-entity-classes\" is configured in the entity project generator execution.", 
                            entityClass.getName(), modelProvider.getName(), modelProvider.getVersion()));
                }
            }
        }
    }

    /**
     * Initialises the model meta data and performs sanity checks.
     * @param securityRoutingInfo XML security routing information.
     */
    private void initialiseModel(List<DataSecurityPermissionRoutingType> securityRoutingInfo)
    {
        // All results are built in local collections and published as unmodifiable views only at
        // the end. Any exception aborts the constructor before the fields are set.
        final List<Class<? extends InventoryEntity>> tempEntityClasses = new ArrayList<Class<? extends InventoryEntity>>();
        final List<Class<? extends DomainObject>> tempDomainClasses = new ArrayList<Class<? extends DomainObject>>();
        final List<Class<? extends WebServiceWorker>> tempWebServiceWorkerClasses = new ArrayList<Class<? extends WebServiceWorker>>();
        final Map<String, Class<?>> tempClassMap = new HashMap<String, Class<?>>();
        final Map<Class<? extends InventoryEntity>, Class<? extends DomainObject>> tempEntityToDomainMap = new HashMap<Class<? extends InventoryEntity>, Class<? extends DomainObject>>();
        final Map<Class<? extends DomainObject>, Class<? extends InventoryEntity>> tempDomainToEntityMap = new HashMap<Class<? extends DomainObject>, Class<? extends InventoryEntity>>();
        final Map<Class<? extends DomainObject>, Class<? extends WebServiceWorker>> tempDomainToWorkerMap = new HashMap<Class<? extends DomainObject>, Class<? extends WebServiceWorker>>();
        Map<Class<? extends DomainObject>, Class<? extends DomainObject>> tempDomainClassOverrideMap = new HashMap<Class<? extends DomainObject>, Class<? extends DomainObject>>();
        final Map<Class<? extends DomainObject>, ClassMetaData> tempClassMetaDataMap = new HashMap<Class<? extends DomainObject>, ClassMetaData>();

        boolean foundModelProvider = false;

        for (ModelProvider modelProvider : modelProviders)
        {
            LOGGER.info("Processing ModelProvider "+modelProvider.getName());
            
            foundModelProvider = true;

            for (Class<? extends InventoryEntity> entityClass : modelProvider.getEntityClasses())
            {
                LOGGER.debug("Adding entity class {} (ClassLoader: {})", entityClass.getName(), entityClass.getClassLoader().toString());
                tempEntityClasses.add(entityClass);
            }

            for (Class<? extends DomainObject> domainClass : modelProvider.getDomainClasses())
            {
                LOGGER.debug("Adding domain class {} (ClassLoader: {})", domainClass.getName(), domainClass.getClassLoader().toString());
                tempDomainClasses.add(domainClass);

                try
                {
                    Class<? extends InventoryEntity> entityClass = null;
                    // ENTITY_CLASS, like CLASS_METADATA, is looked up on the domain class or its
                    // direct superclass only. It is static, so it is read with a null target.
                    Field entityClassField = getEntityClassDeclaredField(domainClass);
                    try
                    {
                        entityClassField.setAccessible(true);
                        // Static field so no need for object
                        entityClass = (Class<? extends InventoryEntity>) entityClassField.get(null);
                    }
                    finally
                    {
                        entityClassField.setAccessible(false);
                    }
                    if (entityClass == null)
                    {
                        throw new IllegalArgumentException("Cannot find entity class for domain class " + domainClass.getName());
                    }

                    // This writes into the entity class's static DOMAIN_CLASS, so the link is
                    // stored on a class shared by every user of that entity. The lookup covers the
                    // entity class itself only, not its superclass. If two domain classes name the
                    // same entity, the one processed last is stored here and in
                    // tempEntityToDomainMap.
                    final Field domainClassField = entityClass.getDeclaredField("DOMAIN_CLASS");
                    try
                    {
                        domainClassField.setAccessible(true);
                        // DOMAIN_CLASS is static so no need to add object to invocation
                        domainClassField.set(null, domainClass);
                    }
                    finally
                    {
                        domainClassField.setAccessible(false);
                    }

                    ClassMetaData classMetaData = null;
                    Field classMetaDataField = getClassMetadataDeclaredField(domainClass);
                    try
                    {
                        classMetaDataField.setAccessible(true);
                        // CLASS_METADATA is static so no need to add object to invocation
                        classMetaData = (ClassMetaData) classMetaDataField.get(null);
                    }
                    finally
                    {
                        classMetaDataField.setAccessible(false);
                    }

                    tempEntityToDomainMap.put(entityClass, domainClass);
                    tempDomainToEntityMap.put(domainClass, entityClass);
                    tempClassMetaDataMap.put(domainClass, classMetaData);
                }
                catch (Exception e)
                {
                    // Any reflection failure for a single class aborts the whole model.
                    throw new COSERuntimeException("Error getting entity class mapping from domain class "
                            + domainClass.getName() + ": " + e.getMessage(), e);
                }

                // The two steps keep every override pointing at the final class, in either
                // processing order. If C overrides B and B overrides A, processing C first gives
                // {B->C}; then B gives A->B, which the second step turns into A->C. Processing B
                // first gives {A->B}; then C adds B->C, and performPartialInitModel redirects A to
                // C.
                final OverrideDomainObjects overridenDomainObjects = domainClass.getAnnotation(OverrideDomainObjects.class);
                if (overridenDomainObjects != null)
                {
                    for (Class<? extends DomainObject> overridenClass : overridenDomainObjects.classes())
                    {
                        LOGGER.debug("Overriding {} with {}", overridenClass.getName(), domainClass.getName());
                        //First layer
                        tempDomainClassOverrideMap = performPartialInitModel(tempDomainClassOverrideMap, overridenClass, domainClass);
                        
                        //Second layer
                        Class<? extends DomainObject> nestedOverrideClass = tempDomainClassOverrideMap.get(domainClass);
                        if (nestedOverrideClass != null) {
                            // This put replaces the first-layer entry directly, bypassing the
                            // duplicate check in performPartialInitModel.
                            tempDomainClassOverrideMap.put(overridenClass, nestedOverrideClass);
                        }
                    }
                }
            }

            // Keys are class names. A later provider's class with the same name replaces an
            // earlier one.
            tempClassMap.putAll(modelProvider.getClasses());

            // A provider may return null here, meaning it has no workers.
            if (modelProvider.getWebServiceWorkerClasses() != null)
            {
                for (Class<? extends WebServiceWorker> webServiceWorker : modelProvider.getWebServiceWorkerClasses())
                {
                    LOGGER.debug("Adding webServiceWorker class {} (ClassLoader: {})", webServiceWorker.getName(), webServiceWorker.getClassLoader().toString());
                    tempWebServiceWorkerClasses.add(webServiceWorker);

                    try
                    {
                        Class<? extends DomainObject> domainClass = null;
                        Field domainClassField = getDomainClassDeclaredField(webServiceWorker);
                        try
                        {
                            domainClassField.setAccessible(true);
                            // DOMAIN_CLASS is static so no need to add object to invocation
                            domainClass = (Class<? extends DomainObject>) domainClassField.get(null);
                        }
                        finally
                        {
                            domainClassField.setAccessible(false);
                        }
                        if (domainClass == null)
                        {
                            throw new IllegalArgumentException("Cannot find domain class for worker class " + webServiceWorker.getName());
                        }

                        // A second worker for the same domain class replaces the first.
                        tempDomainToWorkerMap.put(domainClass, webServiceWorker);
                    }
                    catch (Exception e)
                    {
                        throw new COSERuntimeException("Error getting domain class mapping from worker class "
                                + webServiceWorker.getName() + ": " + e.getMessage(), e);
                    }
                }
            }
        }

        // A model with no providers is allowed. Every collection is then empty.
        if (!foundModelProvider)
        {
            LOGGER.warn("No model classes defined - no COSE ModelProviders for this Model");
        }

        entityClasses = Collections.unmodifiableList(tempEntityClasses);
        domainClasses = Collections.unmodifiableList(tempDomainClasses);
        webServiceWorkerClasses = Collections.unmodifiableList(tempWebServiceWorkerClasses);
        allManagedClasses = Collections.unmodifiableMap(tempClassMap);
        entityToDomainMap = Collections.unmodifiableMap(tempEntityToDomainMap);
        domainToEntityMap = Collections.unmodifiableMap(tempDomainToEntityMap);
        domainToWebServiceWorkerMap = Collections.unmodifiableMap(tempDomainToWorkerMap);
        domainClassOverrideMap = Collections.unmodifiableMap(tempDomainClassOverrideMap);
        classMetaDataMap = Collections.unmodifiableMap(tempClassMetaDataMap);
        
        final Map<Class<? extends DomainObject>, PermissionRouting> tempSecurityPermissionRoutes = new HashMap<Class<? extends DomainObject>, PermissionRouting>();

        // securityRoutingInfo must not be null because it is iterated directly. Names resolve only
        // against allManagedClasses, so a class a provider does not list in getClasses cannot
        // receive a routing.
        for (DataSecurityPermissionRoutingType routing : securityRoutingInfo)
        {
            for(DataSecurityObjectType object : routing.getObject())
            {
                final String className = object.getClassName();
                // A routing entry without a class name is skipped with a warning.
                if (className == null)
                {
                    LOGGER.warn("Routing specified for class \"{}\" but this class does not exist in any "
                            + "Models included in the Realm \"{}\"", className, owningRealm.getName());
                    continue;
                }
                final Class<?> clazz = allManagedClasses.get(className);
                // Unknown names and classes that are not DomainObjects both end in the second
                // warning.
                if (clazz != null && DomainObject.class.isAssignableFrom(clazz))
                {
                    @SuppressWarnings("unchecked")
                    final
                    Class<? extends DomainObject> domainClass = (Class<? extends DomainObject>) clazz;
                    
                    // If two entries route the same class, the later one replaces the earlier.
                    tempSecurityPermissionRoutes.put(domainClass, new PermissionRouting(this, domainClass, object));
                }
                else
                {
                    LOGGER.warn("Routing specified for class \"{}\" but this class is not an extension of com.veldetia.cose.model.DomainObject", className);
                }
            }
        }

        securityPermissionRoutes = Collections.unmodifiableMap(tempSecurityPermissionRoutes);
    }

    private static Map<Class<? extends DomainObject>, Class<? extends DomainObject>> performPartialInitModel(
            Map<Class<? extends DomainObject>, Class<? extends DomainObject>> tempDomainClassOverrideMapParam,
            Class<? extends DomainObject> overridenClass, Class<? extends DomainObject> domainClass)
    {
        Map<Class<? extends DomainObject>, Class<? extends DomainObject>> tempDomainClassOverrideMap = tempDomainClassOverrideMapParam;
        // Two classes overriding the same class is a configuration error and stops initialisation.
        if (tempDomainClassOverrideMap.containsKey(overridenClass))
        {
            throw new COSERuntimeException("Cannot have two classes overriding the same class! Both " 
                    + domainClass.getName() + " and " + tempDomainClassOverrideMap.get(overridenClass).getName() 
                    +" are trying to override " +overridenClass.getName());
        }
        tempDomainClassOverrideMap.put(overridenClass, domainClass);
        
        // in case if the domain class override map contains an entry where the key is the class whose domain class
        // has been overriden
        if (tempDomainClassOverrideMap.containsValue(overridenClass))
        {
            // put on a key that already exists is not a structural change to the HashMap, so
            // iterating entrySet here cannot throw ConcurrentModificationException.
            for (Entry<Class<? extends DomainObject>, Class<? extends DomainObject>> entry 
                    : tempDomainClassOverrideMap.entrySet())
            {
                if (overridenClass.equals(entry.getValue()))
                {
                    tempDomainClassOverrideMap.put(entry.getKey(), domainClass);
                }
            }
        }
        return tempDomainClassOverrideMap;
    }

    /**
     * Converts a domain object primary key into an entity primary key. This is simply a convenience method as it may be
     * required to alter the way the keys are stored and any changes will be isolated to this class.
     * 
     * @param domainPrimaryKey the domain object primary key.
     * @return the inventory entity primary key.
     */
    public static Long getEntityPrimaryKey(String domainPrimaryKey)
    {
        // "42" becomes 42L. A null, empty or non-numeric key throws NumberFormatException.
        return Long.valueOf(domainPrimaryKey);
    }

    /**
     * Converts an inventory entity primary key into a domain object primary key. This is simply a convenience method as it may be
     * required to alter the way the keys are stored and any changes will be isolated to this class.
     * 
     * @param entityPrimaryKey the inventory entity primary key.
     * @return the domain object primary key.
     */
    public static String getDomainPrimaryKey(long entityPrimaryKey)
    {
        // The inverse of getEntityPrimaryKey: 42L becomes "42".
        return Long.toString(entityPrimaryKey);
    }
    
    /**
     * Get the entity classes managed by this COSEModel.
     * 
     * @return the entityClasses.
     */
    public List<Class<? extends InventoryEntity>> getEntityClasses()
    {
        return entityClasses;
    }
    
    /**
     * Get the domain classes managed by this model.
     * 
     * @return the domainClasses.
     */
    public List<Class<? extends DomainObject>> getDomainClasses()
    {
        return domainClasses;
    }
    
    /**
     * Get the worker classes managed by this model.
     * 
     * @return the webServiceWorkerClasses.
     */
    public List<Class<? extends WebServiceWorker>> getWebServiceWorkerClasses()
    {
        return webServiceWorkerClasses;
    }

    /**
     * Get all classes managed by this model.
     * 
     * @return the allManagedClasses.
     */
    public Map<String, Class<?>> getAllClasses()
    {
        return allManagedClasses;
    }
    
    /**
     * Get the ClassMetaData for all domain classes.
     * 
     * @return the classMetaData
     */
    public Map<Class<? extends DomainObject>, ClassMetaData> getClassMetaData()
    {
        return classMetaDataMap;
    }
    
    /**
     * Get the corresponding entity class for a domain object class.
     * 
     * @param domainClass the domain object class.
     * @return the corresponding entity class.
     */
    public Class<? extends InventoryEntity> getEntityClass(Class<? extends DomainObject> domainClass)
    {
        return domainToEntityMap.get(domainClass);
    }
    
    /**
     * Get the corresponding domain object class for an entity class.
     * 
     * @param entityClass the entity class.
     * @return the corresponding domain object class.
     */
    public Class<? extends DomainObject> getDomainClass(Class<? extends InventoryEntity> entityClass)
    {
        return entityToDomainMap.get(entityClass);
    }
    
    /**
     * Get the corresponding {@link WebServiceWorker} class for a domain object class.
     * 
     * @param domainClass the domain object class.
     * @return the corresponding {@link WebServiceWorker} class.
     */
    public Class<? extends WebServiceWorker> getWebServiceWorkerClass(Class<? extends DomainObject> domainClass)
    {
        return domainToWebServiceWorkerMap.get(domainClass);
    }

    /**
     * Returns the override domain class for the provided domain class. If no override is defined <code>null</code> will be
     * returned.
     * @param <T> domain class
     * @param domainClass The domain class to look for an override on (Not allowed null)
     * @return The overriding domain class, or <code>null</code> if there is none
     */
    public <T extends DomainObject> Class<T> getOverridingClass(Class<T> domainClass)
    {
        // The map holds the end of any override chain, so one lookup is enough. The cast is
        // unchecked.
        return (Class<T>)domainClassOverrideMap.get(domainClass);
    }

    /**
     * Tests if this model manages the specified model (name and version). This method should be preferred
     * over the consumer trying to retreive a model and check the result for <code>null</code> incase the consumer
     * wishes to distinguish between their provided model name and version being incorrect or whether the model does not exist
     * in the database. This method will also help in determining whether a model is in the schema or not without using an OCL
     * exception handler.
     * 
     * @param name model name
     * @param version model version
     * @return whether this model manages the supplied name and version
     */
    public boolean managesModel(String name, String version)
    {
        for (ModelProvider modelProvider : modelProviders)
        {
            // name and version must not be null. Both must match the same provider exactly.
            if (name.equals(modelProvider.getName()) && version.equals(modelProvider.getVersion()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get all the {@link ModelProvider}s that are managed by this model.
     * @return the modelProviders
     */
    public List<ModelProvider> getManagedModels()
    {
        // A read-only view over the list given to the constructor, not a copy.
        return Collections.unmodifiableList(modelProviders);
    }

    /**
     * Gets the {@link PermissionRouting} based on the {@link Class} of the data object.
     * @param clazz data object class
     * @return matching routing or <code>null</code> if one does not exist on the clazz
     */
    public PermissionRouting getPermissionRouting(Class<?> clazz)
    {
        // An exact class match takes priority over any routing inherited from a supertype.
        final PermissionRouting routing = securityPermissionRoutes.get(clazz);
        if (routing != null)
        {
            return routing;
        }
        return getFirstSuperClassRouting(clazz);
    }

    /**
     * Check super classes to find matching routing.
     * @param clazz data object class
     * @return matching routing or <code>null</code> if either one does not exist or it is overridden
     */
    public PermissionRouting getFirstSuperClassRouting(Class<?> clazz)
    {
        // Finds the most specific routed proper supertype, whatever the map's iteration order.
        // With routes for A and for B extends A, a class C extends B gets B's routing. The class
        // itself is excluded, and null means no routed supertype exists.
        PermissionRouting routing = null;
        // The furthest back we can go is Object, any other class will definitely be a sub class.
        Class<?> lowestSubClass = Object.class;

        for (Entry<Class<? extends DomainObject>, PermissionRouting> route: securityPermissionRoutes.entrySet())
        {
            if (!route.getKey().equals(clazz) && route.getKey().isAssignableFrom(clazz) && lowestSubClass.isAssignableFrom(route.getKey()))
            {
                lowestSubClass = route.getKey();
                routing = route.getValue();
            }
        }
        return routing;
    }
    
    /**
     * Exception indicating a model is already being initialised.
     */
    public static class ModelAlreadyInitialisingException extends COSERuntimeException
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Only the class and its direct superclass are searched; deeper ancestors are not. This also
     * holds for the two helpers below.
     */
    private Field getEntityClassDeclaredField(final Class<?> domainClass)
    {
        Field entityClassField = null;
        try
        {
            entityClassField = domainClass.getDeclaredField("ENTITY_CLASS");
        }
        catch (NoSuchFieldException e)
        {
            try
            {
                entityClassField = domainClass.getSuperclass().getDeclaredField("ENTITY_CLASS");
            }
            catch (NoSuchFieldException | SecurityException e1)
            {
                throw new IllegalArgumentException("Cannot find entity class for domain class " + domainClass.getName(), e1);
            }
        }
        return entityClassField;
    }
    
    private Field getClassMetadataDeclaredField(final Class<?> domainClass)
    {
        Field classMetaDataField;
        try
        {
            classMetaDataField = domainClass.getDeclaredField("CLASS_METADATA");
        }
        catch (NoSuchFieldException ex)
        {
            try
            {
                classMetaDataField = domainClass.getSuperclass().getDeclaredField("CLASS_METADATA");
            }
            catch (NoSuchFieldException | SecurityException e)
            {
                throw new IllegalArgumentException("Cannot find class metadata for domain class " + domainClass.getName(), e);
            }
        }
        return classMetaDataField;
    }
    
    private Field getDomainClassDeclaredField(final Class<?> webServiceWorker)
    {
        Field domainClassField;
        try
        {
            domainClassField = webServiceWorker.getDeclaredField("DOMAIN_CLASS");
        }
        catch (NoSuchFieldException e)
        {
            try
            {
                domainClassField = webServiceWorker.getSuperclass().getDeclaredField("DOMAIN_CLASS");
            }
            catch (NoSuchFieldException | SecurityException e1)
            {
                throw new IllegalArgumentException("Cannot find domain class for worker class " + webServiceWorker.getName(), e1);
            }
        }
        return domainClassField;
    }
    
}
