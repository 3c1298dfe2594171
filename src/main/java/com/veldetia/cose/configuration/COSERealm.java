/*
 * Holds one realm's configuration and builds its runtime lazily. On the first
 * initialiseRealmIfNeeded call it loads ModelProviders from the realm's jar locations through a
 * dedicated class loader and matches each configured model by name and version. It then
 * instantiates the DomainManagerProvider by reflection, builds the COSEModel, optionally sets up
 * Shiro data-level security, reads session settings and enables stats providers. The constructor
 * reads feature flags from properties and registers the realm with its owning COSESystem. The
 * initialised flag gates getDomainManager and getSessionConfiguration, and close clears it so that
 * a later initialiseRealmIfNeeded call runs the whole setup again.
 */
package com.veldetia.cose.configuration;

import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.configuration.jaxb.DataSecurityPermissionRoutingType;
import com.veldetia.cose.configuration.jaxb.DiscrepanciesPropertyType;
import com.veldetia.cose.configuration.jaxb.ModelType;
import com.veldetia.cose.configuration.jaxb.RealmType;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.profiling.ProfilingConfiguration;
import com.veldetia.cose.security.COSEDataSecurity;
import com.veldetia.cose.security.COSESubjectFactory;
import com.veldetia.cose.session.BatchMode;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.SessionConfiguration;
import com.veldetia.cose.spi.DomainManagerProvider;
import com.veldetia.cose.spi.ModelProvider;
import com.veldetia.cose.stats.CoseStatsProvider;
import com.veldetia.cose.utils.EJBUtilities;
import com.veldetia.cose.utils.JvmOptionsUtilities;
import com.veldetia.cose.utils.URLClassLoaderHelper;
import com.veldetia.cose.versions.DiscrepancyMode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import javax.management.NotCompliantMBeanException;
import javax.naming.InitialContext;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a realm that has been configured to be used within the system
 *
 */
public final class COSERealm extends COSEConfiguration {

    /**
     * Volatile so the unlocked first check in initialiseRealmIfNeeded sees a true written by
     * another thread inside the lock; also read without locking by getDomainManager,
     * getSessionConfiguration, close and isOpen.
     */
    private volatile boolean initialised = false;


    /**
     * Private monitor for the locked second check, so code that synchronises on the realm object
     * itself cannot hold up initialisation.
     */
    private final Object initialisationLock = new Object();

    private static final Logger LOGGER = LoggerFactory.getLogger(COSERealm.class);

    /**
     * Sole input to equals and hashCode, so two realms with the same name count as the same realm
     * in COSESystem.addRealm.
     */
    private final String name;

    /**
     * Extra names under which COSESystem maps this realm; each must be unused across the system.
     */
    private final List<String> aliases;

    /**
     * Source of the model list, the DomainManagerProvider class name and the discrepancy settings
     * read during initialisation.
     */
    private final RealmType realmConfiguration;

    /**
     * Null until initialiseRealmIfNeeded creates it; getDomainManager and close dereference it
     * only when initialised is true.
     */
    private DomainManagerProvider domainManagerProvider;

    private COSEModel model;

    private boolean usingDataLevelSecurity = false;

    private boolean isObjectLockingEnabled = false;

    private boolean isDiscrepancyUseInitializedSetEnabled = true;

    private boolean isCascadeDeleteIgnoreOptionalParentOrphans = false;

    /**
     * Set only when data-level security is on, pushed onto the calling thread's stack by
     * getDomainManager and cleared by close.
     */
    private org.apache.shiro.mgt.SecurityManager securityManager;

    private final boolean checkInheritedUniqueKeys;

    private ProfilingConfiguration profilingConfiguration;

    /**
     * May be null, as for the COSESecurity realm that COSESystem builds; getJarLocations turns
     * null into an empty list.
     */
    private final List<COSELocation> jarLocations;
    
    //Session configuration
    private SessionConfiguration sessionConfiguration;
    
    // classloader for jars
    private COSEURLClassLoader urlClassLoader;
    
    /**
     * Insertion-ordered, so jar-loaded providers keep ServiceLoader discovery order and are
     * checked before the system's providers in getMatchedModelProvider.
     */
    private final Set<ModelProvider> jarLoadedModelProviders = new LinkedHashSet<>();

