package com.veldetia.cose.session;

import com.veldetia.cose.versions.Branch;

import java.util.Map;

/**
 * Results of a session version tree revert operation
 *
 */

public interface RevertResult {
	
	/**
	 * Result code of the session operation
	 * <ul>
	 *  <li> {@link ResultCode#SUCCESS SUCCESS} if the operation was successfully concluded</li>
	 *  <li> {@link ResultCode#FAILURE FAILURE} otherwise. If a failure occurred, a list of the exceptions and reasons are available in the {@link #getReasonsWithExceptions() getReasonsWithExceptions}</li>
	 * </ul>
	 * @return The result code
	 */
	public ResultCode getResultCode();
	
	/**
	 * Return a list of the reasons (and the associated exceptions if any) that lead to the operation failure. 
	 * Only relevant if the operation result code is {@link ResultCode#FAILURE FAILURE}.
	 * @return The map containing the <b>reasons (keys)</b> and the associated <b>exceptions (values)</b>.
	 */
	public Map<String, Exception> getReasonsWithExceptions();
	
	/**
	 * Check if the operation failed, and if a failure occurred, a list of the exceptions and reasons are available in the {@link #getReasonsWithExceptions() getReasonsWithExceptions}. 
	 *   
	 * @return <kbd>true</kbd> if errors occurred, <kbd>false</kbd> otherwise.
	 */
	public boolean hasErrors();
	
	/**
	 * Get the new branch that has been created as result of the revert. Only available if not merge-revert is conducted. 
	 * @return The {@link Branch} object if a new branch was created with the revert, <kbd>null</kbd> otherwise. 
	 */
	public Branch getRevertBranch();
	
	/**
	 * The result codes for a session revert.
	 */
	public enum ResultCode {
		/**
		 * Successful revert
		 */
		SUCCESS,
		/**
		 * Failed revert
		 */
		FAILURE
	}
}
