package com.veldetia.cose.model;

import java.io.Serializable;
import java.util.Map;

public interface UniqueKeyElement extends Serializable {
		
	/**
	 * Implementations are Serializable, so any state they keep must be serializable too.
	 */
	public Map<String,Object> getUniqueKeyParameters();
}
