package com.veldetia.cose.configuration;

import com.veldetia.cose.configuration.j2se.J2SECOSEConfigurator;
import com.veldetia.cose.configuration.jaxb.Configuration;
import com.veldetia.cose.configuration.jaxb.ImportType;
import com.veldetia.cose.configuration.jaxb.JarLocationType;
import com.veldetia.cose.configuration.jaxb.ModelType;
import com.veldetia.cose.configuration.jaxb.PropertiesType;
import com.veldetia.cose.configuration.jaxb.RealmType;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.spi.ModelProvider;
import com.veldetia.cose.spi.ModelProviderDependency;
import com.veldetia.cose.spi.ModelProviderVersion;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXB;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class provides the access to the configuration data for COSE. During the configuration preparation, needed {@link ModelProvider}s and realms will
 * be initialised.
 */
public abstract class COSEConfigurator
{
	/**
	 * Default configuration name. getConfigurationFileURL tries it first as a file path relative
	 * to the working directory, then as a resource through getResource.
	 */
	public static final String                DEFAULT_CONFIGURATION_FILENAME       = "cose-configuration.xml";
	/**
	 * A system property with this key replaces DEFAULT_CONFIGURATION_FILENAME. The same
	 * file-then-resource lookup applies to the new name.
	 */
	public static final String                CONFIGURATION_FILENAME_OVERRIDE_PROPERTY = "cose.configuration_filename";
	/**
	 * A system property holding the fully qualified name of a COSEConfigurator subclass.
	 * getInstance tries it before the ServiceLoader lookup.
	 */
	public static final String                CONFIGURATOR_CLASS_OVERRIDE_PROPERTY = "cose.configurator_override";
	/** A SLF4J logger object */
	private static final Logger               LOGGER                               = LoggerFactory.getLogger(COSEConfigurator.class);

	/**
	 * Guards the one-time build of modelProvidersByNameAndVersion.
	 */
	private final Object                      modelProvidersLock                   = new Object();
	/**
	 * Assigned once, under modelProvidersLock, and only after the map is filled. Being volatile
	 * lets the unsynchronized first check see either null or the complete map, never a half-built
	 * one.
	 */
	private volatile Map<ModelProviderDependency, ModelProvider> modelProvidersByNameAndVersion;

	/**
	 * Returns a resource of the application. Is needed to access the configuration file, which is specific for the container.
	 *
	 * @param resourceName The name of the resource
	 * @return URL to the resource
	 */
	public abstract URL getResource(String resourceName);

	/**
	 * requestedModels may be null, because getModelProvider and hasModelProvider pass null.
	 */
	protected abstract Iterable<ModelProvider> listModelProviders(Set<ModelType> requestedModels);

	/**
	 * Builds the provider map on the first call and caches it. Only the first caller's
	 * requestedModels ever reach listModelProviders; later calls get the cached map whatever set
	 * they pass. For example, if hasModelProvider runs before configureSystem, the map is built
	 * from null.
	 */
	private Map<ModelProviderDependency, ModelProvider> getModelProvidersByNameAndVersion(Set<ModelType> requestedModels)
	{
		if (modelProvidersByNameAndVersion == null)
		{
			synchronized (modelProvidersLock)
			{
				if (modelProvidersByNameAndVersion == null)
				{
					// The TreeMap orders providers by ModelProviderDependency, so COSESystem
					// receives them in that order. A provider whose key compares equal to an
					// earlier one replaces it.
					Map<ModelProviderDependency, ModelProvider> providers = new TreeMap<ModelProviderDependency, ModelProvider>();
					for (ModelProvider modelProvider : listModelProviders(requestedModels))
					{
						providers.put(new ModelProviderDependency(modelProvider), modelProvider);
					}
					modelProvidersByNameAndVersion = providers;
				}
			}
		}
		return modelProvidersByNameAndVersion;
	}

	private Iterable<ModelProvider> getModelProviders(Set<ModelType> requiredModels)
	{
		return getModelProvidersByNameAndVersion(requiredModels).values();
	}

