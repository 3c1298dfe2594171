/*
 * Adds two query settings to the base request: a flag for querying all open branches, which starts
 * false, and the existence state of the versioned objects wanted.
 */
package com.veldetia.cose.utils.versions;

import com.veldetia.cose.utils.vo.QueryRequest;

/**
 * Extension of {@link QueryRequest} for querying versioned objects.
 */
public class VersionedQueryRequest extends QueryRequest {

	private static final long serialVersionUID = -732339413951183450L;

	private boolean queryAllOpenBranches;

	/**
	 * Starts as EXISTING_ONLY, so deleted objects are left out unless the setter changes it; a
	 * null passed to the setter is stored as given.
	 */
	private VersionedObjectExistenceState objectExistenceState = VersionedObjectExistenceState.EXISTING_ONLY;

	public void setQueryAllOpenBranches(boolean queryAllBranches) {
		this.queryAllOpenBranches = queryAllBranches;
	}

	public boolean isQueryAllOpenBranches() {
		return queryAllOpenBranches;
	}

	public VersionedObjectExistenceState getObjectExistenceState() {
		return objectExistenceState;
	}

	public void setObjectExistenceState(VersionedObjectExistenceState objectExistenceState) {
		this.objectExistenceState = objectExistenceState;
	}
}
