package com.veldetia.cose.imp.preprocessor.serialization;

import com.veldetia.cose.imp.model.ImportMetadata;
import com.veldetia.cose.imp.preprocessor.model.TransactionBoundary;

/**
 * Writes import data to an output stream.
 * It serializes the import objects under a transaction boundary one by one.
 * Implementations are NOT thread-safe, and should not be used across multiple threads to avoid data corruption.
 * 
 */
public interface Serializer
{
	
	/**
	 * Serializes (i.e. writes) the given import metadata to the output stream.
	 * 
	 * @param importMetadata	the import metadata to write.
	 */
	void serialize(ImportMetadata importMetadata);
	/**
	 * Serializes the objects belonging to the transaction boundary.
	 */
	void serialize(TransactionBoundary transactionBoundary);
	/**
	 * Closes all streams and releases all resources.
	 */
	void close();
}
