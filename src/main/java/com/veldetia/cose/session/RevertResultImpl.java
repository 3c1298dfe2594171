/*
 * Holds the outcome of a revert: the branch created by the revert, the reasons mapped to their
 * exceptions, and the result code, all set once in the constructor and read back through the
 * getters.
 */
package com.veldetia.cose.session;

import com.veldetia.cose.versions.Branch;

import java.util.Map;

/**
 * Version tree revert operation result
 *
 */

public class RevertResultImpl implements RevertResult {

	private Branch revertBranch;
	private Map<String, Exception> reasonsWithExceptions;
	private ResultCode resultCode;

	public RevertResultImpl(Branch revertBranch, Map<String, Exception> reasonsWithExceptions, ResultCode resultCode) {
		this.revertBranch = revertBranch;
		this.reasonsWithExceptions = reasonsWithExceptions;
		this.resultCode = resultCode;
	}

	@Override
	public Map<String, Exception> getReasonsWithExceptions() {
		return this.reasonsWithExceptions;
	}

	@Override
	public boolean hasErrors() {
		// Errors are judged only by the map having entries, not by resultCode, so the map must not
		// be null; an empty map reports no errors even with FAILURE.
		return !this.reasonsWithExceptions.isEmpty();
	}

	@Override
	public Branch getRevertBranch() {
		return this.revertBranch;
	}

	@Override
	public ResultCode getResultCode() {
		return this.resultCode;
	}

}
