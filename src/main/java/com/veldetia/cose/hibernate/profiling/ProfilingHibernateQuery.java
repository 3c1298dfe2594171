/*
 * Wraps a Hibernate Query so that list, uniqueResult and executeUpdate are each recorded as a
 * named request in a ProfilingSession. All other calls go to the superclass unchanged.
 */
package com.veldetia.cose.hibernate.profiling;

import com.veldetia.cose.hibernate.utils.WrappedHibernateQuery;
import com.veldetia.cose.profiling.ProfilingSession;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;

/**
 * Class that will profile the query execution. It will not profile any bind variables or profile the resultset iteration.
 *
 */

public class ProfilingHibernateQuery extends WrappedHibernateQuery {

	private final String queryString;
	private final ProfilingSession profilingSession;

	public ProfilingHibernateQuery(Query query, String queryString, ProfilingSession profilingSession) {
		super(query);
		this.queryString = queryString;
		this.profilingSession = profilingSession;
	}

	@Override
	public List list() throws HibernateException {
		// The query text is part of the request name, so timings are grouped per distinct query.
		// endRequest runs in finally, so a failing query still closes its request under the same
		// name it was opened with.
		String requestName = "HibernateQuery.list() " + queryString; 
		profilingSession.startRequest(requestName);
		try {
			return super.list();
		} finally {
			profilingSession.endRequest(requestName);
		}		
	}

	@Override
	public Object uniqueResult() throws HibernateException {
		String requestName = "HibernateQuery.uniqueResult() " + queryString; 
		profilingSession.startRequest(requestName);
		try {
			return super.uniqueResult();
		} finally {
			profilingSession.endRequest(requestName);
		}		
	}

	@Override
	public int executeUpdate() throws HibernateException {
		String requestName = "HibernateQuery.executeUpdate() " + queryString; 
		profilingSession.startRequest(requestName);
		try {
			return super.executeUpdate();
		} finally {
			profilingSession.endRequest(requestName);
		}		
	}
	
}