    COSERealm(
            COSESystem owningSystem,
            String name,
            List<String> aliases,
            Properties overrideProperties,
            RealmType realmConfiguration,
            List<COSELocation> jarLocations) {
        // Must run first: every getBooleanProperty call below resolves against the override
        // properties and parent handed to the superclass here.
        super(owningSystem, overrideProperties);
        this.name = name;
        this.aliases = aliases;
        this.realmConfiguration = realmConfiguration;
        this.jarLocations = jarLocations;
        usingDataLevelSecurity = getBooleanProperty("cose.security", false);
        isDiscrepancyUseInitializedSetEnabled = getBooleanProperty("cose.discrepancy.use_initialized_set", true);
        // Stored inverted: the property disables the check, so it is unset or false by default and
        // the check is on.
        checkInheritedUniqueKeys = !getBooleanProperty("cose.multi_table_unique_constraints.disabled", false);
        isObjectLockingEnabled = getBooleanProperty("cose.object_locking", false);
        isCascadeDeleteIgnoreOptionalParentOrphans = getBooleanProperty("cose.cascade_delete.ignore_optional_parent_orphans", false);
        // Registration comes last, after all fields are set; it throws COSERuntimeException if the
        // name or any alias is already mapped.
        owningSystem.addRealm(this);
    }

