package com.veldetia.cose.model;

import java.io.Serializable;

/**
 * BLOB implementation IF for this Core
 */
public interface CoseBlobType extends CoseLob, Serializable {
        
	/**
	 * CoseBlob returns a fresh copy of the array on every call.
	 */
	byte[] getBlobData();
	
}
