/*
 * Holds the descriptive and validation metadata for one attribute: its name, description, type,
 * alias, category, read-only flag, bound and pattern constraints, and enumeration settings. The
 * category drives the is* predicates. It has no plain setter, so only the six-argument
 * constructor, setStaticEnumeration and setDynamicEnumeration assign it. The validation fields are
 * normally set together through setValidationConstraints. The static enumeration array itself is
 * cloned on the way in and on the way out.
 */
package com.veldetia.cose.model;

import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexTransient;

@FlexEntity
public class AttributeMetaData {
	private String attributeName;
    private String attributeDescription;
    @FlexTransient
    private Class<?> attributeType;
    /**
     * Bounds are kept as strings, so no numeric or date parsing happens in this class.
     */
    private String minValue;
    private String maxValue;
    private String alias;
    /**
     * Null until the six-argument constructor or one of the enumeration setters assigns it.
     */
    private AttributeCategory attributeCategory;
    private AttributeDefinedType attributeDefinedType;
    private boolean readOnly;
    private boolean mandatoryField;
    private boolean futureConstraint;
    private boolean pastConstraint;
    private String regexMatch;
    private String enumName;                                    //Dynamic Enumeration name
    @FlexTransient
    private Class<?> enumType;                                  //Dynamic Enumeration Enum Class
    /**
     * Set together with the enum name and type by setDynamicEnumeration.
     */
    private boolean mandatoryEnumeration;
    
    private Object[] staticEnumList;					//Static Enumeration List
    
    public AttributeMetaData() { }
    
    /**
     * Leaves the category null, so every is* predicate returns false until a category is assigned.
     */
    public AttributeMetaData(String attributeName) {
        this.setAttributeName(attributeName);
    }
    
    public AttributeMetaData(String attributeName, boolean readOnly) {
        this.setAttributeName(attributeName);
        this.setReadOnly(readOnly);
    }
    
    /**
     * Among the constructors, only this one sets the category.
     */
    public AttributeMetaData(String attributeName, String attributeDescription, Class<?> attributeType, String alias,
    		AttributeCategory attributeCategory, boolean readOnly) {
        this.setAttributeName(attributeName);
        this.setAttributeDescription(attributeDescription);
        this.setAttributeType(attributeType);
        this.setAlias(alias);
        // Assigned directly because the class exposes no setter for the category.
        this.attributeCategory=attributeCategory;
        this.setReadOnly(readOnly);
    }

	/**
	 * Overwrites all six validation fields in one call, including with null strings and false
	 * flags, so any value the caller omits is cleared rather than kept.
	 */
	public void setValidationConstraints(String minValue, String maxValue, boolean mandatoryField, String regexMatch, boolean futureConstraint, boolean pastConstraint) {
        this.setMinValue(minValue);
        this.setMaxValue(maxValue);
        this.setMandatoryField(mandatoryField);
        this.setRegexMatch(regexMatch);
        this.setFutureConstraint(futureConstraint);
        this.setPastConstraint(pastConstraint);
	}

    public void setAttributeDefinedType(AttributeDefinedType attributeDefinedType) {
       this.attributeDefinedType=attributeDefinedType;
    }
	
    public AttributeDefinedType getAttributeDefinedType() {
		return attributeDefinedType;
	}

	/**
	 * The category comes from the caller and is not forced to STATIC_ENUMERATION, so
	 * isStaticEnumeration is true only if the caller passes that constant.
	 */
	public void setStaticEnumeration(Object[] validValues, AttributeCategory attributeCategory) {
        // A null list leaves any previously stored list in place, because setStaticEnumList
        // ignores null.
        this.setStaticEnumList(validValues);
        this.attributeCategory=attributeCategory;

	}
	
	/**
	 * As with the static variant, the category is taken as given. isDynamicEnumeration therefore
	 * depends on the caller passing DYNAMIC_ENUMERATION.
	 */
	public void setDynamicEnumeration(String enumName, Class<?> enumType, AttributeCategory attributeCategory, boolean mandatoryEnumeration) {
        this.setEnumName(enumName);
        this.setEnumType(enumType);
        this.attributeCategory=attributeCategory;
        this.setMandatoryEnumeration(mandatoryEnumeration);

	}
	
	/**
	 * Calls equals on the constant, so a null category yields false instead of throwing; the other
	 * category predicates below follow the same pattern.
	 */
	public boolean isStaticEnumeration() {
		return AttributeCategory.STATIC_ENUMERATION.equals(attributeCategory);
	}
	
	public boolean isDynamicEnumeration() {
		return AttributeCategory.DYNAMIC_ENUMERATION.equals(attributeCategory);
	}
	
	public boolean isCollection() {
		return AttributeCategory.COLLECTION.equals(attributeCategory);
	}
	
	public boolean isEmbedded() {
		return AttributeCategory.EMBEDDED.equals(attributeCategory);
	}
	
	public boolean isDerived() {
		return AttributeCategory.DERIVED.equals(attributeCategory);
	}
	
	public boolean isBasic() {
		return AttributeCategory.BASIC.equals(attributeCategory);
	}	
	
    public String getAttributeName() {
        return this.attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeDescription() {
        return attributeDescription;
    }

    public void setAttributeDescription(String attributeDescription) {
        this.attributeDescription = attributeDescription;
    }

    public Class<?> getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(Class<?> attributeType) {
        this.attributeType = attributeType;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Returns null for objects built with the no-argument, one-argument or two-argument
     * constructors until an enumeration setter runs.
     */
    public AttributeCategory getAttributeCategory() {
        return attributeCategory;
    }
	
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isMandatoryField() {
        return mandatoryField;
    }

    public void setMandatoryField(boolean mandatoryField) {
        this.mandatoryField = mandatoryField;
    }

    public boolean isFutureConstraint() {
        return futureConstraint;
    }

    public void setFutureConstraint(boolean futureConstraint) {
        this.futureConstraint = futureConstraint;
    }

    public boolean isPastConstraint() {
        return pastConstraint;
    }

    public void setPastConstraint(boolean pastConstraint) {
        this.pastConstraint = pastConstraint;
    }

    public String getRegexMatch() {
        return regexMatch;
    }

    public void setRegexMatch(String regexMatch) {
        this.regexMatch = regexMatch;
    }

    public String getEnumName() {
        return enumName;
    }

    public void setEnumName(String enumName) {
        this.enumName = enumName;
    }

    public Class<?> getEnumType() {
        return enumType;
    }

    public void setEnumType(Class<?> enumType) {
        this.enumType = enumType;
    }

    public boolean isMandatoryEnumeration() {
        return mandatoryEnumeration;
    }

    public void setMandatoryEnumeration(boolean mandatoryEnumeration) {
        this.mandatoryEnumeration = mandatoryEnumeration;
    }
	
    /**
     * Returns a shallow copy: reordering or replacing entries in the result leaves the stored list
     * unchanged, but the element objects themselves are shared.
     */
    public Object[] getStaticEnumList() {
    	return staticEnumList!=null?staticEnumList.clone():null;
    }

    public void setStaticEnumList(Object[] staticEnumList) {
    	// Null is ignored instead of clearing the field, so once a list has been stored it can be
    	// replaced but not removed through this setter.
    	if (staticEnumList!=null) {
    		this.staticEnumList = staticEnumList.clone();
    	}
	}
	
}