    /**
     * If the realm has not already been initialised, this method will attempt to
     * call out to the {@link ModelProvider provider SPI's} and
     * {@link DomainManagerProvider provider SPI} to initialise the realm.
     *
     * @return the current {@link COSERealm} instance
     */
    COSERealm initialiseRealmIfNeeded() {

        // Fast path: once initialised, callers return without taking the lock.
        if (!initialised) {

            synchronized(initialisationLock) {

                // Checked again inside the lock because another thread may have finished
                // initialisation while this one waited.
                if (!initialised) {

                    LOGGER.info("Initialising COSE Realm '{}'", name);

					try {
						int locationCount = getJarLocations().size();
						// A class loader is built only when jar locations exist; otherwise
						// jarLoadedModelProviders adds nothing, and only the system's providers
						// are candidates.
						if (locationCount > 0) {
							/**
	                         * instantiate URLClassLoader under privileged context
	                         */
	                        urlClassLoader = AccessController.doPrivileged(new PrivilegedAction<COSEURLClassLoader>() {

	                            public COSEURLClassLoader run() {
	                                // The thread's context class loader is the parent, so classes
	                                // outside the jars still resolve through it.
	                                return new COSEURLClassLoader(URLClassLoaderHelper.parseLocation(getJarLocations().toArray(new COSELocation[locationCount])), Thread.currentThread().getContextClassLoader());
	                            }
	                        });
	                        // Every provider that ServiceLoader finds through the jar loader is
	                        // kept; the set drops providers it already holds as equal.
	                        Iterable<ModelProvider> modelProviders = ServiceLoader.load(ModelProvider.class, urlClassLoader);
	                        Iterator<ModelProvider> iterator = modelProviders.iterator();
	                        while (iterator.hasNext()) {
	                            ModelProvider modelProvider = iterator.next();
	                            jarLoadedModelProviders.add(modelProvider);
	                        }
	
						}
						// Jar-loaded providers go first, so on a name and version tie they win
						// over system providers.
						List<ModelProvider> detectedModelProviders = new ArrayList<>(jarLoadedModelProviders);
	
						List<ModelProvider> matchedModelProviders = new ArrayList<>();
						List<DataSecurityPermissionRoutingType> securityRoutingInfo = new ArrayList<>();
	
						if (realmConfiguration.getModel() != null) {
							for (ModelType modelConfiguration : realmConfiguration.getModel()) {
	
								LOGGER.info("Attempting to find ModelProvider implementation for model '{},{}'", modelConfiguration.getName(), modelConfiguration.getVersion());
	
								// The system's providers are appended after the jar-loaded ones
								// before each match.
								Iterable<ModelProvider> modelProviders = ((COSESystem) getParentConfiguration()).getModelProviders();
	
								Iterator<ModelProvider> it = modelProviders.iterator();
								while (it.hasNext()) {
									detectedModelProviders.add(it.next());
								}
	
								// Throws COSERuntimeException when nothing matches, which aborts
								// initialisation with initialised still false.
								ModelProvider matchedModelProvider = getMatchedModelProvider(detectedModelProviders, modelConfiguration);
								matchedModelProviders.add(matchedModelProvider);
	
								DataSecurityPermissionRoutingType routing;
								// Routing is optional per model; only models that declare one
								// contribute to the list passed to COSEModel.
								if ((routing = modelConfiguration.getDataSecurityPermissionRouting()) != null) {
									securityRoutingInfo.add(routing);
								}
	
							}
	
						}
	
						// Throws COSERuntimeException if the class is missing, does not implement
						// DomainManagerProvider, or cannot be instantiated.
						domainManagerProvider = getDomainManagerProvider(realmConfiguration, name);
						if (domainManagerProvider == null) {
							throw new IllegalArgumentException("Cannot initialise a realm without a DomainManagerProvider instance");
						}
	
						// For a versioned realm, the provider's versioning model is added after
						// all configured models; a provider without one fails initialisation.
						if (isVersioned()) {
							ModelProvider versioningModelProvider = domainManagerProvider.getVersioningModelProvider();
							if (versioningModelProvider == null) {
								throw new COSERuntimeException(MessageFormat.format("Realm=\"{0}\", {1}=true: no versioningModelProvider initialized", getName(), "cose.versioned"));
							}
							matchedModelProviders.add(versioningModelProvider);
						}
	
						model = new COSEModel(this, null, matchedModelProviders, securityRoutingInfo);
						if (model == null) {
							throw new IllegalArgumentException("Cannot initialise a realm without a model");
						}
	
						// Runs after model is assigned, so getModel already returns the new model
						// when the provider receives this realm.
						domainManagerProvider.initialiseProvider(this);
	
						/**
						 * create the security realm before enabling COSEDataSecurity
						 */
						if (isUsingDataLevelSecurity()) {
							LOGGER.debug("Enabling COSEDataSecurity");
							((COSESystem) getParentConfiguration()).createSecurityRealmIfNeeded(this);
							COSEDataSecurity coseDataSecurity = new COSEDataSecurity(this);
							// COSEDataSecurity acts as the Shiro realm; the resulting manager is
							// what getDomainManager binds to each caller's thread.
							securityManager = new DefaultSecurityManager(coseDataSecurity);
							((DefaultSecurityManager) securityManager).setSubjectFactory(new COSESubjectFactory());
							LOGGER.debug("COSEDataSecurity Enabled");
						}
						
						// Read session configuration
						initialiseSessionConfiguration();
	
						createProfilingSetup();
	
						LOGGER.debug("Enabling CoseStatsProviders");
						// Looks up stats providers with the thread's context class loader, not
						// urlClassLoader.
						ServiceLoader<CoseStatsProvider> serviceLoader = ServiceLoader.load(CoseStatsProvider.class);
						Iterator<CoseStatsProvider> statsProviders = serviceLoader.iterator();
						while (statsProviders.hasNext()) {
							CoseStatsProvider statsProvider = statsProviders.next();
							// A provider that throws is only logged by enableStatProvider, so one
							// failing provider does not stop initialisation.
							enableStatProvider(statsProvider);
						}
						LOGGER.debug("CoseStatsProviders enabled");
					} catch (VerifyError e) {
						// A bytecode-verification failure becomes an IllegalArgumentException when
						// -XX:-UseSplitVerifier is absent; if the flag is present, the original
						// error is rethrown.
						if (JvmOptionsUtilities.isBCIVerificationError(e)) {
                			Set<String> expectedJvmFlags = new HashSet<String>();
                			expectedJvmFlags.add("-XX:-UseSplitVerifier");
                			if (!JvmOptionsUtilities.isJVMParameterContainsFlag(expectedJvmFlags)) {
                				throw new IllegalArgumentException("Cannot initialise a realm without -XX:-UseSplitVerifier JVM option.");
                			} else {
								throw e;
							}
                		}
					}
                    LOGGER.info("Realm '{}' initialised", name);

                    // Set only after every step above returns; an exception thrown earlier leaves
                    // it false, so the next call retries the full setup.
                    initialised = true;
                }
            }

        }

        // Returning the realm lets COSESystem.getRealm initialise and return in one expression.
        return this;

    }

