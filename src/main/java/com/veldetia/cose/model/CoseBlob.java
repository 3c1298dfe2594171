/*
 * Serializable holder of binary large-object data together with its MIME type and file name. The
 * byte array is cloned when stored by the constructors and setBlobData, and again on every
 * getBlobData call. The copy constructor takes whatever the source's getBlobData returns.
 * lobDataSet starts true and is carried over from the source when copying.
 */
package com.veldetia.cose.model;

/**
 * BLOB implementation for this Core
 */
public class CoseBlob implements CoseBlobType {
    
    private static final long serialVersionUID = 1L;
    private String mimeType;
    private String fileName;
    private byte[] data;
    /**
     * Starts true and setBlobData sets it true again; only the copy constructor can bring in
     * false, from its source.
     */
    private boolean lobDataSet = true;    
	
	public CoseBlob() {
		
	}
	
	public CoseBlob(byte[] blobData, String mimeType) {
		// A null array leaves data null instead of failing.
		if (blobData != null) {
			this.data = blobData.clone();
		}
		this.mimeType = mimeType;
	}
	
	public CoseBlob(byte[] blobData, String mimeType, String fileName) {
		if (blobData != null) {
			this.data = blobData.clone();
		}
		this.mimeType = mimeType;
		this.fileName = fileName;
	}
	
    /**
     * A null source gives an empty blob with lobDataSet still true. Otherwise the array is taken
     * from the source's getBlobData without a further clone here.
     */
    public CoseBlob(CoseBlobType existingBlob) {
        if (existingBlob != null) {
            this.data = existingBlob.getBlobData();
            this.mimeType = existingBlob.getMIMEType();
            this.fileName = existingBlob.getFileName();
            this.lobDataSet = existingBlob.isLobDataSet();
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
    public byte[] getBlobData() {
        return data != null ? data.clone() : null;
    }
    
    public void setBlobData(byte[] blobData) {
		// Null leaves the previous data in place, yet lobDataSet is still set to true.
		if (blobData != null) {
			this.data = blobData.clone();
		}
        this.lobDataSet = true;
    }
    
	@Override
    public boolean isLobDataSet() {
        return this.lobDataSet;
    }	
    
    @Override
    public String toString() {
		StringBuilder retString = new StringBuilder();
		retString.append("Blob [");
		retString.append("fileName=");
		if (getFileName()!=null) retString.append(getFileName());
		retString.append(", mimeType=");
		if (getMIMEType()!=null) retString.append(getMIMEType());
		retString.append(", data=");
		if (getBlobData()!=null) {
			// Arrays under 10000 bytes are decoded with the platform default charset. Larger ones
			// show only their length, so a 20000-byte array prints as [20000 bytes].
			if (getBlobData().length<10000) {
				retString.append(new String(getBlobData()));
			} else {
				retString.append("["+getBlobData().length+" bytes]");
			}
		}
		retString.append("]");	    	
    	return retString.toString();
    }    
    
	/**
	 * Returns null for null input instead of an empty blob.
	 */
	public static CoseBlob copy(final CoseBlobType existingBlob) {
    	if (existingBlob != null) {
    		return new CoseBlob(existingBlob);
    	} else {
    		return null;
    	}
    }      
	
}
