/*
 * Wraps a prepared statement so that close() leaves it open for reuse, and realClose() is the only
 * path that closes the inner statement. When enabled, query results come back as
 * ColumnCachingResultSet. That result set is given this statement and can call getColumnIndex,
 * which turns column labels into indexes through a per-statement map.
 */
package com.veldetia.cose.hibernate.caching;

import com.veldetia.cose.utils.sql.WrappedPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatementCachingPreparedStatement extends WrappedPreparedStatement {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatementCachingPreparedStatement.class);
	private final boolean useColumnCachingResultSet;
	/**
	 * Keyed by label and kept for the statement's whole life, so a label keeps the index found on
	 * its first lookup; a plain HashMap with no synchronization.
	 */
	private final Map<String, Integer> columnIndexCache = new HashMap<String, Integer>();

	StatementCachingPreparedStatement(PreparedStatement innerStatement, boolean useColumnCachingResultSet) {
		super(innerStatement);
		this.useColumnCachingResultSet = useColumnCachingResultSet;
	}

	/**
	 * Really close the inner statement; close() itself does nothing so that cached statements stay open.
	 */
	void realClose() throws SQLException {
		getInnerStatement().close();
	}

	/**
	 * Return the column index from the java.sql.ResultSet.findColumn() method and cache the result in memory
	 */
	int getColumnIndex(String columnLabel, ResultSet delegateResultSet) throws SQLException {
		Integer index = columnIndexCache.get(columnLabel);
		if (index == null) {
			// Only a successful findColumn is cached; if it throws, the exception propagates and
			// the next call tries again.
			index = delegateResultSet.findColumn(columnLabel);
			columnIndexCache.put(columnLabel, index);
		}
		return index;
	}

	@Override
	public void close() throws SQLException {
		LOGGER.debug("StatementCachingPreparedStatement.close()");
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		if (useColumnCachingResultSet) {
			return new ColumnCachingResultSet(this, super.executeQuery());
		}
		else {
			return super.executeQuery();
		}
	}
	
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		if (useColumnCachingResultSet) {
			return new ColumnCachingResultSet(this, super.executeQuery(sql));
		}
		else {
			return super.executeQuery(sql);
		}
	}

}
