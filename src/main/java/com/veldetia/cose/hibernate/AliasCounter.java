package com.veldetia.cose.hibernate;

/**
 * This class implements generator of unique aliases for SQL statements. <br>
 * Typical usage of this class is following: <br>
 * <code>alias = aliasCounter.getNext()</code> 
 */
public class AliasCounter {

	private char charCounter = 'a';
	private int numCounter = 0;
	private String currentAlias = null;
	
	/**
	 * Gets the current alias.
	 * @return String, current alias.
	 */
	public String getCurrent() {
		// Stays null until getNext is first called.
		return currentAlias;
	}
	
	/**
	 * Creates next alias for SQL statement.
	 * @return String, newly generated alias.
	 */
	public String getNext() {
		// The first call yields "a" without advancing the letter, so the sequence starts at "a".
		if (currentAlias == null) {
			currentAlias = Character.toString(charCounter);
		} else {
			if (charCounter != 'z') {
				charCounter++;
			} else {
				// After 'z' the letter wraps to 'a' and the numeric suffix grows, so "z" is
				// followed by "a1", and "z1" by "a2".
				charCounter = 'a';
				numCounter++;
			}
			
			StringBuilder str = new StringBuilder();
			str.append(charCounter);
			if (numCounter > 0) {
				str.append(numCounter);
			}
			currentAlias = str.toString(); 
		}
		
		return currentAlias;
	}
	
}
