/*
 * Accessors shared by the blob and clob value types.
 */
package com.veldetia.cose.model;

public interface CoseLob {

	public static final String LOB_DATA_DETACHED = "lobDataDetached";

	String getMIMEType();
	
	String getFileName();	
	
	boolean isLobDataSet();
	
}
