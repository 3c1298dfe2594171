/*
 * Profiles the execution calls of a JDBC PreparedStatement. Each call is bracketed with
 * startRequest and endRequest on a ProfilingSession, and the request is named after the method and
 * the SQL text. The superclass also gets a ProfilingStatement over the same inner statement, so
 * calls made through the plain Statement methods are handed to that profiling wrapper.
 * executeQuery passes its result on to be wrapped as well, so reading the rows can be profiled
 * after the query request has ended.
 */
package com.veldetia.cose.hibernate.profiling;

import com.veldetia.cose.profiling.ProfilingSession;
import com.veldetia.cose.utils.sql.WrappedPreparedStatement;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ProfilingPreparedStatement extends WrappedPreparedStatement {
	private final ProfilingSession profilingSession;
	private final String sql;

	
	protected ProfilingPreparedStatement(PreparedStatement innerStatement, String sql, ProfilingSession profilingSession) {
		super(innerStatement,new ProfilingStatement(innerStatement,sql,profilingSession));
		// Both sql and profilingSession are required, because every request name and every
		// profiling call below depends on them.
		if (sql==null)
			throw new IllegalArgumentException("ProfilingPreparedStatement: missing sql");
		this.sql = sql;
		if (profilingSession==null)
			throw new IllegalArgumentException("ProfilingPreparedStatement: missing profilingSession");
		this.profilingSession = profilingSession;
	}

	
	@Override
	public void addBatch() throws SQLException {
		String requestName = "PreparedStatement.addBatch(): " + sql; 
		// The pattern repeated in each method: start a request, delegate, and end the same request
		// in finally so an SQLException never leaves it open.
		profilingSession.startRequest(requestName);
		try {
			super.addBatch();			
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public boolean execute() throws SQLException {
		String requestName = "PreparedStatement.execute(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.execute();			
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		String requestName = "PreparedStatement.executeQuery(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			// The query request covers only execution. The result is passed with the same SQL and
			// session to ProfilingStatement.newProfilingResultSet, so later reads are reported to
			// this session too.
			return ProfilingStatement.newProfilingResultSet(super.executeQuery(), sql, profilingSession); 			
		} finally {
			profilingSession.endRequest(requestName);
		}
	}


	@Override
	public int executeUpdate() throws SQLException {
		String requestName = "PreparedStatement.executeUpdate(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.executeUpdate();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public void clearParameters() throws SQLException {
		String requestName = "PreparedStatement.clearParameters(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.clearParameters();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		String requestName = "getMetaData(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.getMetaData();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		String requestName = "PreparedStatement.getParameterMetaData(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.getParameterMetaData();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	/**
	 * Gives subclasses the session this statement reports to.
	 */
	protected ProfilingSession getProfilingSession() {
		return profilingSession;
	}
	
	
}
