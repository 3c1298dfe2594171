package com.veldetia.cose.session;

import java.util.List;
import java.util.Map;

/**
 * Interface for representing and querying the result or a merge. This result
 * will contain a resultCode and the reasons in the event of a failure.
 * 
 */
public interface MergeResult {

	/**
	 * Possible result codes of the merge operation.
	 */

	public enum ResultCode {
		SUCCESS,

		FAILURE
	}

	/**
	 * Get the status of the merge operation, SUCCESS or FAILURE.
	 * 
	 * @return ResultCode
	 */
	public ResultCode getResultCode();

	/**
	 * The reasons for the failure if the resultCode is set to FAILURE
	 * 
	 * @return Strings indicating the reasons for failure
	 */
	public List<String> getReasons();

	/**
	 * Keys are the reason texts returned by getReasons, and each maps to the exception behind it.
	 */
	public Map<String, Exception> getExceptionsWithReasons();
}
