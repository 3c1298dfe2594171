/*
 * Base ModelProvider that loads classes with Class.forName and treats two providers as equal when
 * they share concrete class, name and version. The hash code is built from the same name and
 * version, so it agrees with equals.
 */
package com.veldetia.cose.spi;

public abstract class AbstractModelProvider implements ModelProvider {

	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		// Class.forName with one argument uses the class loader of this class, not a loader of the
		// model.
		return Class.forName(className);
	}

	@Override
	@Deprecated
	public boolean isIgnoredByUM() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing getClass means two different subclasses never match, even with equal name and
		// version.
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		AbstractModelProvider other = (AbstractModelProvider) obj;
		// Using == first makes both-null names or versions count as equal without calling equals
		// on null.
		return (getName() == other.getName() || ((getName() != null) && getName().equals(other.getName()))) && (getVersion() == other.getVersion() || ((getVersion() != null) && getVersion().equals(other.getVersion())));
	}

	@Override
	public int hashCode() {
		int prime = 13;
		int hash = 7;
		// With both name and version null the hash is 13 * (13 * 7 + 0) + 0 = 1183.
		hash = prime * hash + (this.getName() == null ? 0 : this.getName().hashCode());
		hash = prime * hash + (this.getVersion() == null ? 0 : this.getVersion().hashCode());
		return hash;
	}

}
