package com.veldetia.cose.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Element order follows propOrder, with jarLocation before ui, not the field declaration order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "realmType", propOrder = { "alias", "startupGroup",
        "domainManagerProviderClass", "realmProperties", "model", "jarLocation", "ui" })
public class RealmType {

	// Repeated alias elements. The list is empty when none are present.
	protected List<String> alias;
	protected List<String> startupGroup;
	@XmlElement(required = true)
	protected String domainManagerProviderClass;
	protected PropertiesType realmProperties;
	protected List<ModelType> model;
    // The element is named "UI" in upper case. The accessors are getUI and setUI.
    @XmlElement(name = "UI")
	protected UserInterfaceType ui;
    // Repeated jarLocation elements. The getter is pluralised as getJarLocations, but the XML name
    // is singular.
    protected List<JarLocationType> jarLocation;
	// name is required by the schema only, so it may still be null.
	@XmlAttribute(required = true)
	protected String name;
	// An absent attribute reads as false in isInitialiseOnStartup.
	@XmlAttribute
	protected Boolean initialiseOnStartup;

	public List<String> getAlias() {
		if (alias == null) {
			alias = new ArrayList<String>();
		}
		return this.alias;
	}

	public List<String> getStartupGroup() {
		if (startupGroup == null) {
			startupGroup = new ArrayList<String>();
		}
		return this.startupGroup;
	}

	/**
	 * Gets the value of the domainManagerProviderClass property
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDomainManagerProviderClass() {
		return domainManagerProviderClass;
	}

	/**
	 * Sets the value of the domainManagerProviderClass property
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDomainManagerProviderClass(String value) {
		this.domainManagerProviderClass = value;
	}

	/**
	 * Gets the value of the realmProperties property
	 * 
	 * @return possible object is {@link PropertiesType }
	 * 
	 */
	public PropertiesType getRealmProperties() {
		return realmProperties;
	}

	/**
	 * Sets the value of the realmProperties property
	 * 
	 * @param value
	 *            allowed object is {@link PropertiesType }
	 * 
	 */
	public void setRealmProperties(PropertiesType value) {
		this.realmProperties = value;
	}

	/**
	 * Gets the value of the model property
	 * 
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a set method
	 * for the model property.
	 * 
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getModel().add(newItem);
	 * </pre>
	 * 
	 * 
	 * Objects of the following type(s) are allowed in the list
	 * {@link ModelType }
	 * 
	 * 
	 */
	public List<ModelType> getModel() {
		if (model == null) {
			model = new ArrayList<ModelType>();
		}
		return this.model;
	}

	/**
	 * Gets the value of the ui property.
	 * 
	 * @return possible object is {@link UserInterfaceType }
	 * 
	 */
    public UserInterfaceType getUI() {
		return ui;
	}

    public List<JarLocationType> getJarLocations() {
           if (jarLocation == null) {
               jarLocation = new ArrayList<JarLocationType>();
           }
           return this.jarLocation;
    }

	/**
	 * Sets the value of the ui property.
	 * 
	 * @param value
	 *            allowed object is {@link UserInterfaceType }
	 * 
	 */
    public void setUI(UserInterfaceType value) {
		this.ui = value;
	}

	/**
	 * Gets the value of the name property
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the initialiseOnStartup property
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isInitialiseOnStartup() {
		if (initialiseOnStartup == null) {
			return false;
		} else {
			return initialiseOnStartup;
		}
	}

	/**
	 * Sets the value of the initialiseOnStartup property
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setInitialiseOnStartup(Boolean value) {
		this.initialiseOnStartup = value;
	}

	// The probe model is only compared, never added. A match depends on ModelType.equals, because
	// List.contains uses it. Calling this also creates the empty model list if it was absent.
	public boolean containsModel(String modelName, String modelVersion) {
		ModelType searchModel = new ModelType();
		searchModel.setName(modelName);
		searchModel.setVersion(modelVersion);

		return getModel().contains(searchModel);
	}

}
