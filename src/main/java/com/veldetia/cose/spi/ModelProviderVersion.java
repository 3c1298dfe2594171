/*
 * Name and version pair; AbstractModelProvider equality and hashing use only these.
 */
package com.veldetia.cose.spi;

public interface ModelProviderVersion {
	public String getName();

	public String getVersion();
}
