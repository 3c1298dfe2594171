package com.veldetia.cose.imp.model;

import java.io.Serializable;

/**
 * This wrapper wraps the serializable import items so that all of them
 * are written with a single protostuff schema.
 *
 */
public class SerializedImportObjectWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Typed as the marker interface so one wrapper schema can carry every kind of import item.
	 */
	private SerializableImportItem serializableImportItem;
	
	public SerializedImportObjectWrapper(SerializableImportItem serializableImportItem)
	{
		this.serializableImportItem = serializableImportItem;
	}

	public SerializableImportItem getSerializableImportItem() {
		return serializableImportItem;
	}
	
	// The default constructor is used by protostuff deserialization.
	public SerializedImportObjectWrapper() {
	}
	
}