    /**
	 * Initialize the SessionConfiguration based on COSERealm properties
	 * (configuration files) and set it to the COSERealm
	 */
	private void initialiseSessionConfiguration() {
		// Resolved from the cose.batch_mode property, falling back to
		// SessionConfiguration.DEFAULT_BATCHMODE when the property is unset.
		BatchMode batchMode;

		String batchModeStr = getProperty("cose.batch_mode");
		if (batchModeStr == null) {
			batchMode = SessionConfiguration.DEFAULT_BATCHMODE;
		}
		else {
			// The batch mode parameter "batchModeStr" can contain multiple modes separated by comma,
			// resulting in an array of modes
			String[] batchModes = batchModeStr.split("\\s*,\\s*");
			batchMode = new BatchMode(batchModes);
		}

		LOGGER.info("Setting BatchMode to {}", batchMode.toString());

		// Variables to hold the discrepancy related config properties
		// Default values from configuration files are used if not set in the realm xml config file
		DiscrepancyMode discrepancyMode = null;
		// Stays false unless the realm XML has a discrepancies element; there is no property
		// fallback for it.
		boolean useFullCompareDiscrepancies = false;

		// First try to read discrepancy config properties from the realm xml configuration
		if (realmConfiguration != null && realmConfiguration.getRealmProperties() != null) {
			DiscrepanciesPropertyType discrepanciesConfig = realmConfiguration.getRealmProperties().getDiscrepancies();
			if (discrepanciesConfig != null) {
				String discrepancyModeStr = discrepanciesConfig.getMode();
				if (discrepancyModeStr != null) {
					try {
						// Upper-casing makes the match case-insensitive, e.g. "abc" is looked up
						// as "ABC"; an unknown name is rethrown with the realm name added.
						DiscrepancyMode mode = DiscrepancyMode.valueOf(discrepancyModeStr.toUpperCase());
						discrepancyMode = mode;
						LOGGER.info("Setting discrepancy mode to {}", mode.toString());
					} catch(IllegalArgumentException e) {
						throw new IllegalArgumentException(MessageFormat.format(
			                    "COSERealm could not be initialised because an invalid discrepancy mode was used: Realm={0}, Discrepancy Mode={1}", getName(), discrepancyModeStr), e);
					}
				}
				// Read whenever the discrepancies element exists, even if it sets no mode.
				useFullCompareDiscrepancies = discrepanciesConfig.isFullCompare();
				LOGGER.info("Setting discrepancy useFullCompare to {}", useFullCompareDiscrepancies);
			}
		}

		// If config hasn't set the discrepancy info, load it from config files
		if (discrepancyMode == null) {
			// With no XML mode and no property, the SessionConfiguration default is used.
			String discrepancyModeStr = getProperty("cose.discrepancy_mode");

			if (discrepancyModeStr == null) {
				discrepancyMode = SessionConfiguration.DEFAULT_DISCREPANCY_MODE;
			}
			else {
				try {
					DiscrepancyMode mode = DiscrepancyMode.valueOf(discrepancyModeStr.toUpperCase());
					discrepancyMode = mode;
					LOGGER.info("Setting discrepancy mode to {}", mode.toString());
				} catch(IllegalArgumentException e) {
					throw new IllegalArgumentException(MessageFormat.format(
		                    "COSERealm could not be initialised because an invalid discrepancy mode was used: Realm={0}, Discrepancy Mode={1}", getName(), discrepancyModeStr), e);
				}
			}
		}

		// Each flag below is read from properties on every initialisation, with the default shown
		// when unset.
		boolean isPlannedDiscrepancyCounterUse = getBooleanProperty("cose.discrepancy.use_planned_discrepancy_counter", true);

		boolean isOneLevelPropagationDiscrepancy = getBooleanProperty("cose.discrepancy.one_level_propagation", false);

		boolean useRelationHashInMerge = getBooleanProperty("cose.consider_hash_for_relation_compare", true); 
		boolean isDelayedDiscrepancyCalculationUse = getBooleanProperty("cose.discrepancy.use_delayed_discrepancy_calculation", true);
		boolean isUseDiscrepantNStaleChildColumnEnabled = getBooleanProperty("cose.use.discrepant.stale.child.count.column", true);
		// Combines the flags cached by the constructor with those read just above into one
		// SessionConfiguration object.
		sessionConfiguration = new SessionConfiguration(batchMode, discrepancyMode, isDiscrepancyUseInitializedSetEnabled, isObjectLockingEnabled,
				isPlannedDiscrepancyCounterUse, isOneLevelPropagationDiscrepancy, useFullCompareDiscrepancies, useRelationHashInMerge, isCascadeDeleteIgnoreOptionalParentOrphans, isDelayedDiscrepancyCalculationUse,
				isUseDiscrepantNStaleChildColumnEnabled);
	}

