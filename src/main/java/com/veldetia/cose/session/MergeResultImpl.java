/*
 * Keeps a result code and failure reasons as a map from message to exception; getReasons returns a
 * new list of the keys.
 */
package com.veldetia.cose.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeResultImpl implements MergeResult {
	private ResultCode resultCode;
	private Map<String, Exception> reasons;

	/**
	 * Each string becomes both the key and the message of a new Exception, so duplicate reasons
	 * collapse into one entry.
	 */
	public MergeResultImpl(ResultCode resultCode, List<String> reasons) {
		this.resultCode = resultCode;
		this.reasons = new HashMap<String, Exception>();
		for (String reason : reasons) {
			this.reasons.put(reason, new Exception(reason));
		}
	}

	/**
	 * Stores the given map itself, and getExceptionsWithReasons returns that same map.
	 */
	public MergeResultImpl(ResultCode resultCode, Map<String, Exception> exceptions) {
		this.resultCode = resultCode;
		this.reasons = exceptions;
	}

	@Override
	public ResultCode getResultCode() {
		return resultCode;
	}

	@Override
	public List<String> getReasons() {
		return new ArrayList<String>(reasons.keySet());
	}

	@Override
	public Map<String, Exception> getExceptionsWithReasons() {
		return reasons;
	}
}
