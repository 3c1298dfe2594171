package com.veldetia.cose.utils;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.InvalidUORException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class to represent a string UORObject in a more binary form
 * 
 * 
 */
public class UORObject {

	public static final String UOR_ENCODING_SCHEME = "UTF-8";
	
	public static final int UOR_SCHEME_NAME_LENGTH = "cose://".length();
	
	private static final char UOR_KEY_SEPERATOR = '.';
	/**
	 * Dots in parameter keys become this character in the stored keys. uorArranged turns them back
	 * into dots.
	 */
	private static final char QUERY_KEY_SEPERATOR = '$';
	protected String uor;
	protected Map<String, String> parameterMap;
	/**
	 * Keys are stored in '$' form. Values stay as written in the UOR unless the constructor was
	 * asked to decode them.
	 */
	protected Map<String, String> unencodedParameterMap = new HashMap<String, String>();
	protected String className;
	protected Class<?> domainClass;
	protected COSERealm realm;
	
	private boolean loadClass = true;
	
	private String uorArranged;

	/**
	 * Constructor
	 * 
	 * @param uor
	 * @throws InvalidUORException
	 * @throws ClassNotFoundException
	 */
	public UORObject(String uor) throws InvalidUORException, ClassNotFoundException {
		this(null,uor, true, false);
	}
	
	/**
	 * Constructor
	 * @param realm
	 * @param uor
	 * @throws InvalidUORException
	 * @throws ClassNotFoundException
	 */
	public UORObject(COSERealm realm, String uor) throws InvalidUORException, ClassNotFoundException {
		this(realm, uor, true, false);
	}

	/**
	 * Constructor
	 * @param uor
	 * @param bLoadClass
	 * @throws InvalidUORException
	 * @throws ClassNotFoundException
	 */
	public UORObject(String uor, boolean bLoadClass)
			throws InvalidUORException, ClassNotFoundException 
	{
		this(null, uor, bLoadClass, false);
	}
	
	public UORObject(String uor, boolean bLoadClass, boolean decodeUORValues)
			throws InvalidUORException, ClassNotFoundException 
	{
		this(null, uor, bLoadClass, decodeUORValues);
	}

	/**
	 * Constructor
	 * @param realm
	 * @param uor
	 * @param bLoadClass
	 * @throws InvalidUORException
	 * @throws ClassNotFoundException
	 */
	protected UORObject(COSERealm realm, String uor, boolean bLoadClass, boolean decodeUORValues)
		throws InvalidUORException, ClassNotFoundException 
	{
			// These fields must be set before parseUOR runs, because it reads realm and loadClass.
			this.realm = realm;
			this.uor = uor;
			this.loadClass = bLoadClass;
			parseUOR(uor, decodeUORValues);
	}

