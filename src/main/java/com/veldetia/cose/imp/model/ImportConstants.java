/*
 * Option keys and values for an import: ImportMode with CreateOnly or CreateUpdate, and
 * RelationMode with AddOnly or DeleteMissing.
 */
package com.veldetia.cose.imp.model;

public class ImportConstants
{
	public static final String IMPORT_MODE = "ImportMode";
	public static final String CREATE_ONLY = "CreateOnly";
	public static final String CREATE_UPDATE = "CreateUpdate";
	
	public static final String RELATION_MODE = "RelationMode";
	public static final String ADD_ONLY = "AddOnly";
	public static final String DELETE_MISSING = "DeleteMissing";
}
