/*
 * Wraps a JDBC CallableStatement so that a subclass can stand in for it and pass callable-specific
 * calls unchanged to the wrapped statement. The methods inherited from PreparedStatement belong to
 * WrappedPreparedStatement, which receives either the raw callable statement or an existing
 * prepared-statement wrapper. The OUT-parameter getters, OUT registration and by-name setters that
 * delegate here go straight to the private inner callable statement. Callers keep the usual JDBC
 * order: set inputs and register outputs, execute through the inherited methods, then read OUT
 * values and check wasNull right after each read.
 */
package com.veldetia.cose.utils.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Abstract, so only a subclass can be created, and both constructors are protected; every subclass
 * ends up holding one non-null inner CallableStatement that the delegating methods below share.
 */
abstract public class WrappedCallableStatement extends WrappedPreparedStatement implements CallableStatement {
	
	/**
	 * Set once in a constructor and never reassigned, so every delegating call in this class
	 * reaches the same underlying statement for the wrapper's whole life.
	 */
	private final CallableStatement innerCallableStatement; 
	
	/**
	 * Lets a subclass stack this wrapper on top of an existing prepared-statement wrapper:
	 * inherited PreparedStatement calls are handled by the superclass built on that wrapper, while
	 * the callable-only calls declared here bypass it and go directly to innerCallableStatement.
	 */
	protected WrappedCallableStatement(CallableStatement innerCallableStatement, WrappedPreparedStatement wrappedPreparedStatement) {
		// The superclass gets the given wrapper when one is passed and otherwise the raw callable
		// statement, so passing null for the second argument behaves like the one-argument
		// constructor.
		super(wrappedPreparedStatement != null ? wrappedPreparedStatement : innerCallableStatement);
		// Java requires the super call to come first, so this check runs only after the superclass
		// constructor has already received its argument; a null callable statement is still
		// rejected before any delegating method can use the field.
		if (innerCallableStatement == null) {
			throw new IllegalArgumentException("WrappedCallableStatement: missing innerCallableStatement");
		}
		this.innerCallableStatement = innerCallableStatement;
	}

	/**
	 * Wraps the callable statement on its own, so the superclass and this class both delegate to
	 * the same underlying object.
	 */
	protected WrappedCallableStatement(CallableStatement innerCallableStatement) {
		super(innerCallableStatement);
		if (innerCallableStatement == null) {
			throw new IllegalArgumentException("WrappedCallableStatement: missing innerCallableStatement");
		}
		this.innerCallableStatement = innerCallableStatement;
	}
	
	/**
	 * Narrows the superclass accessor's return type to CallableStatement, so subclasses can reach
	 * callable methods on the inner statement without a cast.
	 */
	@Override
	protected CallableStatement getInnerStatement() {
		return innerCallableStatement;
	}
	
	/**
	 * Reads an OUT parameter after execution; parameter indexes are 1-based in JDBC, so the first
	 * placeholder in the call is index 1.
	 */
	public Array getArray(int parameterIndex) throws SQLException {
		return innerCallableStatement.getArray(parameterIndex);
	}

	/**
	 * Looks the OUT parameter up by name instead of position; JDBC does not let one statement mix
	 * names and indexes, so callers should use only one style.
	 */
	public Array getArray(String parameterName) throws SQLException {
		return innerCallableStatement.getArray(parameterName);
	}

	/**
	 * Kept only to satisfy the deprecated interface method; the scale argument is passed through
	 * unchanged, so rounding depends entirely on the driver.
	 */
	@Deprecated
	public BigDecimal getBigDecimal(int parameterIndex, int scale)	throws SQLException {
		return innerCallableStatement.getBigDecimal(parameterIndex, scale);
	}

	/**
	 * Returns the value at the precision the driver reports, with no scale forced by this wrapper.
	 */
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException	{
		return innerCallableStatement.getBigDecimal(parameterIndex);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return innerCallableStatement.getBigDecimal(parameterName);
	}

	public Blob getBlob(int parameterIndex) throws SQLException {
		return innerCallableStatement.getBlob(parameterIndex);
	}

	public Blob getBlob(String parameterName) throws SQLException {
		return innerCallableStatement.getBlob(parameterName);
	}

