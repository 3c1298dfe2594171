package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB binds the fields directly and ignores the accessors. propOrder fixes the
 * element order on marshal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "systemProperties", "realm", "importVar" })
@XmlRootElement(name = "Configuration")
public class Configuration {

	protected PropertiesType systemProperties;

	@XmlElement(required = true)
	protected List<RealmType> realm;

	// The XML element is "import". The field needs another name because import is a Java keyword.
	@XmlElement(name = "import")
	protected List<ImportType> importVar;

	// This list is never read from or written to XML. It is filled only through
	// addSubConfiguration.
	@XmlTransient
	private List<Configuration> subConfigurations = new ArrayList<Configuration>();

	/**
	 * Gets the value of the systemProperties property
	 * 
	 * 
	 */
	public PropertiesType getSystemProperties() {
		return systemProperties;
	}

	/**
	 * Sets the value of the systemProperties property
	 * 
	 * 
	 */
	public void setSystemProperties(PropertiesType value) {
		this.systemProperties = value;
	}

	/**
	 * 
	 * 
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a set method
	 * for the realm property.
	 * 
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRealm().add(newItem);
	 * </pre>
	 * 
	 * 
	 * Objects of the following type(s) are allowed in the list
	 * {@link RealmType }
	 * 
	 * 
	 */
	public List<RealmType> getRealm() {
		// The list is created on first access, so callers never see null, even when the element
		// was absent.
		if (realm == null) {
			realm = new ArrayList<RealmType>();
		}
		return this.realm;
	}

	/**
	 * 
	 * 
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a set method
	 * for the import property.
	 * 
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getImport().add(newItem);
	 * </pre>
	 * 
	 * 
	 * Objects of the following type(s) are allowed in the list
	 * {@link ImportType }
	 * 
	 * 
	 */
	public List<ImportType> getImport() {
		if (importVar == null) {
			importVar = new ArrayList<ImportType>();
		}
		return this.importVar;
	}

	public void addSubConfiguration(Configuration configuration) {
		subConfigurations.add(configuration);
	}

	// This returns the live list, not a copy.
	public List<Configuration> getSubConfigurations() {
		return subConfigurations;
	}
}
