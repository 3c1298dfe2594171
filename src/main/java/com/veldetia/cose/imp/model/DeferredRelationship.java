package com.veldetia.cose.imp.model;

import com.dyuproject.protostuff.Tag;

import java.util.List;
import java.util.Map;

/**
 *  Represents an import object that was previously unsaved due to missing mandatory relationships.
 *  This object is just like a regular import entity but only the relationship data is important.
 */

public class DeferredRelationship implements SerializableImportItem 
{
	private static final long serialVersionUID = 1L;
	/**
	 *  The uor of the entity these relations are for.
	 */
	@Tag(1)
	String uor;
	/**
	 * Relation definition name : List of UORs
	 */
	@Tag(2)
	Map<String, List<String>> relations;
	
	/**
	 * The no-argument constructor is needed for deserialization.
	 */
	public DeferredRelationship() {}
	
	public DeferredRelationship(String uor, Map<String, List<String>> relations) {
		this.uor = uor;
		this.relations = relations;
	}

	public String getUor() {
		return uor;
	}

	public Map<String, List<String>> getRelations() {
		return relations;
	}
	
	
}
