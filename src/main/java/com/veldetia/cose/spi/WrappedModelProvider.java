/*
 * Base for decorators that forward every ModelProvider call to a provider given at construction,
 * except isIgnoredByUM, which is answered here. Subclasses override the calls they want to change
 * and reach the wrapped provider through getRealModelProvider.
 */
package com.veldetia.cose.spi;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.ws.WebServiceWorker;

import java.util.Map;

/**
 * This class does not extend AbstractModelProvider, so equals and hashCode stay identity-based,
 * and two wrappers around one provider are not equal.
 */
public abstract class WrappedModelProvider implements ModelProvider {

	/**
	 * The wrapped provider is fixed for the wrapper's life; if it is null, every forwarding call
	 * throws NullPointerException.
	 */
	private final ModelProvider realModelProvider;

	protected WrappedModelProvider(ModelProvider realModelProvider) {
		this.realModelProvider = realModelProvider;
	}

	protected ModelProvider getRealModelProvider() {
		return this.realModelProvider;
	}

	@Override
	public String getName() {
		return this.realModelProvider.getName();
	}

	@Override
	public String getVersion() {
		return this.realModelProvider.getVersion();
	}

	@Override
	public Iterable<ModelProviderVersion> getModelProviderDependencies() {
		return this.realModelProvider.getModelProviderDependencies();
	}

	@Override
	public Iterable<Class<? extends InventoryEntity>> getEntityClasses() {
		return this.realModelProvider.getEntityClasses();
	}

	@Override
	public Iterable<Class<? extends DomainObject>> getDomainClasses() {
		return this.realModelProvider.getDomainClasses();
	}

	@Override
	public Iterable<Class<? extends WebServiceWorker>> getWebServiceWorkerClasses() {
		return this.realModelProvider.getWebServiceWorkerClasses();
	}

	@Override
	public Map<String, Class<?>> getClasses() {
		return this.realModelProvider.getClasses();
	}

	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return this.realModelProvider.loadClass(className);
	}

	@Override
	public boolean isVersioned() {
		return this.realModelProvider.isVersioned();
	}

	@Override
	@Deprecated
	public boolean isIgnoredByUM() {
		// Always false, whatever the wrapped provider would return.
		return false;
	}

}
