package com.veldetia.cose.model;

import com.veldetia.cose.annotations.Generated;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

/**
 *  
 *  This class defines the entity information like class name, the relevant many-to-one properties 
 *  which uniquely identifies the entity. 
 *
 */
@FlexEntity
public class EntityMetaData {

	// Entity class for which the meta data is derived
	@FlexTransient
	private Class<? extends InventoryEntity> entityClass;

	@FlexTransient
	@XmlTransient
	@Generated
	private Map<String,String> relationHashProperties;
	
	@FlexTransient
	@XmlTransient
	@Generated
	private Map<String,String> relationHURProperties;
	
	@FlexTransient
	@XmlTransient
	@Generated
	private Set<String> compositeParentRelations;
	
	@FlexTransient
	@XmlTransient
	@Generated
	private Set<String> discrepantRelations;
	
	@FlexTransient
	@XmlTransient
	@Generated
	private Set<String> compositeChildRelations;
	
	@FlexTransient
	@XmlTransient
	@Generated
	private Map<String,String> localUniqueConstraintProperties;
	
	public EntityMetaData(Class<? extends InventoryEntity> entityClass, Map<String,String> hashProperties, 
						  Map<String,String> hurProperties, Set<String> compositeParentRelations, 
						  Set<String> discrepantRelations, Map<String,String> localUniqueConstraintProperties) {

		this.entityClass = entityClass;
		this.relationHashProperties = hashProperties;
		this.relationHURProperties = hurProperties;
		this.compositeParentRelations = compositeParentRelations;
		this.discrepantRelations = discrepantRelations;
		this.compositeChildRelations = Collections.<String>emptySet();
		this.localUniqueConstraintProperties = localUniqueConstraintProperties;
	}
	
	public EntityMetaData(Class<? extends InventoryEntity> entityClass, Map<String,String> hashProperties, 
						  Map<String,String> hurProperties, Set<String> compositeParentRelations, 
						  Set<String> discrepantRelations, Set<String> compositeChildRelations, Map<String,String> localUniqueConstraintProperties) {

		this.entityClass = entityClass;
		this.relationHashProperties = hashProperties;
		this.relationHURProperties = hurProperties;
		this.compositeParentRelations = compositeParentRelations;
		this.discrepantRelations = discrepantRelations;
		this.compositeChildRelations = compositeChildRelations;
		this.localUniqueConstraintProperties = localUniqueConstraintProperties;
	}

	public Class<? extends InventoryEntity> getEntityClass() {
		return entityClass;
	}

	public Map<String,String> getRelationHashProperties() {
		return relationHashProperties;
	}
	
	public Map<String,String> getRelationHURProperties() {
		return relationHURProperties;
	}

	public Set<String> getCompositeParentRelations() {
		return compositeParentRelations;
	}
	
	public Set<String> getDiscrepantRelations() {
		return discrepantRelations;
	}
	
	public Set<String> getCompositeChildRelations() {
		return compositeChildRelations;
	}
	
	public Map<String,String> getLocalUniqueConstraintProperties() {
		return localUniqueConstraintProperties;
	}
	
}
