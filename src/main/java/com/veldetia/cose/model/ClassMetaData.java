package com.veldetia.cose.model;

import com.veldetia.cose.annotations.Generated;
import com.veldetia.cose.utils.UORParamString;
import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

@FlexEntity
public class ClassMetaData {

	@FlexTransient
	@XmlTransient
	@Generated
	private Map<String, RelationMetaData> relationMetaData;
	@FlexTransient
	@XmlTransient
	@Generated
	private Map<String, AttributeMetaData> attributeMetaData;
	private String classAlias;
	private String classDescription;	
	@FlexTransient
	private Class<? extends DomainObject> concreteClass;
	private boolean instantiable;	

	private boolean dynamicEnum;	
    private boolean hasOwnKey;
	
	private Map<UORParamString, UniqueKeyMetaData>  uniqueKeyMetaData;

    public ClassMetaData(){
    }

	public ClassMetaData(
			final Class<? extends DomainObject> concreteClass,
			boolean instantiable,
			final Map<String, RelationMetaData> relationMetaData,
			final Map<String, AttributeMetaData> attributeMetaData,
			String classAlias, 
			String classDescription, 
			Map<UORParamString, UniqueKeyMetaData> uniqueKey,
			boolean isDynamicEnum, 
			boolean hasOwnKey
	) 			
{
		this.concreteClass = concreteClass;
		this.relationMetaData = relationMetaData;
		this.attributeMetaData = attributeMetaData;
		this.classAlias = classAlias;
		this.classDescription = classDescription;
		this.instantiable = instantiable;
		this.uniqueKeyMetaData = uniqueKey;
		this.dynamicEnum = isDynamicEnum;
		this.hasOwnKey = hasOwnKey;
	}
		
	public Class<? extends DomainObject> getConcreteClass() {
		return concreteClass;
	}
	
	public Map<String, RelationMetaData> getRelationMetaData() {
		return relationMetaData;
	}

	public Map<String, AttributeMetaData> getAttributeMetaData(){
		return attributeMetaData;
	}
	
	public String getClassAlias() {
		return classAlias;
	}

	public void setClassAlias(String classAlias) {
		this.classAlias = classAlias;
	}

	public String getClassDescription() {
		return classDescription;
	}

	public void setClassDescription(String classDescription) {
		this.classDescription = classDescription;
	}

	public boolean isInstantiable() {
		return instantiable;
	}
	
	public boolean isDynamicEnum() {
		return dynamicEnum;
	}

	public boolean isHasOwnKey() {
		return hasOwnKey;
	}
	
	public Map<UORParamString, UniqueKeyMetaData> getUniqueKeyMetaData(){
		return uniqueKeyMetaData;
	}
}