	//TODO: add checking that it is single izen  uor WITH ';' sep
	// Now checks for '.' separators and not ';' - need to check !!!
	@SuppressWarnings("unchecked")
	  //need to split by ';'? three should be only one ?class param, so suggest to split k,v by '&'
	private void parseUOR(String uor, boolean decodeUORValues) throws InvalidUORException, ClassNotFoundException {
		// checks for the first part 'cose://
		if (!uor.startsWith("cose://")) {
			throw new InvalidUORException(MessageFormat.format("UOR incorrectly formatted. Expected to start with {0} for UOR \"{1}\"", new Object[]{"cose://", uor}));
		}
		
		// finds the querystring position
		int questionMarkPos = uor.indexOf('?');
		if (questionMarkPos == -1) {
			throw new InvalidUORException(MessageFormat.format("UOR incorrectly formatted. Expected to find class name and parameters for UOR \"{0}\"", 
					                                           new Object[]{uor}));
		}
		// to get the className: from the position 7 upto the '?'-1 
		className = uor.substring(UOR_SCHEME_NAME_LENGTH, questionMarkPos);
		if (loadClass) {
			try {
				// With no realm, Class.forName resolves through the class loader that defined
				// UORObject.
				if (realm == null) {
					domainClass = Class.forName(className);
				}
				else {
					// The class is initialized on load, and each parse builds a new realm loader
					// inside doPrivileged.
					domainClass = Class.forName(className, true, 
				        AccessController.doPrivileged(new PrivilegedAction<COSEEntityClassLoader>() {
				        	@Override
							public COSEEntityClassLoader run () {
				        		return new COSEEntityClassLoader(realm, 
				        				Thread.currentThread().getContextClassLoader());
			        		}
				        })	
					);
				}
			} catch (ClassNotFoundException e) {
				// A missing class surfaces as InvalidUORException rather than
				// ClassNotFoundException.
				throw new InvalidUORException("Domain class cannot be found (" + className + ")", e);
			}
		}
		
		// gets the query string
		String keyValuePairs = uor.substring(questionMarkPos + 1);
		if ( (keyValuePairs == null) || (keyValuePairs.length() < 1) || (keyValuePairs.indexOf('?') > -1)) {
			throw new InvalidUORException(MessageFormat.format("UOR incorrectly formatted. Expected to find class name and parameters for UOR \"{0}\"", 
	                                                          new Object[] {uor}));
		}
		
		String key;
		String value;
		int ampersandPos;
		
		// CHECK for multi-value keys ?? 
		// split by main parameters 'a=b&c=d&e=f...'
		
		do {
			// split key/value pairs
			// CHECK - multi separtor for mulitples vs. sing sep
			ampersandPos = keyValuePairs.indexOf('&');    
			// The first '=' must come before the first '&'. "a&b=1" fails because '=' is at 3 and
			// '&' is at 1. A trailing '&' leaves an empty remainder, which then fails for lack of
			// '='.
			int equalsPos = keyValuePairs.indexOf('=');
			
            // checks for all the parameters are correctly defined
			if (equalsPos == -1 || ( equalsPos > ampersandPos && ampersandPos != -1)) {
				throw new InvalidUORException(MessageFormat.format("UOR incorrectly formatted. Badly defined parameter {0} for UOR \"{1}\"", 
						                                           new Object[] {ampersandPos == -1 ? keyValuePairs : keyValuePairs.substring(0, ampersandPos), uor}));
			}
            // for the key and value add it to the params map until the ampersand,or to the end
			 
			key = formatParamKey(keyValuePairs.substring(0, equalsPos));
			if (ampersandPos > -1) {
				value = keyValuePairs.substring(equalsPos + 1, ampersandPos);
			}
			else {
				value = keyValuePairs.substring(equalsPos + 1);
			}
			
			// Empty values ("a=") and values holding a second '=' ("a=b=c") are rejected.
			if (value.length() == 0 || value.indexOf('=') > -1) {
				throw new InvalidUORException(MessageFormat.format("UOR incorrectly formatted. Badly defined parameter {0} for UOR \"{1}\"", 
		                                                           new Object[] {ampersandPos == -1 ? keyValuePairs : keyValuePairs.substring(0, ampersandPos), 
		                                                        		         uor}));
			}
			if(decodeUORValues)
				value = COSEURLEncoder.decodeURLValue(value);
			// A repeated key overwrites the earlier value, so the last occurrence wins. "a.b" and
			// "a$b" land on the same key.
			unencodedParameterMap.put(key, value);
			
			
			if (ampersandPos > -1) {
				keyValuePairs = keyValuePairs.substring(ampersandPos+1);
			}
			else {
				break;
			}
		} while (ampersandPos > -1);
		
			 List<String> sortList = new ArrayList<String>(unencodedParameterMap.keySet());
			 
			 if(unencodedParameterMap.size()>1)
				 Collections.sort(sortList);
			 StringBuilder strParam = new StringBuilder();
			 String paramValue;
			 int i=0;
			 for(String paramKey:sortList){
				 if(i>0)
					 strParam.append("&");
				 paramValue= unencodedParameterMap.get(paramKey);
				 strParam.append((paramKey.contains(String.valueOf(QUERY_KEY_SEPERATOR)) ? paramKey.replace(QUERY_KEY_SEPERATOR, UOR_KEY_SEPERATOR) : paramKey)+"="+paramValue);
				 i++;
			 }
			 uorArranged = uor.substring(0,questionMarkPos+1) + strParam.toString();
		 
	}
	
	public Class getDomainClass() {
		return domainClass;
	}

	public String getClassName() {
		return className;
	}
	