	/**
	 * Attempts to locate a {@link ModelProvider} using the combination of name and version as key. If it is found, returned {@link ModelProvider} will be returned,
	 * if not, exception {@link IllegalArgumentException} will be thrown.
	 *
	 * @param nameAndVersion {@link ModelProviderVersion} reference of the requested {@link ModelProvider}
	 * @return Requested {@link ModelProvider} - if found.
	 * @throws IllegalArgumentException Requested {@link ModelProvider} cannot be found.
	 */
	public ModelProvider getModelProvider(ModelProviderVersion nameAndVersion) throws IllegalArgumentException
	{
		// A plain ModelProviderVersion is wrapped so the lookup uses the same key type as the map.
		ModelProviderDependency dependency = getModelProviderDependency(nameAndVersion);

		ModelProvider modelProvider = getModelProvidersByNameAndVersion(null).get(dependency);

		if (modelProvider == null)
		{
			throw new IllegalArgumentException("Model provider \"" + dependency + "\" not known");
		}

		return modelProvider;
	}

	/**
	 * This method determines if we have a usable model provider for a certain model. This is used to check if the requirements of a certain model are met.
	 *
	 * @param nameAndVersion {@link ModelProviderVersion} reference of the requested {@link ModelProvider}
	 * @return true if we indeed have a model provider for the requested model name and version combination.
	 */
	public boolean hasModelProvider(ModelProviderVersion nameAndVersion)
	{
		ModelProviderDependency dependency = getModelProviderDependency(nameAndVersion);

		return getModelProvidersByNameAndVersion(null).get(dependency) != null;
	}

	/**
	 * An argument that already is a ModelProviderDependency is used as the key directly; anything
	 * else is wrapped.
	 */
	private ModelProviderDependency getModelProviderDependency(ModelProviderVersion nameAndVersion)
	{
		final ModelProviderDependency dependency;

		if (nameAndVersion instanceof ModelProviderDependency)
		{
			dependency = (ModelProviderDependency)nameAndVersion;
		}
		else
		{
			dependency = new ModelProviderDependency(nameAndVersion);
		}
		return dependency;
	}

	/**
	 * Default implementation calls {@link COSEConfigurator#configureSystem(List)} setting second parameter as null.
	 * <p>
	 * This means that all Realms cannot be initialised unless they have specified {@code initialiseOnStartup="true"} in the configuration file
	 *
	 * @return The COSE system instance
	 */
	public COSESystem configureSystem()
	{
		return configureSystem(null);
	}

	/**
	 * Loads the configuration file (from the file system if it exists there, otherwise as a resource) and creates the COSE system from it.
	 *
	 * @param startupGroups List of startup groups been requested to run on startup of this COSE instance
	 * @return The COSE system instance
	 */
	public COSESystem configureSystem(List<String> startupGroups)
	{
		// Kept so that getCoseConfigurationFileURL can report the file in use. It stays null until
		// configureSystem runs.
		coseConfigurationFileURL = getConfigurationFileURL();
		return processConfigurationFileAndCreateSystem(null, coseConfigurationFileURL, startupGroups);
	}

