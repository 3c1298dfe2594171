/*
 * Declares a provider initialised with a realm that supplies a versioning ModelProvider and a
 * DomainManager, and can be closed.
 */
package com.veldetia.cose.spi;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.session.DomainManager;

public interface DomainManagerProvider {

	public void initialiseProvider(COSERealm coseRealm);

	public ModelProvider getVersioningModelProvider();

	public DomainManager getDomainManager();

	public void close();

}
