package com.veldetia.cose.ws;

import com.veldetia.cose.exceptions.COSEWebServiceException;
import com.veldetia.cose.model.DomainObject;

import java.util.Map;

public interface WebServiceWorker {

	/** 
	 * Creates an object from the given parameter map.
	 *
	 * @param p parameter name / value pairs
	 * @return the created object
	 * @throws COSEWebServiceException if the object cannot be created
	 */
	public abstract DomainObject createObject(Map<String, String> p)
			throws COSEWebServiceException;

	/**
	 * Takes the same parameter map as createObject, plus mapped_task_id. Failures are reported as
	 * COSEWebServiceException.
	 */
	public abstract DomainObject updateObject(String mapped_task_id,
			Map<String, String> p) throws COSEWebServiceException;	
		
}
