/*
 * Profiles a JDBC ResultSet by bracketing cursor moves, row changes, metadata access and close
 * with named requests on a ProfilingSession. Besides timing each next call, it keeps a second
 * "rowDetails" request open from a successful next until the following next or close. That records
 * the time the caller spends reading a row's columns. The inRow flag is the only state linking
 * these calls: it tells next and close whether such a row request is still open and must be ended
 * first.
 */
package com.veldetia.cose.hibernate.profiling;

import com.veldetia.cose.profiling.ProfilingSession;
import com.veldetia.cose.utils.sql.WrappedResultSet;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ProfilingResultSet extends WrappedResultSet {
	private final ProfilingSession profilingSession;
	private final String sql;
	/**
	 * True only while a rowDetails request is open; volatile, so a change made by one thread is
	 * seen by another that uses this result set.
	 */
	private volatile boolean inRow = false;
	
	
	/**
	 * sql is not checked and, if null, shows up as "null" in request names; the session is
	 * required.
	 */
	protected ProfilingResultSet(ResultSet innerResultSet, String sql, ProfilingSession profilingSession) {
		super(innerResultSet);
		this.sql = sql;
		if (profilingSession==null)
			throw new IllegalArgumentException("ProfilingResultSet: missing profilingSession");
		this.profilingSession = profilingSession;
	}

	@Override
	public boolean next() throws SQLException {
		// Ends the previous row's request first, so row requests never overlap and each one spans
		// the time between two next calls.
		closeProfilingRow();
		String requestName = "ResultSet.next(): " + sql; 
		profilingSession.startRequest(requestName);
		// Starts as false, so if super.next throws, no row request is opened and inRow is cleared.
		boolean hasNext = false;
		try {
			hasNext = super.next();
			return hasNext;
		} finally {
			profilingSession.endRequest(requestName);
			// Example: on a three-row result, next calls one to three each open a row request that
			// the following call closes. The fourth call returns false, opens nothing and leaves
			// inRow false.
			if (hasNext) {
				String rowDetailsRequestName = "ResultSet.rowDetails: " + sql; 
				profilingSession.startRequest(rowDetailsRequestName);
			}
			inRow = hasNext;
		}
	}

	private void closeProfilingRow() {
		if (inRow) {
			// Uses the same name as the startRequest in next, so the two calls form one pair.
			String rowDetailsRequestName = "ResultSet.rowDetails: " + sql; 
			profilingSession.endRequest(rowDetailsRequestName);
			inRow = false;
		}
	}
	
	@Override
	public void insertRow() throws SQLException {
		String requestName = "ResultSet.insertRow(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.insertRow();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public void updateRow() throws SQLException {
		String requestName = "ResultSet.updateRow(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.updateRow();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public void deleteRow() throws SQLException {
		String requestName = "ResultSet.deleteRow(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.deleteRow();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public void refreshRow() throws SQLException {
		String requestName = "ResultSet.refreshRow(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.refreshRow();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public void afterLast() throws SQLException {
		String requestName = "ResultSet.afterLast(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.afterLast();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public void beforeFirst() throws SQLException {
		String requestName = "ResultSet.beforeFirst(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.beforeFirst();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public void close() throws SQLException {
		// Ends an open row request before timing close itself, so a caller who stops reading
		// partway still has the row request ended.
		closeProfilingRow();
		String requestName = "ResultSet.close(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.close();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public boolean first() throws SQLException {
		// Cursor moves other than next leave inRow alone, so an open row request keeps running
		// across them until the next call to next or close.
		String requestName = "ResultSet.first(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.first();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public boolean last() throws SQLException {
		String requestName = "ResultSet.last(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.last();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		String requestName = "ResultSet.moveToCurrentRow(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.moveToCurrentRow();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		String requestName = "ResultSet.moveToInsertRow(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			super.moveToInsertRow();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public boolean previous() throws SQLException {
		String requestName = "ResultSet.previous(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.previous();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		String requestName = "ResultSet.relative(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.relative(rows);
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		String requestName = "ResultSet.rowDeleted(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.rowDeleted();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public boolean rowInserted() throws SQLException {
		String requestName = "ResultSet.rowInserted(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.rowInserted();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		String requestName = "ResultSet.rowUpdated(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.rowUpdated();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Even unwrap gets its own timed request, named with the SQL like the others.
		String requestName = "ResultSet.unwrap(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.unwrap(iface);
		} finally {
			profilingSession.endRequest(requestName);
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Metadata access is timed separately from the row request, which stays open if one was
		// running.
		String requestName = "ResultSet.getMetaData(): " + sql; 
		profilingSession.startRequest(requestName);
		try {
			return super.getMetaData();
		} finally {
			profilingSession.endRequest(requestName);
		}
	}


	protected ProfilingSession getProfilingSession() {
		return profilingSession;
	}
	
	/**
	 * Exposes the SQL used in request names, for subclasses.
	 */
	protected String getSql() {
		return sql;
	}
}
