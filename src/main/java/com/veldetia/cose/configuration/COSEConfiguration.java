package com.veldetia.cose.configuration;

import java.util.Enumeration;
import java.util.Properties;

/**
 * One level in a chain of configurations. Lookups fall back to the parent, and a key set on a
 * child hides the parent's value.
 */
public abstract class COSEConfiguration {
	
	/**
	 * A reference to the parent configuration 
	 */
	private COSEConfiguration parentConfiguration;
	/**
	 * The properties of this instance.  We should not access this directly, as we should always 
	 * inherit properties from the parent too.
	 */
	private Properties properties = new Properties();

	/**
	 * Create an instance of COSE configuration (can only be called from classes in this package - i.e. 
	 * the subclasses...)
	 */
	COSEConfiguration(final COSEConfiguration parentConfiguration, final Properties properties) {
		// A null parent marks the root of the chain.
		this.parentConfiguration = parentConfiguration;
		// Copies entries into this level's own set; null or empty input adds nothing.
		setProperties(properties);
	}
	
	COSEConfiguration getParentConfiguration() {
		return this.parentConfiguration;
	}
	
	/**
	 * Get a property (including inherited from its parents)
	 */
	public final String getProperty(final String propertyName) {
		// Only keys set on this level count here. Otherwise the search walks up to the root and
		// returns null if no level has the key.
		if (properties.containsKey(propertyName)) {
			return properties.getProperty(propertyName);
		}
		
		if (parentConfiguration != null) {
			return parentConfiguration.getProperty(propertyName);
		}
		
		return null;
	}
	
	public final COSEConfiguration setProperty(final String propertyName, final String propertyValue) {
		// Properties is a Hashtable, so a null name or value throws NullPointerException.
		properties.setProperty(propertyName, propertyValue);
		return this;
	}
	
	public final COSEConfiguration setProperties(final Properties properties) {
		// Existing keys with the same name are overwritten, and keys not in the input are kept.
		mergeProperties(this.properties, properties);
		return this;
	}
	
	/**
	 * @return All of the properties available to this configuration (including all properties that it inherits from
	 * its parents (if any).
	 */
	public final Properties getProperties() {
		// Built fresh on each call, parent first and then own entries, so this level wins.
		// Changing the result does not affect the configuration.
		final Properties mergedProperties = new Properties();
		if (parentConfiguration != null) {
			mergeProperties(mergedProperties, parentConfiguration.getProperties());
		}
		mergeProperties(mergedProperties, this.properties);
		return mergedProperties;
	}
	
	private final Properties mergeProperties(final Properties targetProperties, final Properties sourceProperties) {
		if ((sourceProperties == null) || (sourceProperties.isEmpty())) {
			return targetProperties;
		}
		
		@SuppressWarnings(value={"unchecked"})
        final Enumeration<String> propertyNames = (Enumeration<String>) sourceProperties.propertyNames();
		while (propertyNames.hasMoreElements()) {
			final String propertyName = propertyNames.nextElement();
			final String propertyValue = sourceProperties.getProperty(propertyName);
			targetProperties.setProperty(propertyName, propertyValue);
		}
		
		return targetProperties;
	}
	
	public boolean getBooleanProperty(String propertyName, boolean defaultValue) {
		String propertyValue = this.getProperty(propertyName);
		
		return isTrue(propertyValue, defaultValue);
	}

	/**
	 * For example, " Yes " becomes "yes", which is true. "false" and "on" are false, and null or
	 * blank input returns defaultValue.
	 */
	public static boolean isTrue(String value, boolean defaultValue) {
		if (value != null) {
			String tmpValue = value.trim().toLowerCase();
			if (tmpValue.length() > 0) {
				return (tmpValue.startsWith("t") || tmpValue.startsWith("y"));
			}
		}
		return defaultValue;
	}

}
