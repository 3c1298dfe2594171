/*
 * Records one changed property: its name, the value before the change and the new value. Name and
 * previous value are fixed at construction, while the new value can be replaced later. toString
 * shows only the name.
 */
package com.veldetia.cose.model;

public class DirtyHashProperty {

	private final String propertyName;
	private final Object previousValue;
	/**
	 * The only mutable field, so repeated updates overwrite the new value while the first previous
	 * value is kept.
	 */
	private Object newValue;

	public DirtyHashProperty (String propertyName, Object previousValue, Object newValue){
		this.propertyName = propertyName;
		this.previousValue = previousValue;
		this.newValue = newValue;
	}

	/**
	 * @return the previousValue
	 */
	public Object getPreviousValue() {
		return previousValue;
	}

	/**
	 * @return the propertyName
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * @return the newValue
	 */
	public Object getNewValue() {
		return newValue;
	}

	/**
	 * @param newValue the newValue to set
	 */
	public void setNewValue(Object newValue) {
		this.newValue = newValue;
	}

	@Override
	public String toString() {
		return propertyName;
	}

}
