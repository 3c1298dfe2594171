/*
 * Wraps an '&'-separated parameter string, so that strings holding the same parameters in any
 * order compare equal.
 */
package com.veldetia.cose.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UORParamString {
	
	private String theString;
	
	/**
	 * Constructor
	 * @param theString
	 */
	public UORParamString(String theString) {
		this.theString = theString;
	}

	/**
	 * TODO: test for collisions!
	 */
	@Override
	public int hashCode() {
		String[] thisSplit = theString.split("&");
		int hash = 1;
		
		for (String str : thisSplit) {
			// Summing segment hashes makes the result independent of parameter order.
			hash = hash + str.hashCode();
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof UORParamString))
			return false;
		UORParamString other = (UORParamString) obj;
		
		String[] thisSplit = theString.split("&");
		String[] otherSplit = other.theString.split("&");

		if (thisSplit.length != otherSplit.length)
			return false;
		
		List<String> thisList = new ArrayList<String>(Arrays.asList(thisSplit));
		List<String> otherList = new ArrayList<String>(Arrays.asList(otherSplit));
		
		// Duplicate segments are not tallied, so "a&a&b" equals "a&b&b".
		return thisList.containsAll(otherList) && otherList.containsAll(thisList);
	}	
}
