/*
 * Remote interface for a model: its name and version, the providers it depends on, the entity,
 * domain and web service worker classes it adds, a name-to-class map, class loading and a
 * versioned flag.
 */
package com.veldetia.cose.spi;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.ws.WebServiceWorker;

import java.util.Map;

import javax.ejb.Remote;

@Remote
public interface ModelProvider extends ModelProviderVersion {
	public Iterable<ModelProviderVersion> getModelProviderDependencies();

	public Iterable<Class<? extends InventoryEntity>> getEntityClasses();

	public Iterable<Class<? extends DomainObject>> getDomainClasses();

	public Iterable<Class<? extends WebServiceWorker>> getWebServiceWorkerClasses();

	public Map<String, Class<?>> getClasses();

	public Class<?> loadClass(String className) throws ClassNotFoundException;

	public boolean isVersioned();

	@Deprecated
	public boolean isIgnoredByUM();
}
