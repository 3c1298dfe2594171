package com.veldetia.cose.imp.model;

import com.dyuproject.protostuff.Tag;

/**
 *  Marks the start of a transaction boundary: the import items that follow it, up to the next one, are imported in one transaction.
 *
 */
public class TransactionBoundary implements SerializableImportItem
{
	private static final long serialVersionUID = 1L;
	/**
	 *  The name of the transaction boundary.
	 */
	@Tag(1)
	String name;
	/**
	 *  The number of objects in the transaction boundary.
	 */
	@Tag(2)
	int objectCount;

	/**
	 * name and objectCount are written under tags 1 and 2. Changing these numbers breaks reading
	 * items that were already written.
	 */
	public TransactionBoundary() {}

	public TransactionBoundary(String name, int objectCount) {
		this.name = name;
		this.objectCount = objectCount;
	}

	public String getName() {
		return name;
	}

	public int getObjectCount() {
		return objectCount;
	}
}