	/**
	 * Loads any named class by the same realm rule as the domain class. With a realm, each call
	 * builds a new realm loader without doPrivileged.
	 */
	public Class getDomainClass(String domainClassName) throws InvalidUORException {
		try {
			if (realm == null) {
				return Class.forName(domainClassName);
			}
			else {
				return Class.forName(domainClassName, true, 
						new COSEEntityClassLoader(realm, Thread.currentThread().getContextClassLoader())
				);
			}
		} catch (ClassNotFoundException e) {
			throw new InvalidUORException("Domain class cannot be found (" + domainClassName + ")", e);
		}
	}
	
	public Map<String, String> getParameterMap(boolean includeClasses) {
		// Decoded values are built on the first call and cached. Later changes to
		// unencodedParameterMap are not seen.
		if (parameterMap == null) {
			parameterMap = new HashMap<String, String>();
			for (Map.Entry<String, String> unencodedEntry : unencodedParameterMap.entrySet()) {
				parameterMap.put(unencodedEntry.getKey(), COSEURLEncoder.decodeURLValue(unencodedEntry.getValue()));
			}
		}
		
		// Callers get a copy, so dropping class keys below or editing the result leaves the cache
		// intact.
		Map<String,String> map = new HashMap<String,String>(parameterMap);
		
		if (!includeClasses) {
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				// This is a case-sensitive suffix match, so "class", "item$class" and "subclass"
				// are all dropped.
				if (entry.getKey().endsWith("class")) {
					it.remove();
				}
			}
		}
		
		return map;
	}
	
	public Map<String, String> getParameterMap() {
		return getParameterMap(true);
	}

	public String getUOR() {
		return uor;
	}

	/**
	 * Uses the same fields as equals, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((className == null) ? 0 : className.hashCode());
		result = prime
				* result
				+ ((unencodedParameterMap == null) ? 0 : unencodedParameterMap
						.hashCode());
		return result;
	}

	/**
	 * Only className and the parsed parameters count. Realm, the raw UOR text and parameter order
	 * do not, so "?a=1&b=2" and "?b=2&a=1" are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof UORObject))
			return false;
		UORObject other = (UORObject) obj;
		if (className == null) {
			if (other.className != null)
				return false;
		} else if (!className.equals(other.className))
			return false;
		if (unencodedParameterMap == null) {
			if (other.unencodedParameterMap != null)
				return false;
		} else if (!unencodedParameterMap.equals(other.unencodedParameterMap))
			return false;
		return true;

	}
	
	/**
	 * Accepts dot separated values for param names and converts it into a $ separated
	 * format. The first letter of each part is upper cased only if the letter after it
	 * is upper case, otherwise it is lower cased. For ex: bankAccount.owner.street is
	 * returned as bankAccount$owner$street
	 * @param paramName
	 * @return
	 */
	private String formatParamKey(String paramName) {
		int dotPos = -1;
		int nextDotPos;

		StringBuilder formattedParamName = new StringBuilder();

		//If no . is found then no further processing
		do {
			nextDotPos = paramName.indexOf(UOR_KEY_SEPERATOR, dotPos+1);
			// A key with no dot is returned untouched, case included.
			if (dotPos == -1 && nextDotPos == -1) {
				return paramName;
			}
			
			// partEnd is the index of the part's second character. A one-character part is always
			// lowercased.
			int partEnd = Math.min(dotPos+2, paramName.length());
			// "a.uRL" and "a.URL" both give "a$URL" because 'R' is upper case. "a.Name" gives
			// "a$name", and "Name.x" gives "name$x".
			if (partEnd < paramName.length() && Character.isUpperCase(paramName.charAt(partEnd)) ) { //This is for CompatibiltyName params using . separators
				formattedParamName.append(paramName.substring(dotPos+1, partEnd).toUpperCase());
			}
			else {
				formattedParamName.append(paramName.substring(dotPos+1, partEnd).toLowerCase());
			}

			if ( (nextDotPos != -1) && (nextDotPos != dotPos)) {
				formattedParamName.append(paramName.substring(dotPos+2, nextDotPos));
				formattedParamName.append(QUERY_KEY_SEPERATOR);
			} else {
				formattedParamName.append(paramName.substring(partEnd));
			}

			dotPos = nextDotPos;

		} while (dotPos > -1);

		return formattedParamName.toString();
	}

	public String getUorArranged() {
		return uorArranged;
	}
	
	
}