    /**
     * Returns the first provider whose name and version both equal the model's, so candidate order
     * decides ties; if none match, it throws instead of returning null.
     */
    private ModelProvider getMatchedModelProvider(Iterable<ModelProvider> detectedModelProviders, ModelType modelConfiguration) {
        for (ModelProvider modelProvider : detectedModelProviders) {

            LOGGER.trace("Checking ModelProvider implementation '{}'", modelProvider.getClass().getName());

            if (modelConfiguration.getName().equals(modelProvider.getName()) && modelConfiguration.getVersion().equals(modelProvider.getVersion())) {

                LOGGER.info("Found ModelProvider instance '{}'", modelProvider.getClass().getName());

                return modelProvider;

            }

        }

        throw new COSERuntimeException("Unable to find ModelProvider class for model '" + modelConfiguration.getName() + ", " + modelConfiguration.getVersion() + "'");

    }

    /**
     * Class.forName with one argument uses the loader that defined COSERealm, not urlClassLoader,
     * so the provider class cannot come only from the realm's jars.
     */
    private DomainManagerProvider getDomainManagerProvider(RealmType realmConfiguration, String realmName) throws COSERuntimeException {

        try {

            Class<?> domainManagerProviderClass = Class.forName(realmConfiguration.getDomainManagerProviderClass());

            // The type is checked before instantiation, so a wrong class name fails without
            // running its constructor.
            if (DomainManagerProvider.class.isAssignableFrom(domainManagerProviderClass)) {
        		return createInstanceForDomainManagerProviderClass(domainManagerProviderClass, realmName); 
            } else {
            
            	throw new COSERuntimeException("DomainManagerProvider is not assignable from class " + realmConfiguration.getDomainManagerProviderClass());
            }

        } catch (ClassNotFoundException e) {

            throw new COSERuntimeException("Cannot find provider class " + realmConfiguration.getDomainManagerProviderClass(), e);

        }

    }

    /**
     * If the realm is not open, this method will throw an exception, otherwise,
     * will returned a new instance of {@link DomainManager}.
     *
     * @return A new instance of {@link DomainManager}.
     */
    public DomainManager getDomainManager() {

    	// A null user makes the overload below try to find the caller from the container.
    	return getDomainManager(null);

    }

    /**
     * Requires an initialised realm. An explicit user wins; with data-level security and no user,
     * it tries the JNDI EJBUtilities lookup and ignores any failure, leaving the user null.
     */
    public DomainManager getDomainManager(String user) {

        if (!initialised) {

            throw new COSERuntimeException("Cannot create a DomainManager from a closed Realm (" + getName() + ")");

        }

        String username = user;
        if (username == null){
            if (this.isUsingDataLevelSecurity()) {
                try {
                    InitialContext initialContext = new InitialContext();
                    EJBUtilities ejbUtility = (EJBUtilities) initialContext.lookup("ejb/cose/EJBUtilities");
                    username = ejbUtility.getCallerPrincipalName();
                } catch (Exception e) {
                    // ok, may fail if we're not running in JEE environment
                }
            }
        }

        if (isUsingDataLevelSecurity()) {
            // Binds the realm's Shiro manager to the current thread through the system's
            // per-thread stack before the DomainManager is created.
            VeldetiaObjectStorageEngine.getSystemConfiguration().pushSecurityManager(securityManager);
        }
        DomainManager dm = domainManagerProvider.getDomainManager();
        if (isUsingDataLevelSecurity()) {
            // The user is attached only under data-level security; otherwise the argument is
            // ignored.
            dm.setUser(username);

        }

        return dm;

    }    

    public SessionConfiguration getSessionConfiguration() {
		// Fails for a realm that was never initialised or has been closed.
		if (!initialised) {
			throw new COSERuntimeException("SessionConfiguration not available from a closed realm");
		}
        return this.sessionConfiguration;
    }

    public ProfilingConfiguration getProfilingConfiguration() {
        // Null until the first initialisation completes.
        return profilingConfiguration;
    }

    /**
     *
     * @return The {@link DomainManagerProvider} instance associated with this realm
     */
    public DomainManagerProvider getDomainManagerProvider() {
        return domainManagerProvider;
    }

    /**
     *
     * @return The name associated with this realm
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return The list of aliases associated with this realm
     */
    public List<String> getAliases() {
        return aliases;
    }

    /**
     *
     * @return The {@link COSEModel} instance associated with this realm
     */
    public COSEModel getModel() {
        return model;
    }

