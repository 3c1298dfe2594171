/*
 * Registry that JAXB uses to create the binding classes of this package when it unmarshals
 * configuration XML. Each method returns a new instance with no fields set; list fields stay null
 * until their getters create them.
 */
package com.veldetia.cose.configuration.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	/**
	 * JAXB needs a public no-argument constructor to instantiate the registry itself.
	 */
	public ObjectFactory() {
	}

	public UserInterfaceRelatedType createUserInterfaceRelatedType() {
		return new UserInterfaceRelatedType();
	}

	public UserInterfaceProductTableColumnType createUserInterfaceProductTableColumnType() {
		return new UserInterfaceProductTableColumnType();
	}

	public ModelType createModelType() {
		return new ModelType();
	}

	public UserInterfaceRelatedTableType createUserInterfaceRelatedTableType() {
		return new UserInterfaceRelatedTableType();
	}

	public ImportType createImportType() {
		return new ImportType();
	}

	public UserInterfaceType createUserInterfaceType() {
		return new UserInterfaceType();
	}

	public DiscrepanciesPropertyType createDiscrepanciesPropertyType() {
		return new DiscrepanciesPropertyType();
	}

	/**
	 * Property is a static nested class, so it is created without any PropertiesType instance.
	 */
	public PropertiesType.Property createPropertiesTypeProperty() {
		return new PropertiesType.Property();
	}

	public UserInterfaceProductType createUserInterfaceProductType() {
		return new UserInterfaceProductType();
	}

	public UserInterfaceProductTablesType createUserInterfaceProductTablesType() {
		return new UserInterfaceProductTablesType();
	}

	public UserInterfaceProductTableType createUserInterfaceProductTableType() {
		return new UserInterfaceProductTableType();
	}

	/**
	 * The new Configuration's subConfigurations list starts empty and, being XmlTransient, is
	 * never read from or written to XML.
	 */
	public Configuration createConfiguration() {
		return new Configuration();
	}

	public UserInterfaceRelatedTablesType createUserInterfaceRelatedTablesType() {
		return new UserInterfaceRelatedTablesType();
	}

	/**
	 * A fresh RealmType reports false for isInitialiseOnStartup until that attribute is set.
	 */
	public RealmType createRealmType() {
		return new RealmType();
	}

	public UserInterfaceProductsType createUserInterfaceProductsType() {
		return new UserInterfaceProductsType();
	}

	public UserInterfaceProductTableColumnsType createUserInterfaceProductTableColumnsType() {
		return new UserInterfaceProductTableColumnsType();
	}

	public PropertiesType createPropertiesType() {
		return new PropertiesType();
	}

	public DataSecurityPermissionRoutingType createDataSecurityPermissionRoutingType() {
		return new DataSecurityPermissionRoutingType();
	}

	public DataSecurityRouteType createDataSecurityRouteType() {
		return new DataSecurityRouteType();
	}

	public DataSecurityTargetType createDataSecurityTargetType() {
		return new DataSecurityTargetType();
	}

	public DataSecurityObjectType createDataSecurityObjectType() {
		return new DataSecurityObjectType();
	}

}
