package com.veldetia.cose.session;

import java.util.List;

/**
 * Results of a version tree validation
 *
 */

public interface ValidationResult {
    public ResultCode getResultCode();
    public List<String> getReasons();
    /**
     * Separate from RevertResult.ResultCode despite the same constants, so values of one cannot be
     * used as the other.
     */
    public enum ResultCode {
    	SUCCESS,
    	FAILURE;
    }
}
