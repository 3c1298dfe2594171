/*
 * Holds the namespace prefix, the namespace URI and the element and attribute names for the import
 * XML as plain string constants. The class has no behaviour, so renaming a value here changes the
 * name used by every piece of code that reads or writes through that constant.
 */
package com.veldetia.cose.imp;

public class Constants
{
	public static final String PREFIX = "cose-import";
	/**
	 * Kept as an exact string, so it must match the namespace of the documents being read
	 * character for character.
	 */
	public static final String URI = "http://www.vendor.example/schemas/cose/import/2012.1";
	
	public static final String IMPORT = "import";
	public static final String IMPORT_DATA = "importData";
	public static final String IMPORT_DETAILS = "importDetails";
	public static final String ID = "id";
	
	public static final String SOURCE = "source";
	public static final String CREATED_DATE = "createdDate";
	public static final String MODEL_NAME = "modelName";
	public static final String MODEL_VERSION = "modelVersion";
	public static final String MODEL = "model";
	public static final String VERSION = "version";
	public static final String PROPERTY = "property";
	
	public static final String TRANSACTION_BOUNDARY = "transactionBoundary";
	public static final String OBJECT = "object";
	public static final String UOR = "uor";
	public static final String ATTRIBUTE = "attribute";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String MIME_TYPE = "mimeType";
	
	public static final String RELATIONSHIP = "relationship";
	public static final String RELATION = "relation";
}