	/**
	 * The order matters. Imports are loaded recursively first, so discoverRequiredModelsList sees
	 * the realms of every file. Only then is the system built, so the first provider lookup
	 * receives the complete required-model set.
	 */
	private COSESystem processConfigurationFileAndCreateSystem(COSESystem retSystemInstance, URL configurationFileURL, List<String> startupGroups)
	{
		try
		{
			LOGGER.info("Loading COSE configuration file from '{}'", configurationFileURL);

			// Use a SAXSource so we can use XInclude
			final SAXParserFactory spf = SAXParserFactory.newInstance();
            // XInclude processing needs a namespace-aware parser. Switching off external general
            // and parameter entities stops entity references from pulling in outside files or
            // URLs. XInclude is a separate mechanism and keeps working.
            spf.setXIncludeAware(true);
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final XMLReader xr = spf.newSAXParser().getXMLReader();
			final SAXSource src = new SAXSource(xr, new InputSource(configurationFileURL.openStream()));

			Configuration configuration = JAXB.unmarshal(src, Configuration.class);
			LOGGER.info("Configuration file loaded");

			// From this configuration file, we will find if we need to load further configurations based on the import
			// directives and if the conditions to import these new configurations are met
			loadSubConfigurations(configuration, configurationFileURL);

			Set<ModelType> requiredModels = new HashSet<ModelType>();
			discoverRequiredModelsList(requiredModels, configuration, startupGroups);

			// A null retSystemInstance makes the overload create the COSESystem.
			return processConfigurationFileAndCreateSystem(retSystemInstance, configuration, requiredModels, startupGroups);
		}
		catch (SAXException e)
		{
			throw new COSERuntimeException("Exception parsing configuration file '" + configurationFileURL + "': " + e.getMessage(), e);
		}
		catch (ParserConfigurationException e)
		{
			throw new COSERuntimeException("Exception parsing configuration file '" + configurationFileURL + "': " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new COSERuntimeException("Exception parsing configuration file '" + configurationFileURL + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Recursive. Only the top-level call, with a null retSystemInstance, creates the COSESystem;
	 * nested calls add properties and realms to that same instance. The walk is depth-first: a
	 * file's own properties and realms come before its imports. Because processSystemProperties
	 * keeps the first value it sees, this order decides which duplicate property wins.
	 */
	private COSESystem processConfigurationFileAndCreateSystem(COSESystem retSystemInstance, Configuration configuration, Set<ModelType> requiredModels, List<String> startupGroups)
	{
	    // Check if this is hybrid mode or not
	    for(RealmType realm : configuration.getRealm())
	    {
	        if(realm.getJarLocations() != null)
	        {
	            // hybridMode is only ever set to true, never reset. One realm with jar locations
	            // in any processed file is enough; createRealm sets it as well.
	            hybridMode = true;
	            break;
	        }
	    }

		COSESystem systemInstance = retSystemInstance;

		if (systemInstance == null)
		{
			// The first use of getModelProviders fixes the cached provider map for this
			// configurator.
			systemInstance = new COSESystem(this.getModelProviders(requiredModels));
		}

		// Process the system level properties (if any)
		processSystemProperties(systemInstance, configuration);

		if (configuration.getRealm() != null)
		{
			for (RealmType realmConfiguration : configuration.getRealm())
			{
				createRealm(systemInstance, realmConfiguration, startupGroups);
			}
		}

		for (Configuration subConfiguration : configuration.getSubConfigurations())
		{
			processConfigurationFileAndCreateSystem(systemInstance, subConfiguration, requiredModels, startupGroups);
		}

		return systemInstance;
	}

	/**
	 * Import directives resolve against the directory of the file that declares them. Imported
	 * files are attached as sub configurations and scanned for their own imports in turn.
	 */
	private void loadSubConfigurations(Configuration configuration, URL configurationFileURL)
	{
		if (configuration.getImport() != null && !configuration.getImport().isEmpty())
		{
			File currentDirectory;
			try
			{
				// File(URI) accepts only hierarchical file: URIs. A configuration read from a
				// resource inside a jar therefore ends in the IllegalArgumentException branch when
				// it has imports.
				currentDirectory = new File(configurationFileURL.toURI()).getParentFile();
				LOGGER.debug("Directory for current configuration file is '{}'", currentDirectory);
			}
			catch (URISyntaxException e)
			{
				throw new COSERuntimeException("Exception when trying to get current directory", e);
			}
			catch (IllegalArgumentException e)
			{
				throw new COSERuntimeException("Exception getting hierarchical URI from current configuration file", e);
			}

			for (ImportType importDirective : configuration.getImport())
			{
				// Without a relativePath, the search uses the importing file's own directory.
				File importDirectory = currentDirectory;
				if (importDirective.getRelativePath() != null)
				{
					// Load new files from relative path
					importDirectory = new File(currentDirectory.getPath(), importDirective.getRelativePath());

					// A missing path skips only this directive; the remaining imports are still
					// processed.
					if (!importDirectory.exists() || !importDirectory.isDirectory())
					{
						LOGGER.warn("Relative path for import does not exist or is not a directory '{}','{}'", importDirective.getRelativePath(), importDirective.getFilemask());
						continue;
					}
				}
				// A missing or empty filemask skips the directive with a warning instead of
				// importing every file.
				if (importDirective.getFilemask() != null && !"".equals(importDirective.getFilemask()))
				{
					FileFilter fileFilter = new WildcardFileFilter(importDirective.getFilemask());
					LOGGER.debug("Attempting to find configuration files matching filemask '{}' in path '{}'", importDirective.getFilemask(), importDirectory.getAbsolutePath());
					// listFiles returns null if the directory cannot be read. The order of the
					// returned files is not specified by File, so the import order, and with it
					// which duplicate system property wins, can differ between file systems.
					File[] files = importDirectory.listFiles(fileFilter);
					if (files != null)
					{

						for (File file : files)
						{
							LOGGER.info("Importing file '{}'", file);
							try
							{
								// Now we can load configuration file and add it as a sub configuration to the current one currently loaded
								URL subconfigurationURL = file.toURI().toURL();
								Configuration subConfiguration = loadConfigurationFromFile(subconfigurationURL);
								configuration.addSubConfiguration(subConfiguration);

								// Recursively load any import directive found in this new sub configuration
								loadSubConfigurations(subConfiguration, subconfigurationURL);
							}
							catch (MalformedURLException e)
							{
								throw new COSERuntimeException("Exception getting URL for file '" + file.toString() + "'", e);
							}
						}
					}
					else
					{
						LOGGER.warn("Cannot find any matching files to import for filemask '{}' in path '{}'", importDirective.getFilemask(), importDirective.getRelativePath());
					}
				}
				else
				{
					LOGGER.warn("No filemask provided in import element");
				}
			}
		}
	}

	/**
	 * Uses the same parser setup as the main file. It only parses: the caller handles import
	 * directives.
	 */
	private Configuration loadConfigurationFromFile(URL configurationFileURL)
	{
		try
		{
			LOGGER.info("Loading COSE configuration file from '{}'", configurationFileURL);

			// Use a SAXSource so we can use XInclude
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setXIncludeAware(true);
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final XMLReader xr = spf.newSAXParser().getXMLReader();
			final SAXSource src = new SAXSource(xr, new InputSource(configurationFileURL.openStream()));

			Configuration configuration = JAXB.unmarshal(src, Configuration.class);
			LOGGER.info("Configuration file loaded");
			return configuration;
		}
		catch (IOException e)
		{
			throw new COSERuntimeException("Exception parsing configuration file '" + configurationFileURL + "': " + e.getMessage(), e);
		}
		catch (SAXException e)
		{
			throw new COSERuntimeException("Exception parsing configuration file '" + configurationFileURL + "': " + e.getMessage(), e);
		}
		catch (ParserConfigurationException e)
		{
			throw new COSERuntimeException("Exception parsing configuration file '" + configurationFileURL + "': " + e.getMessage(), e);
		}
	}

	/**
	 * A realm's models count as required when it initialises on startup or when any of its startup
	 * groups is among the requested ones. This is the same rule createRealm uses to initialise
	 * realms. A null startupGroups adds only the initialiseOnStartup realms.
	 */
	private void discoverRequiredModelsList(Set<ModelType> requiredModels, Configuration configuration, List<String> startupGroups)
	{
		if (configuration.getRealm() != null)
		{
			for (RealmType realmConfiguration: configuration.getRealm())
			{
				// If a realm is configured with setting this attribute to true, we consider that models being part of this realm ARE required
				if (realmConfiguration.isInitialiseOnStartup())
				{
					requiredModels.addAll(realmConfiguration.getModel());
					LOGGER.trace("Realm " + realmConfiguration.getName() + " is a required realm for this COSE instance due to initialiseOnStartup flag");
				}
				else
				{
					// Check if we have clashes between the defined requiredStartupGroups by this realm and the startup groups requested at startup
					if (startupGroups != null)
					{

						for(String startupGroup: startupGroups)
						{
							// One matching group is enough for a realm, so the loop stops at the
							// first match.
							if(realmConfiguration.getStartupGroup() != null && realmConfiguration.getStartupGroup().contains(startupGroup))
							{
								requiredModels.addAll(realmConfiguration.getModel());
								LOGGER.trace("Realm " + realmConfiguration.getName() + " is a required realm for this COSE instance due to configured startupGroups");
								break;
							}
						}
					}
					else
					{
						// No startup groups were requested, so this realm is not required
						LOGGER.trace("Realm " + realmConfiguration.getName() + " is not a required realm for this COSE instance");
					}
				}
			}
		}

		for (Configuration subConfiguration: configuration.getSubConfigurations())
		{
			discoverRequiredModelsList(requiredModels, subConfiguration, startupGroups);
		}
	}

	/**
	 * The first definition wins. A later one with the same name, typically from an import
	 * processed after its parent, is logged and dropped.
	 */
	private void processSystemProperties(COSESystem systemInstance, Configuration configuration)
	{
		if (configuration.getSystemProperties() != null && configuration.getSystemProperties().getProperty() != null)
		{
			for (PropertiesType.Property property: configuration.getSystemProperties().getProperty())
			{
				if (systemInstance.getProperty(property.getName()) != null)
				{
					// The array form passes three arguments to the SLF4J placeholders.
					LOGGER.warn("Duplicate system level property '{}' found with new value '{}', keeping existing value '{}'",new String[] {property.getName(), property.getValue(), systemInstance.getProperty(property.getName())});
				}
				else
				{
					LOGGER.info("Setting system level property '{}' to '{}'", property.getName(), property.getValue());
					systemInstance.setProperty(property.getName(), property.getValue());
				}
			}
		}
	}

	/**
	 * Creates a new COSE realm within the current coseSystem. Initialise a Realm if it is configured to initialise on Startup or it is part of one of the required startup groups.
	 *
	 * @param systemInstance COSE system instance that the Realm is going to belong to
	 * @param realmConfiguration Configuration file information to configure the realm
	 * @param startupGroups List of startup groups been requested to run on startup of this COSE instance
	 * @return COSERealm object created
	 */
	private COSERealm createRealm(COSESystem systemInstance, RealmType realmConfiguration, List<String> startupGroups)
	{

		String realmName = realmConfiguration.getName();
		LOGGER.info("Creating realm '{}'", realmName);

		Properties realmProperties = new Properties();
		if(realmConfiguration.getRealmProperties() != null && realmConfiguration.getRealmProperties().getProperty() != null)
		{
			for(PropertiesType.Property property: realmConfiguration.getRealmProperties().getProperty())
			{
				LOGGER.info("Setting realm level property '{}' to '{}'", property.getName(), property.getValue());
				// Properties.setProperty replaces earlier values, so inside one realm the last
				// property with a given name wins. This is the opposite of the system-level rule.
				realmProperties.setProperty(property.getName(), property.getValue());
			}
		}

		List<String> realmAliases = new ArrayList<String>();
		if(realmConfiguration.getAlias() != null)
		{
			for(String alias : realmConfiguration.getAlias())
			{
				LOGGER.info("Adding realm alias '{}'", alias);
				realmAliases.add(alias);
			}

		}
		List<COSELocation> jarLocations = new ArrayList<COSELocation>();
		if(realmConfiguration.getJarLocations() != null)
		{
			hybridMode = true;
			for(JarLocationType jarLocation : realmConfiguration.getJarLocations())
			{
				LOGGER.info("Mapping realm jar location '{}' to '{}'", jarLocation.getPath(), jarLocation.getDescription());
				jarLocations.add(new COSELocation(jarLocation.getPath(), jarLocation.getDescription()));
			}

		}
		// The realm exists and is registered with its settings whether or not it is initialised
		// below.
		COSERealm coseRealm = new COSERealm(systemInstance, realmName, realmAliases, realmProperties, realmConfiguration, jarLocations);

		LOGGER.info("Realm '{}' created successfully", realmName);

		if (realmConfiguration.isInitialiseOnStartup())
		{
			LOGGER.info("Realm '{}' set to initialise on startup", realmName);
			coseRealm.initialiseRealmIfNeeded();
		}
		else
		{
		    // Check if this realm is part of the startup groups requested
			if (startupGroups != null)
			{

				for (String startupGroup: startupGroups)
				{
				    if (realmConfiguration.getStartupGroup() != null && realmConfiguration.getStartupGroup().contains(startupGroup))
				    {
				        LOGGER.info("Realm '{}' part of startupGroup '{}' so will initialise on startup", realmName, startupGroup);
				        // Unlike discoverRequiredModelsList this loop has no break. A realm listed
				        // in several requested groups gets initialiseRealmIfNeeded once per
				        // matching group.
				        coseRealm.initialiseRealmIfNeeded();
				    }
				}
			}
		}
		return coseRealm;
	}

	private URL getConfigurationFileURL() throws COSERuntimeException
	{
	    String coseConfigurationFileName = DEFAULT_CONFIGURATION_FILENAME;
	    coseConfigurationFileName = System.getProperty(CONFIGURATION_FILENAME_OVERRIDE_PROPERTY, coseConfigurationFileName);
	    LOGGER.trace("Attempting to load configuration from file '{}'", coseConfigurationFileName);
	    // A file on the file system takes precedence over a resource of the same name
	    File coseConfigurationLocalFile = new File(coseConfigurationFileName);

	    // A file on disk takes precedence; getResource is consulted only when no such file exists.
	    if (coseConfigurationLocalFile.exists())
	    {
	        try
	        {
    	        return coseConfigurationLocalFile.toURI().toURL();
	        }
            catch (MalformedURLException e)
            {
                throw new COSERuntimeException("Error getting URL for COSE configuration file: " + coseConfigurationFileName, e);
            }
	    }

	    return getResource(coseConfigurationFileName);

	}

	private URL coseConfigurationFileURL;
	protected boolean hybridMode;

	public URL getCoseConfigurationFileURL()
	{
		return coseConfigurationFileURL;
	}

    /**
     * A new configurator is created on every call, with no caching. The choice goes in this order:
     * the override property, then exactly one ServiceLoader implementation, then
     * J2SECOSEConfigurator.
     */
    public static COSEConfigurator getInstance()
    {
        COSEConfigurator newCOSEConfigurator = null;

        // Override configurator class
        String configuratorOverride = System.getProperty(CONFIGURATOR_CLASS_OVERRIDE_PROPERTY);
        if (configuratorOverride != null)
        {
            try
            {
                Class<?> configuratorOverrideClass = Class.forName(configuratorOverride);
                // A class that loads but is not a COSEConfigurator is ignored without a message,
                // and the ServiceLoader path runs.
                if (COSEConfigurator.class.isAssignableFrom(configuratorOverrideClass))
                {
                    newCOSEConfigurator = (COSEConfigurator) configuratorOverrideClass.newInstance();
                    LOGGER.info("Configurator override successful: {}", newCOSEConfigurator.getClass().getName());
                }
            }
            catch (ClassNotFoundException e)
            {
                // Override failed. Class does not exist.
                LOGGER.error("Override failed. " + configuratorOverride + " is not a valid COSEConfigurator.", e);
            }
            catch (Exception e)
            {
                // An unknown class name only logs and falls back. Any other failure, such as no
                // accessible no-argument constructor, aborts.
                throw new COSERuntimeException("Cannot instantiate COSEConfigurator " + configuratorOverride, e);
            }
        }

        if (newCOSEConfigurator == null)
        {
            ServiceLoader<COSEConfigurator> serviceLoader = ServiceLoader.load(COSEConfigurator.class);
            Iterator<COSEConfigurator> iterator = serviceLoader.iterator();
            if (iterator.hasNext())
            {
                newCOSEConfigurator = iterator.next(); // First one is sufficient

                // Two or more registered implementations are an error rather than an arbitrary
                // pick. The message lists every class name.
                if (iterator.hasNext()) // More than one available
                {
                    List<String> coseConfiguratorNames = new ArrayList<String>();
                    coseConfiguratorNames.add(newCOSEConfigurator.getClass().getName());
                    while (iterator.hasNext())
                    {
                        coseConfiguratorNames.add(iterator.next().getClass().getName());
                    }
                    throw new COSERuntimeException("More than one COSEConfigurator defined: " + coseConfiguratorNames);
                }
                else
                {
                    LOGGER.info("Configuring COSE using {}", newCOSEConfigurator.getClass().getName());
                }
            }
            else
            {
                // Used only when neither the override nor ServiceLoader gives a configurator.
                newCOSEConfigurator = new J2SECOSEConfigurator();

                LOGGER.info("No COSEConfigurator found for J2EE, reverting to {}", newCOSEConfigurator.getClass().getName());
            }
        }

        return newCOSEConfigurator;
    }

    protected boolean isHybridMode()
    {
        return hybridMode;
    }
}
