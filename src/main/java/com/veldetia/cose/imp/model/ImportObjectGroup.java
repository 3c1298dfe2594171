package com.veldetia.cose.imp.model;

import com.dyuproject.protostuff.Tag;

import java.util.List;

/**
 * Represents a group of import objects which were grouped based on their mutual dependency.
 *
 */
public class ImportObjectGroup implements SerializableImportItem
{
	private static final long serialVersionUID = 1L;

	@Tag(1)
	List<ImportObject> objects;
	
	public ImportObjectGroup()
	{
	    
	}
	
	/**
	 * The list is stored by reference, keeping the caller's object order.
	 */
	public ImportObjectGroup(List<ImportObject> objects) 
	{
		this.objects = objects;
	}

	public List<ImportObject> getObjects() {
		return objects;
	}
	
	
}
