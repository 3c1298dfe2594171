/*
 * Forwards each ResultSet method it defines to one inner result set fixed at construction. Cursor
 * position, column reads, staged row updates and warnings therefore all live in that inner object,
 * and this class adds only the reference. Being abstract, it is meant to be subclassed: a subclass
 * reaches the raw result set through getInnerResultSet and can override any forwarding method to
 * change a read or an update. Nothing returned is rewrapped, so streams, LOBs, metadata and
 * getStatement come straight from the inner driver. The usual JDBC order applies to that single
 * cursor: move, then read or update the current row, then close.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

abstract public class WrappedResultSet implements ResultSet {

	/**
	 * Final and rejected when null in the constructor, so every forwarding method dereferences it
	 * without a guard. It is the only place cursor and column state is kept.
	 */
	private final ResultSet innerResultSet;
	
	/**
	 * There is no superclass argument to pass, so the null check runs before the field is set. A
	 * null argument fails at once with IllegalArgumentException.
	 */
	protected WrappedResultSet(ResultSet innerResultSet) {
		if (innerResultSet == null) {
			throw new IllegalArgumentException("WrappedResultSet: missing innerResultSet");
		}
		this.innerResultSet = innerResultSet;
	}
	
	/**
	 * Gives subclasses the unwrapped object, for example for driver-specific calls. Reads made
	 * through it use the same cursor as this wrapper, so getRow and wasNull agree whichever path
	 * was used.
	 */
	protected ResultSet getInnerResultSet() {
		return innerResultSet;
	}

	/**
	 * Uses the inner driver's JDBC numbering: positive rows count from 1 at the start and negative
	 * ones from the end. So absolute(-1) lands on the last row like last(), and absolute(0) moves
	 * before the first row. The result says whether the cursor ended on a row.
	 */
	public boolean absolute(int row) throws SQLException {
		return innerResultSet.absolute(row);
	}

	/**
	 * These two leave the cursor off every row, so a column read before moving again fails in the
	 * inner driver. From afterLast, previous() reaches the last row; from beforeFirst, next()
	 * reaches the first.
	 */
	public void afterLast() throws SQLException {
		innerResultSet.afterLast();
	}

	public void beforeFirst() throws SQLException {
		innerResultSet.beforeFirst();
	}

	/**
	 * Drops values staged by the update methods for the current row, which only matters before
	 * updateRow has sent them.
	 */
	public void cancelRowUpdates() throws SQLException {
		innerResultSet.cancelRowUpdates();
	}

	public void clearWarnings() throws SQLException {
		innerResultSet.clearWarnings();
	}

	/**
	 * Closes the inner result set itself, after which isClosed reports true through that same
	 * object.
	 */
	public void close() throws SQLException {
		innerResultSet.close();
	}

	public void deleteRow() throws SQLException {
		innerResultSet.deleteRow();
	}

	/**
	 * Maps a column label to the 1-based index the int overloads expect; a label naming the second
	 * column of the select list returns 2. Each getter and updater has a label form and an index
	 * form, and each is sent to the same form on the inner set.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		return innerResultSet.findColumn(columnLabel);
	}

	public boolean first() throws SQLException {
		return innerResultSet.first();
	}

	public Array getArray(String columnLabel) throws SQLException {
		return innerResultSet.getArray(columnLabel);
	}

	public Array getArray(int columnIndex) throws SQLException {
		return innerResultSet.getArray(columnIndex);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return innerResultSet.getAsciiStream(columnLabel);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return innerResultSet.getAsciiStream(columnIndex);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return innerResultSet.getBigDecimal(columnLabel);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return innerResultSet.getBigDecimal(columnIndex);
	}

	/**
	 * Deprecated in ResultSet and marked so here, with the scale argument forwarded unchanged. The
	 * two-argument overloads above return the value at full precision instead.
	 */
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return innerResultSet.getBigDecimal(columnLabel, scale);
	}

	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return innerResultSet.getBigDecimal(columnIndex, scale);
	}

	/**
	 * Streams returned here read from the inner cursor's current row. Moving the cursor or reading
	 * another column can end them, so read a stream fully before the next call on this wrapper.
	 */
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return innerResultSet.getBinaryStream(columnLabel);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return innerResultSet.getBinaryStream(columnIndex);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return innerResultSet.getBlob(columnLabel);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return innerResultSet.getBlob(columnIndex);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return innerResultSet.getBoolean(columnLabel);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return innerResultSet.getBoolean(columnIndex);
	}

	public byte getByte(String columnLabel) throws SQLException {
		return innerResultSet.getByte(columnLabel);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return innerResultSet.getByte(columnIndex);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return innerResultSet.getBytes(columnLabel);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return innerResultSet.getBytes(columnIndex);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return innerResultSet.getCharacterStream(columnLabel);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return innerResultSet.getCharacterStream(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return innerResultSet.getClob(columnLabel);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return innerResultSet.getClob(columnIndex);
	}

	/**
	 * Concurrency, type, holdability and cursor name are reported by the inner set; the wrapper
	 * keeps no settings of its own.
	 */
	public int getConcurrency() throws SQLException {
		return innerResultSet.getConcurrency();
	}

	public String getCursorName() throws SQLException {
		return innerResultSet.getCursorName();
	}

	/**
	 * The Calendar overloads let the inner driver build the Date, Time or Timestamp in that
	 * calendar's time zone. Without a calendar it uses the JVM default zone.
	 */
	public Date getDate(String columnLabel) throws SQLException {
		return innerResultSet.getDate(columnLabel);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return innerResultSet.getDate(columnIndex);
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return innerResultSet.getDate(columnLabel, cal);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return innerResultSet.getDate(columnIndex, cal);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return innerResultSet.getDouble(columnLabel);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return innerResultSet.getDouble(columnIndex);
	}

	public int getFetchDirection() throws SQLException {
		return innerResultSet.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return innerResultSet.getFetchSize();
	}

	public float getFloat(String columnLabel) throws SQLException {
		return innerResultSet.getFloat(columnLabel);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return innerResultSet.getFloat(columnIndex);
	}

	public int getHoldability() throws SQLException {
		return innerResultSet.getHoldability();
	}

	/**
	 * Primitive getters cannot return null, so for SQL NULL they yield 0 or false and wasNull is
	 * the only way to tell.
	 */
	public int getInt(String columnLabel) throws SQLException {
		return innerResultSet.getInt(columnLabel);
	}

	public int getInt(int columnIndex) throws SQLException {
		return innerResultSet.getInt(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return innerResultSet.getLong(columnLabel);
	}

	public long getLong(int columnIndex) throws SQLException {
		return innerResultSet.getLong(columnIndex);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return innerResultSet.getMetaData();
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return innerResultSet.getNCharacterStream(columnLabel);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return innerResultSet.getNCharacterStream(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return innerResultSet.getNClob(columnLabel);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return innerResultSet.getNClob(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return innerResultSet.getNString(columnLabel);
	}

	public String getNString(int columnIndex) throws SQLException {
		return innerResultSet.getNString(columnIndex);
	}

	/**
	 * The Class<T> overloads ask the inner driver to convert to the given type, and the Map
	 * overloads map user-defined SQL types by name. Both pass the argument through unchecked.
	 */
	public Object getObject(String columnLabel) throws SQLException {
		return innerResultSet.getObject(columnLabel);
	}

	public Object getObject(int columnIndex) throws SQLException {
		return innerResultSet.getObject(columnIndex);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return innerResultSet.getObject(columnLabel, type);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return innerResultSet.getObject(columnLabel, map);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return innerResultSet.getObject(columnIndex, type);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return innerResultSet.getObject(columnIndex, map);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return innerResultSet.getRef(columnLabel);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return innerResultSet.getRef(columnIndex);
	}

	/**
	 * Returns 0 when the cursor is not on a row, such as before the first row or after the last.
	 */
	public int getRow() throws SQLException {
		return innerResultSet.getRow();
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return innerResultSet.getRowId(columnLabel);
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return innerResultSet.getRowId(columnIndex);
	}

	public short getShort(String columnLabel) throws SQLException {
		return innerResultSet.getShort(columnLabel);
	}

	public short getShort(int columnIndex) throws SQLException {
		return innerResultSet.getShort(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return innerResultSet.getSQLXML(columnLabel);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return innerResultSet.getSQLXML(columnIndex);
	}

	/**
	 * Returns the inner set's own statement object, not any wrapper built around it.
	 */
	public Statement getStatement() throws SQLException {
		return innerResultSet.getStatement();
	}

	public String getString(String columnLabel) throws SQLException {
		return innerResultSet.getString(columnLabel);
	}

	public String getString(int columnIndex) throws SQLException {
		return innerResultSet.getString(columnIndex);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return innerResultSet.getTime(columnLabel);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return innerResultSet.getTime(columnIndex);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return innerResultSet.getTime(columnLabel, cal);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return innerResultSet.getTime(columnIndex, cal);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return innerResultSet.getTimestamp(columnLabel);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return innerResultSet.getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return innerResultSet.getTimestamp(columnLabel, cal);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return innerResultSet.getTimestamp(columnIndex, cal);
	}

	public int getType() throws SQLException {
		return innerResultSet.getType();
	}

	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return innerResultSet.getUnicodeStream(columnLabel);
	}

	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return innerResultSet.getUnicodeStream(columnIndex);
	}

	/**
	 * A stored value that is not a valid URL is reported by the inner driver as SQLException.
	 */
	public URL getURL(String columnLabel) throws SQLException {
		return innerResultSet.getURL(columnLabel);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return innerResultSet.getURL(columnIndex);
	}

	/**
	 * Warnings accumulate on the inner set; clearWarnings empties that same chain.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return innerResultSet.getWarnings();
	}

	/**
	 * Writes the row built after moveToInsertRow. moveToCurrentRow then returns the cursor to the
	 * row it held before.
	 */
	public void insertRow() throws SQLException {
		innerResultSet.insertRow();
	}

	public boolean isAfterLast() throws SQLException {
		return innerResultSet.isAfterLast();
	}

	public boolean isBeforeFirst() throws SQLException {
		return innerResultSet.isBeforeFirst();
	}

	public boolean isClosed() throws SQLException {
		return innerResultSet.isClosed();
	}

	public boolean isFirst() throws SQLException {
		return innerResultSet.isFirst();
	}

	public boolean isLast() throws SQLException {
		return innerResultSet.isLast();
	}

	/**
	 * Answered by the inner set alone, so the wrapper's own class is not considered. The result is
	 * true only for types the inner object reports.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return innerResultSet.isWrapperFor(iface);
	}

	public boolean last() throws SQLException {
		return innerResultSet.last();
	}

	public void moveToCurrentRow() throws SQLException {
		innerResultSet.moveToCurrentRow();
	}

	public void moveToInsertRow() throws SQLException {
		innerResultSet.moveToInsertRow();
	}

	/**
	 * Returns false once the cursor passes the last row; on an empty result, the very first call
	 * returns false.
	 */
	public boolean next() throws SQLException {
		return innerResultSet.next();
	}

	public boolean previous() throws SQLException {
		return innerResultSet.previous();
	}

	public void refreshRow() throws SQLException {
		innerResultSet.refreshRow();
	}

	/**
	 * Moves by a signed count from the current row: from row 3, relative(-2) gives row 1 and
	 * relative(0) stays put.
	 */
	public boolean relative(int rows) throws SQLException {
		return innerResultSet.relative(rows);
	}

	/**
	 * Whether deletions, insertions or updates are detected depends on the inner driver; this only
	 * relays its answer.
	 */
	public boolean rowDeleted() throws SQLException {
		return innerResultSet.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		return innerResultSet.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		return innerResultSet.rowUpdated();
	}

	/**
	 * Fetch direction and size are hints held by the inner set. A fetch size of 0 leaves the
	 * choice to the driver.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		innerResultSet.setFetchDirection(direction);
	}

	public void setFetchSize(int rows) throws SQLException {
		innerResultSet.setFetchSize(rows);
	}

	/**
	 * Returns whatever the inner set returns for the interface, never this wrapper.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return innerResultSet.unwrap(iface);
	}

	/**
	 * Each update method stages a value in the current or insert row of the inner set. Nothing
	 * reaches the database until updateRow or insertRow, and cancelRowUpdates or a cursor move
	 * before then discards it.
	 */
	public void updateArray(String columnLabel, Array x) throws SQLException {
		innerResultSet.updateArray(columnLabel, x);
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		innerResultSet.updateArray(columnIndex, x);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		innerResultSet.updateAsciiStream(columnLabel, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		innerResultSet.updateAsciiStream(columnIndex, x);
	}

	/**
	 * As on the prepared statement, the int and long length overloads call their own inner
	 * overloads, so a long length is never narrowed.
	 */
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		innerResultSet.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		innerResultSet.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		innerResultSet.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		innerResultSet.updateAsciiStream(columnIndex, x, length);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		innerResultSet.updateBigDecimal(columnLabel, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		innerResultSet.updateBigDecimal(columnIndex, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		innerResultSet.updateBinaryStream(columnLabel, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		innerResultSet.updateBinaryStream(columnIndex, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		innerResultSet.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		innerResultSet.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		innerResultSet.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		innerResultSet.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		innerResultSet.updateBlob(columnLabel, x);
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		innerResultSet.updateBlob(columnLabel, inputStream);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		innerResultSet.updateBlob(columnIndex, x);
	}

	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		innerResultSet.updateBlob(columnIndex, inputStream);
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		innerResultSet.updateBlob(columnLabel, inputStream, length);
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		innerResultSet.updateBlob(columnIndex, inputStream, length);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		innerResultSet.updateBoolean(columnLabel, x);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		innerResultSet.updateBoolean(columnIndex, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		innerResultSet.updateByte(columnLabel, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		innerResultSet.updateByte(columnIndex, x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		innerResultSet.updateBytes(columnLabel, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		innerResultSet.updateBytes(columnIndex, x);
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		innerResultSet.updateCharacterStream(columnLabel, reader);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		innerResultSet.updateCharacterStream(columnIndex, x);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		innerResultSet.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		innerResultSet.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		innerResultSet.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		innerResultSet.updateCharacterStream(columnIndex, x, length);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		innerResultSet.updateClob(columnLabel, x);
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		innerResultSet.updateClob(columnLabel, reader);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		innerResultSet.updateClob(columnIndex, x);
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		innerResultSet.updateClob(columnIndex, reader);
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		innerResultSet.updateClob(columnLabel, reader, length);
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		innerResultSet.updateClob(columnIndex, reader, length);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		innerResultSet.updateDate(columnLabel, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		innerResultSet.updateDate(columnIndex, x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		innerResultSet.updateDouble(columnLabel, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		innerResultSet.updateDouble(columnIndex, x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		innerResultSet.updateFloat(columnLabel, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		innerResultSet.updateFloat(columnIndex, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		innerResultSet.updateInt(columnLabel, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		innerResultSet.updateInt(columnIndex, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		innerResultSet.updateLong(columnLabel, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		innerResultSet.updateLong(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		innerResultSet.updateNCharacterStream(columnLabel, reader);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		innerResultSet.updateNCharacterStream(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		innerResultSet.updateNCharacterStream(columnLabel, reader, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		innerResultSet.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		innerResultSet.updateNClob(columnLabel, nClob);
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		innerResultSet.updateNClob(columnLabel, reader);
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		innerResultSet.updateNClob(columnIndex, nClob);
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		innerResultSet.updateNClob(columnIndex, reader);
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		innerResultSet.updateNClob(columnLabel, reader, length);
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		innerResultSet.updateNClob(columnIndex, reader, length);
	}

	public void updateNString(String columnLabel, String nString) throws SQLException {
		innerResultSet.updateNString(columnLabel, nString);
	}

	public void updateNString(int columnIndex, String nString) throws SQLException {
		innerResultSet.updateNString(columnIndex, nString);
	}

	/**
	 * Stages SQL NULL for the column; updating a primitive column with 0 would store zero instead.
	 */
	public void updateNull(String columnLabel) throws SQLException {
		innerResultSet.updateNull(columnLabel);
	}

	public void updateNull(int columnIndex) throws SQLException {
		innerResultSet.updateNull(columnIndex);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		innerResultSet.updateObject(columnLabel, x);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		innerResultSet.updateObject(columnIndex, x);
	}

	/**
	 * scaleOrLength is forwarded as given: digits after the decimal point for DECIMAL or NUMERIC
	 * values, or the length for streams and readers.
	 */
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		innerResultSet.updateObject(columnLabel, x, scaleOrLength);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		innerResultSet.updateObject(columnIndex, x, scaleOrLength);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		innerResultSet.updateRef(columnLabel, x);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		innerResultSet.updateRef(columnIndex, x);
	}

	/**
	 * Sends the values staged on the current row through the inner set. The insert row uses
	 * insertRow instead.
	 */
	public void updateRow() throws SQLException {
		innerResultSet.updateRow();
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		innerResultSet.updateRowId(columnLabel, x);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		innerResultSet.updateRowId(columnIndex, x);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		innerResultSet.updateShort(columnLabel, x);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		innerResultSet.updateShort(columnIndex, x);
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		innerResultSet.updateSQLXML(columnLabel, xmlObject);
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		innerResultSet.updateSQLXML(columnIndex, xmlObject);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		innerResultSet.updateString(columnLabel, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		innerResultSet.updateString(columnIndex, x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		innerResultSet.updateTime(columnLabel, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		innerResultSet.updateTime(columnIndex, x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		innerResultSet.updateTimestamp(columnLabel, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		innerResultSet.updateTimestamp(columnIndex, x);
	}

	/**
	 * Reports on the last column read from the inner set, so call it directly after the getter.
	 * For example, getInt(1) returning 0 and then wasNull() returning true means the column held
	 * NULL, not zero.
	 */
	public boolean wasNull() throws SQLException {
		return innerResultSet.wasNull();
	}

}
