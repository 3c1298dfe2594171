package com.veldetia.cose.imp.model;

import com.dyuproject.protostuff.Tag;

import java.util.List;
import java.util.Map;

/**
 *  Represents an import object.
 *
 */

public class ImportObject implements SerializableImportItem
{
	/**
	 * Changing this value makes data written with Java serialization under the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = 2L;
	/**
	 *  The uor of the entity this attribute list is for.
	 */
	@Tag(1)
	String uor;
	/**
	 * The attribute definition name : List of ImportAttributeValue objects.
	 * Note: a list of values is used here, because an attribute can be multivalued.
	 */
	@Tag(2)
	Map<String, List<ImportAttributeValue>> attributes;
	/**
	 * Relation definition name : List of UORs
	 */
	@Tag(3)
	Map<String, List<String>> relations;
	
	/**
	 * Used by deserialization.
	 */
	public ImportObject()
	{
	    
	}
	
	/**
	 * The maps are stored by reference, so later changes made by the caller show through the
	 * getters.
	 */
	public ImportObject(String uor, Map<String, List<ImportAttributeValue>> attributes, Map<String, List<String>> relations)
	{
		this.uor = uor;
		this.attributes = attributes;
		this.relations = relations;
	}

	public String getUor() {
		return uor;
	}

	public Map<String, List<ImportAttributeValue>> getAttributes() {
		return attributes;
	}

	public Map<String, List<String>> getRelations() {
		return relations;
	}
}