    /**
     * This method is not intended to be called be a COSE client.
     *
     * @param model The {@link COSEModel} instance for this realm.
     */
    void setModel(COSEModel model) {
        // Replaces the model built during initialisation.
        this.model = model;
    }

    public void close() {

        // Only an open realm is closed, so repeated calls do nothing; model and session
        // configuration stay assigned.
        if (initialised) {
            domainManagerProvider.close();
            securityManager = null;
            initialised = false;
        }

    }

    public boolean isOpen() {
        return initialised;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        COSERealm other = (COSERealm) obj;

        if (name == null) {

            if (other.name != null)
                return false;

        } else if (!name.equals(other.name))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;
        // A null name hashes to 31, and a non-null name to 31 + name.hashCode().
        hashCode = prime * hashCode + ((name == null) ? 0 : name.hashCode());
        return hashCode;
    }

    public boolean isVersioned() {
    	// Read on each call, not cached like the other flags.
    	return getBooleanProperty("cose.versioned", false);
    }

    public boolean isUsingDataLevelSecurity() {
        return usingDataLevelSecurity;
    }
    
    public boolean isObjectLockingEnabled() {
        return isObjectLockingEnabled;
    }
    
    public boolean isDiscrepancyUseInitializedSetEnabled() {
        return isDiscrepancyUseInitializedSetEnabled;
    }

    public boolean isCascadeDeleteIgnoreOptionalParentOrphans() {
        return isCascadeDeleteIgnoreOptionalParentOrphans;
    }

    /**
     * @return true if this is the special COSESecurity realm
     */
    public boolean isSecurityRealm() {
        // Matches the name COSESystem.createSecurityRealm gives the realm it builds.
        return "COSESecurity".equals(this.getName());
    }

    /**
     * Copies only the provider class name and realm properties, not models, so the caller can add
     * its own model list.
     */
    RealmType copyRealmConfiguration() {
        RealmType newRealmConfiguration = new RealmType();
        newRealmConfiguration.setDomainManagerProviderClass(realmConfiguration.getDomainManagerProviderClass());

        newRealmConfiguration.setRealmProperties(realmConfiguration.getRealmProperties());

        return newRealmConfiguration;
    }

    /**
     * Whether unique keys of inherited tables are checked.
     */
    public boolean isCheckInheritedUniqueKeys() {
        return this.checkInheritedUniqueKeys;
    }

    public final List<COSELocation> getJarLocations() {
        // Returns a read-only view, or a fresh empty list when no locations were given.
        return jarLocations != null ? Collections.unmodifiableList(jarLocations) : new ArrayList<COSELocation>();
    }

    final Set<ModelProvider> getJarLoadedModelProviders() {
        // A read-only view; changes through initialisation show through it.
        return Collections.unmodifiableSet(jarLoadedModelProviders);
    }

    public COSEURLClassLoader getCOSEURLClassLoader() {
        // Null before initialisation and when the realm has no jar locations.
        return urlClassLoader;
    }

    private void createProfilingSetup() {
        try {
            // The checked MBean exception is wrapped so initialisation fails with a
            // COSERuntimeException.
            profilingConfiguration = new ProfilingConfiguration();
        } catch (NotCompliantMBeanException e) {
            throw new COSERuntimeException("Exception creating ProfilingConfiguration: " + e.getMessage(), e);
        }
    }

    private void enableStatProvider(CoseStatsProvider statsProvider) {
        try {
            LOGGER.debug("Enabling stats provider {}", statsProvider.getClass().getName());
            // Any exception is logged as a warning and swallowed, keeping other providers and the
            // realm usable.
            statsProvider.enableStats(this);
        }
        catch (Exception ex) {
            LOGGER.warn(String.format("Failed to initialize stats provider %s", statsProvider), ex);
        }
    }

	private DomainManagerProvider createInstanceForDomainManagerProviderClass(Class<?> domainManagerProviderClass,
			String realmName) {
		try {
			LOGGER.info("Creating instance of DomainManagerProvider implementation '{}'", domainManagerProviderClass.getName());
		    // Class.newInstance needs an accessible no-argument constructor; every failure is
		    // rethrown with the realm name and class name.
		    return (DomainManagerProvider) domainManagerProviderClass.newInstance();
		} catch (Exception e) {
			throw new COSERuntimeException("Error creating DomainManagerProvider for Realm '" + realmName + "', implementation class is " +
				domainManagerProviderClass.getName(), e);
			
		}
	}

}
