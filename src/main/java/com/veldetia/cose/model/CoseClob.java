/*
 * Serializable holder of character large-object data together with its MIME type and file name,
 * mirroring the blob type. The String is stored as is without copying, since strings are
 * immutable. lobDataSet starts true, setClobData sets it true again, and the copy constructor
 * takes it from the source.
 */
package com.veldetia.cose.model;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * CLOB implementation for this Core
 */
@FlexEntity
public class CoseClob implements CoseClobType {
    
    private static final long serialVersionUID = 1L;
    private String mimeType;
    private String fileName;
    private String data;
    private boolean lobDataSet = true;
	
	public CoseClob() {
		
	}
	
	public CoseClob(String clobData, String mimeType) {
		this.data = clobData;
		this.mimeType = mimeType;
	}
	
	public CoseClob(String clobData, String mimeType, String fileName) {
		this.data = clobData;
		this.mimeType = mimeType;
		this.fileName = fileName;
	}
	
    /**
     * A null source yields an empty clob with lobDataSet true; otherwise all four values come from
     * the source's getters.
     */
    public CoseClob(CoseClobType existingClob) {
        if (existingClob != null) {
            this.data = existingClob.getClobData();
            this.mimeType = existingClob.getMIMEType();
            this.fileName = existingClob.getFileName();
            this.lobDataSet = existingClob.isLobDataSet();
        }
    }	
	
	@Override
	public String getMIMEType() {
		return mimeType;
	}
	
	public void setMIMEType(String mimeType) {
		this.mimeType = mimeType;
	}	
	
	@Override
	public String getFileName() {
		return fileName;
	}

	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
		
	@Override
	public String getClobData() {
		return data;
	}

	/**
	 * Unlike the blob setter, null is stored here and clears the data, while lobDataSet still
	 * becomes true.
	 */
	public void setClobData(String clobData) {
		this.data = clobData;
        this.lobDataSet = true;
	}
	
	@Override
	public boolean isLobDataSet() {
        return this.lobDataSet;
    }
  	
	@Override
    public String toString() {
		StringBuilder retString = new StringBuilder();
		retString.append("Clob [");
		retString.append("fileName=");
		if (getFileName()!=null) retString.append(getFileName());
		retString.append(", mimeType=");
		if (getMIMEType()!=null) retString.append(getMIMEType());
		retString.append(", data=");
		if (getClobData()!=null) {
			// Text shorter than 10000 chars is printed whole. Longer text is cut to its first
			// 10000 chars followed by the remaining count, so 10250 chars print the first 10000,
			// then " + 250 chars...".
			if (getClobData().length()<10000) {
				retString.append(new String(getClobData()));
			} else {
			   retString.append(getClobData().substring(0,10000)+" + "+(getClobData().length()-10000)+" chars...");
			}
		}
		retString.append("]");	    	
    	return retString.toString();
    }
	
	/**
	 * Returns null for null input; any other source goes through the copy constructor.
	 */
	public static CoseClob copy(final CoseClobType existingClob) {
    	if (existingClob != null) {
    		return new CoseClob(existingClob);
    	} else {
    		return null;
    	}
    }    
	
}
