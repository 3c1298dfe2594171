/*
 * Pairs a name with an untyped value; both are fixed at construction and only read through the
 * getters.
 */
package com.veldetia.cose.utils;

/**
 * One named value of a UOR
 */
public class NameValuePair {

	private final String name;
	private final Object value;

	public NameValuePair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
