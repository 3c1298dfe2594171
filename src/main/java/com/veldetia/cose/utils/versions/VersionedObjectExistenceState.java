package com.veldetia.cose.utils.versions;

/**
 * This enumeration defines, what kind of versioned objects should be queried:
 * <UL>
 * <LI>{@link #EXISTING_ONLY}
 * <LI>{@link #EXISTING_OR_DELETED}
 * <LI>{@link #DELETED_ONLY}
 * </UL>
 */
public enum VersionedObjectExistenceState {

	/**
	 * Each constant carries its name in lower case, returned by
	 * getVersionedObjectExistenceState().
	 */
	EXISTING_ONLY("existing_only"),
	EXISTING_OR_DELETED("existing_or_deleted"),
	DELETED_ONLY("deleted_only"),
	;

	private String versionedObjectExistenceState;

	private VersionedObjectExistenceState(String versionedObjectExistenceState) {
		this.versionedObjectExistenceState = versionedObjectExistenceState;
	}

	public String getVersionedObjectExistenceState() {
		return versionedObjectExistenceState;
	}

}
