/*
 * Checked exception for failing to open or save a Cose-Configuration file or for finding a realm
 * without a name; the constants supply those message texts and the constructors forward to
 * Exception unchanged.
 */
package com.veldetia.cose.encryptor.exceptions;

public class ConfigWorkerException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final String NO_FILE_EXC = "Failed to open a Cose-Configuration file";
	public static final String NAMELESS_REALM_EXC = "Found a Realm with no name";
	public static final String SAVE_EXC = "Failed to save the Cose-Configuration file";

	public ConfigWorkerException() {
		super();
	}

	public ConfigWorkerException(String message) {
		super(message);
	}

	public ConfigWorkerException(Throwable t) {
		super(t);
	}

	public ConfigWorkerException(String message, Throwable t) {
		super(message, t);
	}

}
