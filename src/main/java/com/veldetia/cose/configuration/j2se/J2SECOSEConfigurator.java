/*
 * Finds model providers through ServiceLoader on the thread's context class loader, ignoring the
 * known-model set it is given. It also resolves resources on that loader and fails hard when one
 * is absent.
 */
package com.veldetia.cose.configuration.j2se;

import com.veldetia.cose.configuration.COSEConfigurator;
import com.veldetia.cose.configuration.jaxb.ModelType;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.spi.ModelProvider;

import java.net.URL;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Iterates thru the models on the classpath
 */
public class J2SECOSEConfigurator extends COSEConfigurator {
	@Override
	protected Iterable<ModelProvider> listModelProviders(Set<ModelType> knownModels) {		
		return getModelProviders(Thread.currentThread().getContextClassLoader());
	}
	    
	public Iterable<ModelProvider> getModelProviders(ClassLoader classLoader){
		// ServiceLoader is lazy, so provider lookup and instantiation happen only as the result is
		// iterated.
		return ServiceLoader.load(ModelProvider.class, classLoader);
	}

    @Override
    public URL getResource(String resourceName) {
        URL resourceUrl =  Thread.currentThread().getContextClassLoader().getResource(resourceName);

        // A missing resource becomes an unchecked COSERuntimeException, so callers never receive
        // null.
        if(resourceUrl == null) {
            throw new COSERuntimeException("Failed to locate resource file " + resourceName + " on classpath.  (COSE in J2SE mode)");
        }
        return resourceUrl;
    }
	
}
