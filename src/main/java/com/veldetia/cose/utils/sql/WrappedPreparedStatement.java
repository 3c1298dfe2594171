/*
 * Forwards each PreparedStatement method it defines (parameter binding, batching, execution and
 * metadata) to one inner prepared statement kept in a final field, while the plain Statement side
 * is inherited from WrappedStatement. The class is abstract, so it is only used through
 * subclasses, which can override any forwarding method to act around the inner call. Results pass
 * through unchanged: executeQuery and getMetaData hand back the driver's own objects, not wrapped
 * ones. Beyond that one reference this class adds no state, so binding, batching and execution all
 * act on the inner statement in the order the caller makes them.
 */
package com.veldetia.cose.utils.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

abstract public class WrappedPreparedStatement extends WrappedStatement implements PreparedStatement {
	
	/**
	 * Typed as PreparedStatement so the methods below can call it without casts. It is assigned
	 * once in a constructor and is non-null whenever construction succeeds.
	 */
	private final PreparedStatement innerPreparedStatement;
	
	/**
	 * When wrappedStatement is non-null the superclass receives it instead of the raw statement.
	 * When it is null this behaves like the single-argument constructor. Either way, the
	 * PreparedStatement methods here go straight to innerPreparedStatement.
	 */
	protected WrappedPreparedStatement(PreparedStatement innerPreparedStatement, WrappedStatement wrappedStatement) {
		super(wrappedStatement != null ? wrappedStatement : innerPreparedStatement);
		// Java requires the super call first, so this check runs only after the superclass
		// constructor has already received its argument. With both arguments null, the superclass
		// is handed null before this exception is thrown.
		if (innerPreparedStatement == null) {
			throw new IllegalArgumentException("WrappedPreparedStatement: missing innerPreparedStatement");
		}
		this.innerPreparedStatement = innerPreparedStatement;
	}

	/**
	 * The superclass and this class get the same object here, under the same null rule as the
	 * two-argument constructor.
	 */
	protected WrappedPreparedStatement(PreparedStatement innerPreparedStatement) {
		super(innerPreparedStatement);
		if (innerPreparedStatement == null) {
			throw new IllegalArgumentException("WrappedPreparedStatement: missing innerPreparedStatement");
		}
		this.innerPreparedStatement = innerPreparedStatement;
	}
	
	/**
	 * Narrows the return type to PreparedStatement and returns innerPreparedStatement. A call on
	 * this object therefore yields the raw prepared statement even when the two-argument
	 * constructor gave the superclass a different wrapper.
	 */
	@Override
	protected PreparedStatement getInnerStatement() {
		return innerPreparedStatement;
	}
	
	/**
	 * Adds the parameter values currently bound on the inner statement to its batch, so the
	 * setters below must be called first for each row. Rebinding an index overwrites its previous
	 * value, so clearParameters between rows is only needed to drop values.
	 */
	public void addBatch() throws SQLException {
		innerPreparedStatement.addBatch();
	}

	public void clearParameters() throws SQLException {
		innerPreparedStatement.clearParameters();
	}

	public boolean execute() throws SQLException {
		return innerPreparedStatement.execute();
	}

	/**
	 * Returns the inner driver's ResultSet as is, so callers get no WrappedResultSet unless a
	 * subclass overrides this.
	 */
	public ResultSet executeQuery() throws SQLException {
		return innerPreparedStatement.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return innerPreparedStatement.executeUpdate();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return innerPreparedStatement.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return innerPreparedStatement.getParameterMetaData();
	}

	/**
	 * Parameter indexes follow JDBC and start at 1: in "SELECT * FROM t WHERE a = ? AND b = ?", b
	 * is bound with index 2. Each setter passes index and value through untouched, so range and
	 * type errors surface from the inner driver as SQLException.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		innerPreparedStatement.setArray(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		innerPreparedStatement.setAsciiStream(parameterIndex, x);
	}

	/**
	 * The int-length and long-length overloads stay separate and each calls its matching inner
	 * overload, so a length such as 3_000_000_000L is never narrowed to int here.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		innerPreparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		innerPreparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		innerPreparedStatement.setBigDecimal(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		innerPreparedStatement.setBinaryStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		innerPreparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		innerPreparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		innerPreparedStatement.setBlob(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		innerPreparedStatement.setBlob(parameterIndex, inputStream);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		innerPreparedStatement.setBlob(parameterIndex, inputStream, length);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		innerPreparedStatement.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		innerPreparedStatement.setByte(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		innerPreparedStatement.setBytes(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		innerPreparedStatement.setCharacterStream(parameterIndex, reader);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		innerPreparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		innerPreparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		innerPreparedStatement.setClob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		innerPreparedStatement.setClob(parameterIndex, reader);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		innerPreparedStatement.setClob(parameterIndex, reader, length);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		innerPreparedStatement.setDate(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		innerPreparedStatement.setDate(parameterIndex, x, cal);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		innerPreparedStatement.setDouble(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		innerPreparedStatement.setFloat(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		innerPreparedStatement.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		innerPreparedStatement.setLong(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		innerPreparedStatement.setNCharacterStream(parameterIndex, value);
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		innerPreparedStatement.setNCharacterStream(parameterIndex, value, length);
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		innerPreparedStatement.setNClob(parameterIndex, value);
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		innerPreparedStatement.setNClob(parameterIndex, reader);
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		innerPreparedStatement.setNClob(parameterIndex, reader, length);
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		innerPreparedStatement.setNString(parameterIndex, value);
	}

	/**
	 * sqlType is a java.sql.Types constant passed through unchanged. The three-argument form also
	 * forwards the type name used for user-defined and REF types.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		innerPreparedStatement.setNull(parameterIndex, sqlType);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		innerPreparedStatement.setNull(parameterIndex, sqlType, typeName);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		innerPreparedStatement.setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		innerPreparedStatement.setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * scaleOrLength is forwarded as given. For a DECIMAL or NUMERIC target it is the digit count
	 * after the decimal point; for a stream or reader it is the length.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		innerPreparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		innerPreparedStatement.setRef(parameterIndex, x);
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		innerPreparedStatement.setRowId(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		innerPreparedStatement.setShort(parameterIndex, x);
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		innerPreparedStatement.setSQLXML(parameterIndex, xmlObject);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		innerPreparedStatement.setString(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		innerPreparedStatement.setTime(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		innerPreparedStatement.setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		innerPreparedStatement.setTimestamp(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		innerPreparedStatement.setTimestamp(parameterIndex, x, cal);
	}

	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		innerPreparedStatement.setUnicodeStream(parameterIndex, x, length);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		innerPreparedStatement.setURL(parameterIndex, x);
	}

}
