/*
 * Collects the relation fields of the entity class linked to a domain class and answers lookups by
 * field name. The constructor reads the static ENTITY_CLASS field declared on the domain class's
 * direct superclass. It then walks that entity class and its superclasses and records one
 * RelationProperty per annotated relation field.
 */
package com.veldetia.cose.utils;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.utils.vo.RelationProperty;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 
 * Parses domain's entity relation and stores relations into a list which can be retrieved.
 */
@Deprecated
public class RelationLookup {

	private List<RelationProperty> relationPropertyList;
	/**
	 * Matched against annotation simple names, so any annotation type with one of these names
	 * counts, whatever its package.
	 */
	private List<String> relationTypeList = Arrays.asList("OneToOne", "OneToMany", "ManyToOne", "ManyToMany");

	@SuppressWarnings("unchecked")
	public <T extends DomainObject> RelationLookup(Class<T> domainClass) throws IllegalArgumentException {
    	try{
    		relationPropertyList = new ArrayList<RelationProperty>();
    		Class<? extends InventoryEntity> entityClass = null;
    		// A missing field, or a domain class without a superclass, ends in the catch below and
    		// becomes an IllegalArgumentException.
    		Field entityClassField = domainClass.getSuperclass().getDeclaredField("ENTITY_CLASS");
    		try{
    			entityClassField.setAccessible(true);
    			// Passing null reads the field as static; a null value gives an empty field set
    			// and so no relations.
    			entityClass = (Class<? extends InventoryEntity>)entityClassField.get(null);
    		}finally{
    			entityClassField.setAccessible(false);
    		}
	    	for (Field field : getFields(entityClass)) {
	    		filterRelation(field);
	    	}
    	}catch(Exception e){
    		throw new IllegalArgumentException(e);
    	}
    }

	public List<RelationProperty> getAllRelations() {
		return relationPropertyList;
	}
	
	/**
	 * Linear scan returning the first match or null; a field shadowed in a subclass can share a
	 * name with its superclass field.
	 */
	public RelationProperty getRelation(String relationName){
		for (RelationProperty relProp : relationPropertyList) {
			if(relProp.getRelationName().equals(relationName)){
				return relProp;
			}
		}
		return null;
	}

	/**
	 * Only the first relation annotation on a field is recorded; the foreign-key flag is always
	 * false and the cascade list always empty.
	 */
	private void filterRelation(Field field) throws IllegalArgumentException{
		boolean hasForeignKey = false;
		List<String> cascadeTypes = new ArrayList<String>();
		
		try {
			for (Annotation annotation : field.getAnnotations()) {
				String annotationName = annotation.annotationType().getSimpleName();
				
				if (relationTypeList.contains(annotationName)) {
					String relationName = field.getName();
					int lastDot = annotationName.lastIndexOf('.');
					if (lastDot != -1) {
						annotationName = annotationName.substring(lastDot + 1);
					}
					String cardinality = annotationName;
					
					String fieldClassName = "";
					Type type = field.getGenericType();
					if (type instanceof Class) {
					    fieldClassName = ((Class<?>) type).getName();
					} else if (type instanceof ParameterizedType) {
					    ParameterizedType paramTypes = (ParameterizedType) type;
					    // The last type argument wins, so List<X> yields X and Map<K,V> yields V;
					    // a wildcard or type variable fails the cast and is rethrown as
					    // IllegalArgumentException.
					    for (Type actualType : paramTypes.getActualTypeArguments()) {
					        fieldClassName = ((Class<?>) actualType).getName();
					    }
					}
					String entityClassName = fieldClassName;
					
					RelationProperty relProp = new RelationProperty(entityClassName, relationName, cardinality, hasForeignKey, cascadeTypes, null);
					relationPropertyList.add(relProp);
					return;
				}
			}
		}catch(Exception e){
        	throw new IllegalArgumentException(e);
        }
	}
	
	/**
	 * Stops before Object; the result is a hash set, so the order of the relation list is not
	 * fixed.
	 */
	private Set<Field> getFields(Class<?> entityClass) {
		Set<Field> fields = new HashSet<Field>();
		Class<?> localEntityClass = entityClass;
		
		while (localEntityClass != null && localEntityClass != Object.class) {
			fields.addAll(Arrays.asList(localEntityClass.getDeclaredFields()));
			localEntityClass = localEntityClass.getSuperclass();
		}
		
		return fields;
	}
}
