package com.veldetia.cose.imp.model;

import com.dyuproject.protostuff.Tag;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *  Represents the metadata of the import XML that contains relevant information about the import.
 *
 */
public class ImportMetadata implements SerializableImportItem 
{
	private static final long serialVersionUID = 1L;
	/**
	 * The name of the current import process.
	 */
	@Tag(1)
	private String name;
	/**
	 *  The source system that is using the import feature and sent the data.
	 */
	@Tag(2)
	private String source;
	/**
	 *  The date the import was created.
	 */
	@Tag(3)
	private Date createdDate;
	/**
	 *  The name of the current Application Model the XML is created for.
	 */
	@Tag(4)
	private String modelName;
	/**
	 *  The version of the current Application Model the XML is created for.
	 */
	@Tag(5)
	private String modelVersion;
	
	/**
	 * Tags 6 to 8 follow the original five; a new field takes a new tag number, and existing
	 * numbers are never reused.
	 */
	@Tag(6)
	private Map<String, String> properties;
	
	@Tag(7)
	private String cosePluginsVersion;
	
	@Tag(8)
	private Map<String, String> models;
	
	public ImportMetadata() {}
	
	/**
	 * Neither the plugins version nor the models map is set here, so models falls back to
	 * modelName and modelVersion.
	 */
	public ImportMetadata(String name, String source, Date createdDate, String modelName, String modelVersion, Map<String, String> properties)
	{
		this.name = name;
		this.source = source;
		this.createdDate = createdDate;
		this.modelName = modelName;
		this.modelVersion = modelVersion;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public String getSource() {
		return source;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setCOSEPluginsVersion(String cosePluginsVersion) {
		this.cosePluginsVersion = cosePluginsVersion;
	}
	
	public String getCOSEPluginsVersion() {
		return cosePluginsVersion;
	}
	
	/**
	 * Created lazily, so this never returns null, and entries added to the returned map are kept.
	 */
	public Map<String, String> getProperties() {
		if (properties == null) {
			properties = new HashMap<>();
		}
		return properties;
	}
	
	public void setModels(Map<String, String> models){
	    this.models = models;
	}
	
	/**
	 * When unset, the map is built once from modelName and modelVersion and then cached. It stays
	 * empty unless both are non-null, e.g. "M" and "1" give {M=1}.
	 */
	public Map<String, String> getModels() {
	    if (models == null) {
	        models = new HashMap<>();
	        if(modelName != null && modelVersion != null) {
	            models.put(modelName, modelVersion);
	        }
	    }
	    return models;
	}
}