	/**
	 * Primitive getters cannot return null, so a SQL NULL comes back as false here; calling
	 * wasNull immediately afterwards is the only way to tell NULL from a real false.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return innerCallableStatement.getBoolean(parameterIndex);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return innerCallableStatement.getBoolean(parameterName);
	}

	public byte getByte(int parameterIndex) throws SQLException {
		return innerCallableStatement.getByte(parameterIndex);
	}

	public byte getByte(String parameterName) throws SQLException {
		return innerCallableStatement.getByte(parameterName);
	}

	/**
	 * Returns whatever array the driver produces; this wrapper does not copy it.
	 */
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return innerCallableStatement.getBytes(parameterIndex);
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		return innerCallableStatement.getBytes(parameterName);
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return innerCallableStatement.getCharacterStream(parameterIndex);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return innerCallableStatement.getCharacterStream(parameterName);
	}

	public Clob getClob(int parameterIndex) throws SQLException {
		return innerCallableStatement.getClob(parameterIndex);
	}

	public Clob getClob(String parameterName) throws SQLException {
		return innerCallableStatement.getClob(parameterName);
	}

	/**
	 * The driver uses the calendar's time zone to build the date; with a calendar set to UTC, the
	 * same stored value can map to a different local day than the no-calendar overload gives.
	 */
	public Date getDate(int parameterIndex, Calendar cal)  throws SQLException {
		return innerCallableStatement.getDate(parameterIndex, cal);
	}

	public Date getDate(int parameterIndex) throws SQLException {
		return innerCallableStatement.getDate(parameterIndex);
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return innerCallableStatement.getDate(parameterName, cal);
	}

	public Date getDate(String parameterName) throws SQLException	{
		return innerCallableStatement.getDate(parameterName);
	}

	public double getDouble(int parameterIndex) throws SQLException {
		return innerCallableStatement.getDouble(parameterIndex);
	}

	public double getDouble(String parameterName) throws SQLException {
		return innerCallableStatement.getDouble(parameterName);
	}

	public float getFloat(int parameterIndex) throws SQLException {
		return innerCallableStatement.getFloat(parameterIndex);
	}

	public float getFloat(String parameterName) throws SQLException	{
		return innerCallableStatement.getFloat(parameterName);
	}

	/**
	 * For an INTEGER OUT parameter holding SQL NULL, this returns 0 and a following wasNull
	 * returns true; a stored 0 also returns 0, but wasNull then returns false.
	 */
	public int getInt(int parameterIndex) throws SQLException {
		return innerCallableStatement.getInt(parameterIndex);
	}

	public int getInt(String parameterName) throws SQLException {
		return innerCallableStatement.getInt(parameterName);
	}

	public long getLong(int parameterIndex) throws SQLException {
		return innerCallableStatement.getLong(parameterIndex);
	}

	public long getLong(String parameterName) throws SQLException {
		return innerCallableStatement.getLong(parameterName);
	}

	/**
	 * The N-prefixed getters read national-character data; they go to the driver exactly like the
	 * plain character versions.
	 */
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return innerCallableStatement.getNCharacterStream(parameterIndex);
	}

	public Reader getNCharacterStream(String parameterName)	throws SQLException {
		return innerCallableStatement.getNCharacterStream(parameterName);
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		return innerCallableStatement.getNClob(parameterIndex);
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return innerCallableStatement.getNClob(parameterName);
	}

	public String getNString(int parameterIndex) throws SQLException {
		return innerCallableStatement.getNString(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return innerCallableStatement.getNString(parameterName);
	}

	/**
	 * The type map tells the driver which Java class to build for each SQL user-defined type name;
	 * types that are not in the map fall back to the driver's default mapping.
	 */
	public Object getObject(int parameterIndex, Map<String, Class<?>> typeMap) throws SQLException {
		return innerCallableStatement.getObject(parameterIndex, typeMap);
	}

	/**
	 * The Java type returned follows the SQL type given when the parameter was registered with
	 * registerOutParameter.
	 */
	public Object getObject(int parameterIndex) throws SQLException {
		return innerCallableStatement.getObject(parameterIndex);
	}

	public Object getObject(String parameterName, Map<String, Class<?>> typeMap) throws SQLException {
		return innerCallableStatement.getObject(parameterName, typeMap);
	}

	public Object getObject(String parameterName) throws SQLException {
		return innerCallableStatement.getObject(parameterName);
	}

	public Ref getRef(int parameterIndex) throws SQLException {
		return innerCallableStatement.getRef(parameterIndex);
	}

	public Ref getRef(String parameterName) throws SQLException {
		return innerCallableStatement.getRef(parameterName);
	}

	/**
	 * RowId values are driver-specific; they pass through without conversion.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException {
		return innerCallableStatement.getRowId(parameterIndex);
	}

	public RowId getRowId(String parameterName) throws SQLException	{
		return innerCallableStatement.getRowId(parameterName);
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return innerCallableStatement.getSQLXML(parameterIndex);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return innerCallableStatement.getSQLXML(parameterName);
	}

	public short getShort(int parameterIndex) throws SQLException {
		return innerCallableStatement.getShort(parameterIndex);
	}

	public short getShort(String parameterName) throws SQLException	{
		return innerCallableStatement.getShort(parameterName);
	}

	public String getString(int parameterIndex)	throws SQLException {
		return innerCallableStatement.getString(parameterIndex);
	}

	public String getString(String parameterName) throws SQLException {
		return innerCallableStatement.getString(parameterName);
	}

	/**
	 * Like the date getters, the calendar supplies the time zone the driver uses to interpret the
	 * stored time.
	 */
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return innerCallableStatement.getTime(parameterIndex, cal);
	}

	public Time getTime(int parameterIndex) throws SQLException	{
		return innerCallableStatement.getTime(parameterIndex);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return innerCallableStatement.getTime(parameterName, cal);
	}

	public Time getTime(String parameterName) throws SQLException {
		return innerCallableStatement.getTime(parameterName);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal)	throws SQLException {
		return innerCallableStatement.getTimestamp(parameterIndex, cal);
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return innerCallableStatement.getTimestamp(parameterIndex);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return innerCallableStatement.getTimestamp(parameterName, cal);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return innerCallableStatement.getTimestamp(parameterName);
	}

	public URL getURL(int parameterIndex) throws SQLException {
		return innerCallableStatement.getURL(parameterIndex);
	}

	public URL getURL(String parameterName) throws SQLException	{
		return innerCallableStatement.getURL(parameterName);
	}

	/**
	 * Registration has to happen before the statement is executed, or the later get calls have no
	 * OUT value to read; scale matters for NUMERIC and DECIMAL registrations.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		innerCallableStatement.registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * The type name identifies a user-defined or REF type for the driver when the SQL type code
	 * alone is not enough.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		innerCallableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	/**
	 * The SQL type code, typically a java.sql.Types constant, fixes how the driver will convert
	 * the value that getObject later returns.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		innerCallableStatement.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * The by-name registrations mirror the indexed ones above and share the same rule against
	 * mixing names and indexes on one statement.
	 */
	public void registerOutParameter(String parameterName, int sqlType,	int scale) throws SQLException {
		innerCallableStatement.registerOutParameter(parameterName, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, int sqlType,	String typeName) throws SQLException {
		innerCallableStatement.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * Only by-name parameter setters are declared in this class; the indexed setters belong to
	 * PreparedStatement and are inherited from the superclass instead.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		innerCallableStatement.registerOutParameter(parameterName, sqlType);
	}

	/**
	 * The int length is the number of bytes the driver reads from the stream; the stream has to
	 * stay open until the statement executes.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length)	throws SQLException {
		innerCallableStatement.setAsciiStream(parameterName, x, length);
	}

	/**
	 * The long-length overload allows streams longer than an int can express; otherwise it behaves
	 * like the int version.
	 */
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		innerCallableStatement.setAsciiStream(parameterName, x, length);
	}

	/**
	 * Without a length, the driver reads the stream until it ends, and not every driver supports
	 * this form.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException	{
		innerCallableStatement.setAsciiStream(parameterName, x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		innerCallableStatement.setBigDecimal(parameterName, x);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		innerCallableStatement.setBinaryStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		innerCallableStatement.setBinaryStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		innerCallableStatement.setBinaryStream(parameterName, x);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		innerCallableStatement.setBlob(parameterName, x);
	}

	/**
	 * Sends the stream as BLOB data of the stated length; the caller still owns the stream and
	 * must keep it readable until execution.
	 */
	public void setBlob(String parameterName, InputStream inputStream, long length)	throws SQLException {
		innerCallableStatement.setBlob(parameterName, inputStream, length);
	}

	/**
	 * Without a length, the driver decides how far to read the stream.
	 */
	public void setBlob(String parameterName, InputStream inputStream)	throws SQLException {
		innerCallableStatement.setBlob(parameterName, inputStream);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException	{
		innerCallableStatement.setBoolean(parameterName, x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		innerCallableStatement.setByte(parameterName, x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		innerCallableStatement.setBytes(parameterName, x);
	}

	/**
	 * The length is counted in characters rather than bytes, because the value arrives through a
	 * Reader.
	 */
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		innerCallableStatement.setCharacterStream(parameterName, reader, length);
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		innerCallableStatement.setCharacterStream(parameterName, reader, length);
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		innerCallableStatement.setCharacterStream(parameterName, reader);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		innerCallableStatement.setClob(parameterName, x);
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		innerCallableStatement.setClob(parameterName, reader, length);
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		innerCallableStatement.setClob(parameterName, reader);
	}

	/**
	 * The calendar's time zone is used when the driver converts the date for the database; the
	 * overload without a calendar uses the driver's default zone.
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		innerCallableStatement.setDate(parameterName, x, cal);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		innerCallableStatement.setDate(parameterName, x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		innerCallableStatement.setDouble(parameterName, x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		innerCallableStatement.setFloat(parameterName, x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		innerCallableStatement.setInt(parameterName, x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		innerCallableStatement.setLong(parameterName, x);
	}

	public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		innerCallableStatement.setNCharacterStream(parameterName, reader, length);
	}

	public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
		innerCallableStatement.setNCharacterStream(parameterName, reader);
	}

	public void setNClob(String parameterName, NClob x) throws SQLException {
		innerCallableStatement.setNClob(parameterName, x);
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		innerCallableStatement.setNClob(parameterName, reader, length);
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		innerCallableStatement.setNClob(parameterName, reader);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		innerCallableStatement.setNString(parameterName, x);
	}

	/**
	 * The type name is meant for user-defined and REF parameters, where the SQL type code alone
	 * does not identify the column type.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		innerCallableStatement.setNull(parameterName, sqlType, typeName);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
		innerCallableStatement.setNull(parameterName, sqlType);
	}

	/**
	 * Scale applies to DECIMAL and NUMERIC targets and sets how many digits after the decimal
	 * point are sent.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		innerCallableStatement.setObject(parameterName, x, targetSqlType, scale);
	}

	/**
	 * The target SQL type makes the driver convert the Java object before sending it, rather than
	 * inferring a type from the object's class.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType)  throws SQLException {
		innerCallableStatement.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * With no target type, the driver picks the SQL type from the object's Java class.
	 */
	public void setObject(String parameterName, Object x) throws SQLException {
		innerCallableStatement.setObject(parameterName, x);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		innerCallableStatement.setRowId(parameterName, x);
	}

	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		innerCallableStatement.setSQLXML(parameterName, x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		innerCallableStatement.setShort(parameterName, x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		innerCallableStatement.setString(parameterName, x);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		innerCallableStatement.setTime(parameterName, x, cal);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		innerCallableStatement.setTime(parameterName, x);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		innerCallableStatement.setTimestamp(parameterName, x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException	{
		innerCallableStatement.setTimestamp(parameterName, x);
	}

	/**
	 * The URL object is handed to the driver unchanged, to be stored as a DATALINK value where the
	 * database supports it.
	 */
	public void setURL(String parameterName, URL val) throws SQLException {
		innerCallableStatement.setURL(parameterName, val);
	}

	/**
	 * Reports on the most recent OUT-parameter get call made on the inner statement, so it has to
	 * be called right after that read and before any other getter.
	 */
	public boolean wasNull() throws SQLException {
		return innerCallableStatement.wasNull();
	}

	public void closeOnCompletion() throws SQLException {
		
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return false;
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return null;
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return null;
	}
}
