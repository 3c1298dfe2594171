/*
 * Keeps an ordered list of name-value pairs; the list-taking constructor stores the caller's own
 * list, so add and addFirst change that list.
 */
package com.veldetia.cose.utils;

import java.util.LinkedList;
import java.util.List;

public class UORPairs {

	public List<NameValuePair> uorList;
	
	public UORPairs () {
		uorList = new LinkedList<NameValuePair>();
	}
	
	public UORPairs (List<NameValuePair> uorNVPs) {
		uorList = uorNVPs;
	}
	
	public List<NameValuePair> getUORList () {
		return uorList;
	}
	
	public void add (NameValuePair uorNVP) {
		uorList.add(uorNVP);
	}
	
	public void addFirst (NameValuePair uorNVP) {
		uorList.add(0,uorNVP);
	}
}
