/*
 * Checked exception whose public string constants give fixed message texts for realm lookup
 * failures in a Cose-Configuration file and for a missing password; each constructor passes its
 * arguments unchanged to Exception, so message and cause behave as in any exception.
 */
package com.veldetia.cose.encryptor.exceptions;

public class ConfigObfuscatorException extends Exception{

	/**
	 * Fixed version id for Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	public static final String MULTIPLE_REALMS_EXC = "More than one realm was found in the given Cose-Configuration file. Please specify the target Realm";
	public static final String NO_REALMS_EXC = "No realms were found in the given Cose-Configuration file";
	public static final String NO_REALM_PROPERTIES = "No RealmProperties were found for Realm";
	public static final String NO_REALM_WITH_NAME_EXC = "No realm with given name exists in this Cose-Configuration file";
	public static final String NO_PASSWORD_INPUT_EXC = "No password was supplied to obfuscate";

	public ConfigObfuscatorException() {
		super();
	}

	public ConfigObfuscatorException(String message) {
		super(message);
	}

	public ConfigObfuscatorException(Throwable t) {
		super(t);
	}

	public ConfigObfuscatorException(String message, Throwable t) {
		super(message, t);
	}
}
