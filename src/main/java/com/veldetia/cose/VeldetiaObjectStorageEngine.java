/*
 * Holds one process-wide COSESystem, built lazily by COSEConfigurator and guarded by
 * double-checked locking on a volatile flag so that only the first caller runs the configuration.
 * getSystemConfiguration and getRealm start the system on demand with no startup groups. close
 * shuts the system down and clears the shared state, so a later call builds a fresh system. isOpen
 * reports the flag.
 */
package com.veldetia.cose;

import com.veldetia.cose.configuration.COSEConfigurator;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.configuration.COSESystem;
import com.veldetia.cose.exceptions.COSERuntimeException;

import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeldetiaObjectStorageEngine {
	
	/**
	 * Volatile so the unlocked first check sees the writes made inside the lock; the flag is set
	 * last, after systemInstance is assigned.
	 */
	private static volatile boolean initialised = false;
	private static final Object INITIALISATION_LOCK = new Object();

	private static final Logger LOGGER = LoggerFactory.getLogger(VeldetiaObjectStorageEngine.class);
	
	private static COSESystem systemInstance;
	private static URL coseConfigurationFileURL;
	
	private VeldetiaObjectStorageEngine() {
		// Nothing to do in a utility class
	}

	public static void initialiseSystemIfNeeded(List<String> startupGroups) {
		if (!initialised) {
			synchronized (INITIALISATION_LOCK) {
				if (!initialised) {
					LOGGER.info("Initialising the COSE subsystem");
					final COSEConfigurator configurator = COSEConfigurator.getInstance();
					systemInstance = configurator.configureSystem(startupGroups);
					coseConfigurationFileURL = configurator.getCoseConfigurationFileURL();
					LOGGER.info("COSE subsystem initialised");
					initialised = true;
				}
			}
		}
	}
	
	public static COSESystem getSystemConfiguration() {
		// Passes null, so startup groups take effect only if initialiseSystemIfNeeded was called
		// with them before any lookup.
		initialiseSystemIfNeeded(null);
		return systemInstance;
	}

	public static COSERealm getRealm(final String realmName) {
		final COSERealm realm = getSystemConfiguration().getRealm(realmName);
		
		// An unknown realm raises an exception that names the configuration file URL, to help
		// trace where realms were defined.
		if (realm == null) {
			throw new COSERuntimeException("Realm '" + realmName + "' not known to COSE. " +
					" (COSE configuration defined at " + coseConfigurationFileURL + ")");
		}
		
		return realm;
	}
	
	public static void close() {
		if (!initialised) {
			throw new COSERuntimeException("Cannot close COSE subsystem as it is not started!");
		}
		LOGGER.info("Shutting down COSE subsystem");
		synchronized (INITIALISATION_LOCK) {
			try {
				systemInstance.shutdownSystem();
			} finally {
				// In finally, so the state resets even if shutdownSystem throws, and the next
				// lookup reinitialises.
				systemInstance = null;
				initialised = false;
			}
		}
		LOGGER.info("COSE subsystem shut down");
	}
	
	public static boolean isOpen() {
		return initialised;
	}

}
