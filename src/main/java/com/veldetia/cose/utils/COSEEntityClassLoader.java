package com.veldetia.cose.utils;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.configuration.COSERealm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class loader to instantiate generated classes. 
 *
 */
public class COSEEntityClassLoader extends ClassLoader {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(COSEEntityClassLoader.class);         
    
    private final COSERealm realm;
    
    public COSEEntityClassLoader(COSERealm realm, ClassLoader parent) {
        super(parent);
        this.realm = realm;
    }
    
    /**
     * Attempts to find the given class among the classes of the realm's model. If the class
     * is not part of the model, the lookup is delegated to the superclass implementation.
     * 
     * @param name Name of the class
     * @return Class with the given name
     * @throws ClassNotFoundException 
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        LOGGER.trace("Finding class {}", name);
        try {
            // Model classes are returned as already loaded and are not defined by this loader. As
            // with any findClass, this runs only after parent delegation in loadClass has failed.
            if (realm.getModel().getAllClasses().containsKey(name)) {
                Class<?> clazz = realm.getModel().getAllClasses().get(name);
                // Trace-only diagnostics: walks the superclass chain and logs each point where the
                // defining class loader changes.
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Found class {}, class loader {}", name, clazz.getClassLoader());
                    ClassLoader parentClassLoader = clazz.getClassLoader();
                    Class<?> parentClass = clazz;
                    while (parentClass != null) {
                        if (parentClass.getClassLoader() != parentClassLoader) {
                            LOGGER.trace("Parent class loader for {} is {}", parentClass.getName(), parentClass.getClassLoader());
                            parentClassLoader = parentClass.getClassLoader();
                        }
                        parentClass = parentClass.getSuperclass();
                    }
                }

                return clazz;
            }
        } catch (COSEModel.ModelAlreadyInitialisingException ex) {
            LOGGER.debug("Circular attempt to load class {} - model was already initialising", name);
            LOGGER.trace("Already in model initialisation", ex);
        }
        return super.findClass(name);
    }

}
