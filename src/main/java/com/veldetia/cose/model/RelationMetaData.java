package com.veldetia.cose.model;

import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.util.List;

/**
 * Represent the data model of a relation (ModelClass field) that needs to be
 * available at the client side.
 */
@FlexEntity
public class RelationMetaData {

	// the name of the relation field
	private String relationName;
	
	// category of the relation field
	private RelationCategory relationCategory;
	
	// relation multiplicity
	private RelationMultiplicity relationMultiplicity;
	
	// the name of the opposite Relation
	private String otherRelationName;

	// cardinality (if direction is unknown - multiplicity is unknown)
	private String cardinality;
	
	private boolean hasForeignKey;

	// Is Uni-Directional
	private boolean isUniDirectional;
	
	// the list of supported update cascade types
	private List<String> cascadeTypes;
	
	// the related Class that is needed if a relation field'Class is declared
	// with Integer type but with object-entity mapping we want to know to
	// related object Class in order to be able to handle it in the client
	@FlexTransient
	private Class<? extends DomainObject> relatedClass;

	// is Inherited
	private boolean isInherited;

	/**
	 * Leaves every field null or false until the setters are called.
	 */
	public RelationMetaData() {
	}

	/**
	 * Arguments come in a different order from the fields; multiplicity goes through its setter.
	 */
	public RelationMetaData(Class<? extends DomainObject> relatedClass,
			String fieldName, RelationCategory type, String cardinality,
			RelationMultiplicity multiplicity, boolean hasForeignKey, List<String> cascadeTypes, String otherRelationName, boolean isUniDirectional, boolean isInherited) {
		this.relationName = fieldName;
		this.relationCategory = type;
		this.cardinality = cardinality;
		this.hasForeignKey = hasForeignKey;
		this.cascadeTypes = cascadeTypes;
		this.relatedClass = relatedClass;
		this.otherRelationName = otherRelationName;
		this.setRelationMultiplicity(multiplicity);
		this.isUniDirectional = isUniDirectional;
		this.isInherited = isInherited;
	}

	public String getRelationName() {
		return relationName;
	}

	/**
	 * Named "relation type" but reads and writes the relation category field.
	 */
	public RelationCategory getRelationType() {
		return relationCategory;
	}
	
	public void setRelationType(RelationCategory relationCategory) {
		this.relationCategory = relationCategory;
	}

	public String getCardinality() {
		return cardinality;
	}

	public boolean getHasForeignKey() {
		return hasForeignKey;
	}
	
	public List<String> getCascadeTypes() {
		return cascadeTypes;
	}

	public Class<? extends DomainObject> getRelatedClass() {
		return relatedClass;
	}
	
	/**
	 * Sets relatedClass despite the different name.
	 */
	public void setRelationClass(Class<? extends DomainObject> relatedClass) {
		this.relatedClass = relatedClass;
	}

	public String getOtherRelationName() {
		return otherRelationName;
	}

	public RelationMultiplicity getRelationMultiplicity() {
		return relationMultiplicity;
	}

	public void setRelationMultiplicity(RelationMultiplicity relationMultiplicity) {
		this.relationMultiplicity = relationMultiplicity;
	}

	/**
	 * Only the two Zero* multiplicities are optional, so a null multiplicity counts as mandatory.
	 */
	public boolean isMandatory() {
		return (this.relationMultiplicity != RelationMultiplicity.ZeroToOne && this.relationMultiplicity != RelationMultiplicity.ZeroToMany);
	}
	
	/**
	 * A null multiplicity counts as not multiple; for other values this matches
	 * RelationMultiplicity.isToMany().
	 */
	public boolean isMultiple() {
		return (this.relationMultiplicity == RelationMultiplicity.ZeroToMany || this.relationMultiplicity == RelationMultiplicity.OneToMany);
	}
	
	public boolean isUniDirectional() {
		return isUniDirectional;
	}

	public boolean isInherited() {
		return isInherited;
	}
}
