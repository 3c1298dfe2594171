/*
 * Brackets each index-based setter shown here with a profiling request on the session from
 * getProfilingSession(). Each one starts the request, delegates to the ProfilingPreparedStatement
 * implementation, and ends the request in a finally block, so a setter that throws still closes
 * its request. All of them share one request name, so the session sees parameter binding as a
 * single kind of request. Any setter not overridden here binds without a request of its own.
 */
package com.veldetia.cose.hibernate.profiling;

import com.veldetia.cose.profiling.ProfilingSession;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Extension of ProfilingPreparedStatement that records a profiling request for each parameter set by index
 */
public class ProfilingColumnLevelPreparedStatement extends ProfilingPreparedStatement {

	/**
	 * One request name is shared by every override below, so the session totals all indexed
	 * binding together rather than per setter or per parameter index.
	 */
	private static final String SET_BY_INDEX_PROFILING_REQUEST_NAME = "PreparedStatement.set(columnIndex)";

	/**
	 * Passes the statement, SQL and session straight to ProfilingPreparedStatement; this class
	 * adds no state, only the setter overrides.
	 */
	protected ProfilingColumnLevelPreparedStatement(PreparedStatement innerStatement, String sql, ProfilingSession profilingSession) {
		super(innerStatement, sql, profilingSession);
	}

	/**
	 * startRequest runs before the try, so if it throws no endRequest follows; once it succeeds,
	 * the finally pairs it with exactly one endRequest even when the delegate throws.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setNull(parameterIndex, sqlType);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * super resolves to ProfilingPreparedStatement, so whatever that class does for this setter,
	 * plus the driver call, falls inside the timed span.
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setBoolean(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * parameterIndex is forwarded unchecked; an index outside the statement's parameters makes the
	 * driver throw SQLException, and the request is still ended.
	 */
	public void setByte(int parameterIndex, byte x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setByte(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * If getProfilingSession() returns null, startRequest fails with NullPointerException before
	 * the parameter is set.
	 */
	public void setShort(int parameterIndex, short x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setShort(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * Only binding is timed here; executing the statement is a separate call that this class does
	 * not wrap.
	 */
	public void setInt(int parameterIndex, int x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setInt(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * The value is forwarded as given, with no conversion in this layer, so a long keeps its full
	 * 64-bit range.
	 */
	public void setLong(int parameterIndex, long x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setLong(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * A float is handed on unchanged; any rounding the driver does happens inside the span.
	 */
	public void setFloat(int parameterIndex, float x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setFloat(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * Because the name is shared, a double binding cannot be told apart from an int binding in the
	 * session.
	 */
	public void setDouble(int parameterIndex, double x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setDouble(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * A null BigDecimal goes to the delegate unchanged; this layer neither rejects it nor turns it
	 * into setNull.
	 */
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setBigDecimal(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * Each call records one request, so binding ten string parameters yields ten start/end pairs
	 * under the shared name.
	 */
	public void setString(int parameterIndex, String x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setString(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * The array is handed over as is, and the driver's time taking the bytes counts toward the
	 * request.
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setBytes(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * This form and the Calendar form below are separate overrides, and both record under the same
	 * name.
	 */
	public void setDate(int parameterIndex, Date x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setDate(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * Without a Calendar the driver applies the JVM default time zone, per JDBC; this override
	 * only times that delegation.
	 */
	public void setTime(int parameterIndex, Time x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setTime(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * Nanoseconds travel with the Timestamp; whether they are kept is up to the driver, not this
	 * layer.
	 */
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setTimestamp(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * The int-length, long-length and no-length stream forms are distinct overloads, each wrapped
	 * on its own; dropping one leaves that path unrecorded.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setAsciiStream(parameterIndex, x, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * Deprecated in JDBC, but still delegated and timed; a driver that throws
	 * SQLFeatureNotSupportedException still gets its request ended.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setUnicodeStream(parameterIndex, x, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * The stream is neither read nor closed here, and this overload's int length cannot exceed
	 * Integer.MAX_VALUE.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setBinaryStream(parameterIndex, x, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * targetSqlType is forwarded untouched, so any conversion the driver performs happens inside
	 * the timed span.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setObject(parameterIndex, x, targetSqlType);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * The driver picks the SQL type from the object's class; a null x goes straight to the
	 * delegate.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setObject(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * The Reader is passed on unread, and this override never closes it.
	 */
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setCharacterStream(parameterIndex, reader, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * A driver without REF support throws, and the finally still ends the request.
	 */
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setRef(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * This is the Blob object form; the InputStream forms further down have their own brackets.
	 */
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setBlob(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setClob(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * The array is timed as a whole, with one start and one end per call rather than per element.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setArray(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * The Calendar is passed through untouched; it affects only the driver's conversion, not the
	 * request name.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setDate(parameterIndex, x, cal);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * This uses the same Calendar pass-through as setDate, so the driver's zone conversion falls
	 * inside the request.
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setTime(parameterIndex, x, cal);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setTimestamp(parameterIndex, x, cal);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }
	}

	/**
	 * typeName is passed through for user-defined and REF types, and both setNull overloads share
	 * the request name.
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setNull(parameterIndex, sqlType, typeName);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * The URL object is forwarded as given; nothing here connects to it or validates it.
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setURL(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setRowId(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * A national-character string counts as one request, the same as setString.
	 */
	public void setNString(int parameterIndex, String value) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setNString(parameterIndex, value);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setNCharacterStream(parameterIndex, value, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setNClob(parameterIndex, value);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * The long length lets lengths above Integer.MAX_VALUE reach the driver intact.
	 */
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setClob(parameterIndex, reader, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setBlob(parameterIndex, inputStream, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * This is one of two Reader-based setNClob overloads, and each is bracketed separately.
	 */
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setNClob(parameterIndex, reader, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * The SQLXML object goes to the delegate unchanged, and the request ends even if the driver
	 * rejects it.
	 */
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setSQLXML(parameterIndex, xmlObject);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * scaleOrLength goes through unchanged, so scale or length handling stays with the driver.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setObject(parameterIndex, x, targetSqlType, scaleOrLength);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * The long-length ASCII stream pairs with the int-length form above, and both are bracketed.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setAsciiStream(parameterIndex, x, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setBinaryStream(parameterIndex, x, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setCharacterStream(parameterIndex, reader, length);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * In the no-length forms from here on, any reading the driver does to the end of the stream
	 * inside this call counts toward the span.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setAsciiStream(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setBinaryStream(parameterIndex, x);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setCharacterStream(parameterIndex, reader);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setNCharacterStream(parameterIndex, value);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * The Reader-only Clob form records one request per call, like the other no-length forms.
	 */
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setClob(parameterIndex, reader);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setBlob(parameterIndex, inputStream);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	/**
	 * The Reader-only NClob form adds nothing beyond the timing bracket, the same as every
	 * override in this class.
	 */
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		getProfilingSession().startRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME);
		try { super.setNClob(parameterIndex, reader);	} finally { getProfilingSession().endRequest(SET_BY_INDEX_PROFILING_REQUEST_NAME); }	
	}

	
}
