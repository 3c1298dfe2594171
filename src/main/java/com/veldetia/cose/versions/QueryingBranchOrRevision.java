package com.veldetia.cose.versions;

import com.veldetia.cose.session.DomainManager;

/**
 * This class is a helper class to store / restore the querying context (i.e. querying branch or querying revision)
 * for the current thread
 *
 *
 */
public class QueryingBranchOrRevision {
	/**
	 * The branch assigned the current thread
	 */
	private final Branch queryingBranch;
	/**
	 * The revision assigned the current thread
	 */
	private final Revision queryingRevision;

	/**
	 * Snapshots the current branch and revision once; later changes on the manager do not alter
	 * this object.
	 */
	public QueryingBranchOrRevision(DomainManager domainManager) {
		queryingBranch = domainManager.getQueryingBranch();
		queryingRevision = domainManager.getQueryingRevision();
	}

	public Branch getQueryingBranch() {
		return queryingBranch;
	}

	public Revision getQueryingRevision() {
		return queryingRevision;
	}

	/**
	 * Set the querying revision, or the querying branch if there is no revision, on the current thread
	 */
	public void setQueryingBranchOrRevision(DomainManager domainManager) {
		// A revision takes precedence over the branch; when both were null, the branch is set to
		// null.
		if(getQueryingRevision() != null) {
			domainManager.setQueryingRevision(getQueryingRevision());
		}else {
			domainManager.setQueryingBranch(getQueryingBranch());
		}
	}
}
