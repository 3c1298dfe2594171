/*
 * Forwards the four Hibernate Mapping lookups (identifier generator factory, identifier type,
 * identifier property name and referenced property type) to an inner mapping, without changing
 * arguments or results.
 */
package com.veldetia.cose.hibernate.utils;

import org.hibernate.MappingException;
import org.hibernate.engine.Mapping;
import org.hibernate.id.factory.IdentifierGeneratorFactory;
import org.hibernate.type.Type;

public class WrappedMapping implements Mapping {

	private final Mapping innerMapper;

	/**
	 * There is no null check: a null innerMapper is stored and fails with a NullPointerException
	 * only on the first lookup.
	 */
	public WrappedMapping(Mapping innerMapper) {
		super();
		this.innerMapper = innerMapper;
	}

	public IdentifierGeneratorFactory getIdentifierGeneratorFactory() {
		return innerMapper.getIdentifierGeneratorFactory();
	}

	public Type getIdentifierType(String className) throws MappingException {
		return innerMapper.getIdentifierType(className);
	}

	public String getIdentifierPropertyName(String className) throws MappingException {
		return innerMapper.getIdentifierPropertyName(className);
	}

	public Type getReferencedPropertyType(String className, String propertyName) throws MappingException {
		return innerMapper.getReferencedPropertyType(className, propertyName);
	}

}
