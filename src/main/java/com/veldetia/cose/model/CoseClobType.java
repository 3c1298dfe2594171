package com.veldetia.cose.model;

import java.io.Serializable;

/**
 * CLOB implementation IF for this Core
 */
public interface CoseClobType extends CoseLob, Serializable {
	
	/**
	 * CoseClob returns null until data has been supplied.
	 */
	String getClobData();	
	
}
