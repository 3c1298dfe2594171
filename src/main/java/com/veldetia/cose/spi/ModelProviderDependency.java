/*
 * Holds a model's name and version copied from a ModelProviderVersion, and orders, compares and
 * hashes dependencies by name first, then by version.
 */
package com.veldetia.cose.spi;

/**
 * The name and version of a model, by which model providers are looked up
 */
public class ModelProviderDependency implements ModelProviderVersion, Comparable<ModelProviderDependency> {

	private final String name;
	private final String version;

	public ModelProviderDependency(ModelProviderVersion nameAndVersion) {
		this.name = nameAndVersion.getName();
		this.version = nameAndVersion.getVersion();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public int compareTo(ModelProviderDependency other) {
		int result = compare(name, other.name);
		return result != 0 ? result : compare(version, other.version);
	}

	/**
	 * Null sorts before any string and two nulls are equal, so a missing name or version compares
	 * without throwing; e.g. compare(null, "1") returns -1.
	 */
	private static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return a.compareTo(b);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal exactly when compareTo returns 0, which agrees with hashCode because both use the
		// same two fields.
		return obj instanceof ModelProviderDependency && compareTo((ModelProviderDependency) obj) == 0;
	}

	@Override
	public int hashCode() {
		int prime = 13;
		int hash = 7;
		hash = prime * hash + (name == null ? 0 : name.hashCode());
		hash = prime * hash + (version == null ? 0 : version.hashCode());
		return hash;
	}

	@Override
	public String toString() {
		return name + " " + version;
	}
}
