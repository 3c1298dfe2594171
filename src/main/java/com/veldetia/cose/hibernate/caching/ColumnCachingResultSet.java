/*
 * Wraps a JDBC ResultSet so that every access by column label becomes an access by column index on
 * the wrapped result set. Each label-taking getter and updater passes its label to findColumn.
 * findColumn asks the owning StatementCachingPreparedStatement for the index, handing it both the
 * label and the inner result set. The wrapper then calls the matching index-taking method on the
 * inner result set, passing the remaining arguments unchanged. The owning statement is fixed at
 * construction, so every label used on this wrapper is resolved by that one statement. Index-based
 * methods not overridden here are inherited from WrappedResultSet.
 */
package com.veldetia.cose.hibernate.caching;

import com.veldetia.cose.utils.sql.WrappedResultSet;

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
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A ResultSet which calls the "owning" prepared statement for caching lookup indexes for any SQL column
 * names passed to it.
 * 
 */
public class ColumnCachingResultSet extends WrappedResultSet implements ResultSet {

    /**
     * Statement that turns labels into indexes for this result set. It is final, so it cannot be
     * swapped after construction, and every lookup made through this wrapper goes to the same
     * statement.
     */
    private final StatementCachingPreparedStatement owningPreparedStatement;

    /**
     * Package-private, so only code in this package can create the wrapper. The caller supplies
     * both the statement that resolves labels and the result set whose rows are read and written.
     */
    ColumnCachingResultSet(
            StatementCachingPreparedStatement owningPreparedStatement,
            ResultSet delegateResultSet) {
        // Java requires the superclass constructor call to come first, so the delegate is
        // registered with WrappedResultSet before the owning statement is stored.
        super(delegateResultSet);
        this.owningPreparedStatement = owningPreparedStatement;
    }

    /**
     * Resolves a label entirely through the owning statement, passing the inner result set along
     * with the label; the inner result set's own findColumn is not called here. Every label-based
     * method below depends on this method, so a change here changes them all. An SQLException
     * thrown by the lookup propagates before any inner getter or updater runs.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        return owningPreparedStatement.getColumnIndex(columnLabel, getInnerResultSet());
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        // Each getter has the same shape: the label is turned into an index once, then the inner
        // result set's index overload does the read. Type conversion and handling of SQL NULL are
        // therefore whatever the inner driver does for that index.
        return getInnerResultSet().getArray(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getInnerResultSet().getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        // Because the index is computed as an argument, a failed lookup means the inner
        // getBigDecimal is never reached.
        return getInnerResultSet().getBigDecimal(findColumn(columnLabel));
    }

    @Override
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getInnerResultSet().getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getInnerResultSet().getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getInnerResultSet().getBlob(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getInnerResultSet().getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getInnerResultSet().getByte(findColumn(columnLabel));
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getInnerResultSet().getBytes(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getInnerResultSet().getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getInnerResultSet().getClob(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getInnerResultSet().getDate(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        // The Calendar is forwarded as given, so time zone handling belongs to the inner driver.
        return getInnerResultSet().getDate(findColumn(columnLabel), cal);
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getInnerResultSet().getDouble(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getInnerResultSet().getFloat(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        // Primitive getters reach the driver by index, so its usual result for SQL NULL, and what
        // wasNull reports afterwards, apply unchanged.
        return getInnerResultSet().getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getInnerResultSet().getLong(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getInnerResultSet().getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return getInnerResultSet().getNClob(findColumn(columnLabel));
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getInnerResultSet().getNString(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getInnerResultSet().getObject(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        // The type map is forwarded as given together with the resolved index.
        return getInnerResultSet().getObject(findColumn(columnLabel), map);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return getInnerResultSet().getRef(findColumn(columnLabel));
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return getInnerResultSet().getRowId(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getInnerResultSet().getSQLXML(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getInnerResultSet().getShort(findColumn(columnLabel));
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // For example, getString("name") calls findColumn("name"); if the owning statement answers
        // 3, the result is getInnerResultSet().getString(3).
        return getInnerResultSet().getString(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getInnerResultSet().getTime(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        // Same pattern as getDate with a Calendar: the lookup happens first, and the Calendar goes
        // to the inner driver unchanged.
        return getInnerResultSet().getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getInnerResultSet().getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getInnerResultSet().getTimestamp(findColumn(columnLabel), cal);
    }

    /**
     * Unlike the overrides around it, this one takes an index rather than a label, so no lookup
     * happens and the call goes straight to the inner result set.
     */
    @Override
    public URL getURL(int columnIndex) throws SQLException {
        return getInnerResultSet().getURL(columnIndex);
    }

    @Override
    @SuppressWarnings("deprecation")
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getInnerResultSet().getUnicodeStream(findColumn(columnLabel));
    }

    /**
     * The updaters follow the getters' pattern: the label is resolved to an index first, then the
     * new value is written through the inner result set's index overload. If the lookup throws,
     * the update call is never made.
     */
    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        getInnerResultSet().updateArray(findColumn(columnLabel), x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        getInnerResultSet().updateAsciiStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length)
            throws SQLException {
        // The int length is kept as an int, so the inner result set's int overload is chosen
        // rather than the long one below.
        getInnerResultSet().updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length)
            throws SQLException {
        // The long length is kept as a long, so the long overload of the inner result set is
        // chosen.
        getInnerResultSet().updateAsciiStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        getInnerResultSet().updateBigDecimal(findColumn(columnLabel), x);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        getInnerResultSet().updateBinaryStream(findColumn(columnLabel), x);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length)
            throws SQLException {
        // Same int-versus-long rule as the ASCII stream overloads: the length type passed in picks
        // the inner overload.
        getInnerResultSet().updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length)
            throws SQLException {
        getInnerResultSet().updateBinaryStream(findColumn(columnLabel), x, length);
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        getInnerResultSet().updateBlob(findColumn(columnLabel), x);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        getInnerResultSet().updateBlob(findColumn(columnLabel), inputStream);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length)
            throws SQLException {
        // The stream and its length go to the inner updateBlob unchanged; only the label is
        // translated.
        getInnerResultSet().updateBlob(findColumn(columnLabel), inputStream, length);
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        getInnerResultSet().updateBoolean(findColumn(columnLabel), x);
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        getInnerResultSet().updateByte(findColumn(columnLabel), x);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        getInnerResultSet().updateBytes(findColumn(columnLabel), x);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        getInnerResultSet().updateCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length)
            throws SQLException {
        // Forwards to the inner result set with the int length, like the other int-length stream
        // updaters.
        getInnerResultSet().updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length)
            throws SQLException {
        // This overload calls this wrapper's own updateCharacterStream(int, Reader, long),
        // inherited from WrappedResultSet, rather than calling getInnerResultSet() directly as its
        // sibling overloads do.
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        getInnerResultSet().updateClob(findColumn(columnLabel), x);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        getInnerResultSet().updateClob(findColumn(columnLabel), reader);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        // The reader and length are forwarded unchanged once the label is resolved.
        getInnerResultSet().updateClob(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        getInnerResultSet().updateDate(findColumn(columnLabel), x);
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        getInnerResultSet().updateDouble(findColumn(columnLabel), x);
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        getInnerResultSet().updateFloat(findColumn(columnLabel), x);
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        getInnerResultSet().updateInt(findColumn(columnLabel), x);
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        getInnerResultSet().updateLong(findColumn(columnLabel), x);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        getInnerResultSet().updateNCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length)
            throws SQLException {
        // Only a long-length overload exists for national character streams here, and the long is
        // passed through unchanged.
        getInnerResultSet().updateNCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        getInnerResultSet().updateNClob(findColumn(columnLabel), nClob);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        getInnerResultSet().updateNClob(findColumn(columnLabel), reader);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        getInnerResultSet().updateNClob(findColumn(columnLabel), reader, length);
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        getInnerResultSet().updateNString(findColumn(columnLabel), nString);
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        // Writes SQL NULL at the resolved index; no value argument is involved, so the lookup is
        // the only work done in this wrapper.
        getInnerResultSet().updateNull(findColumn(columnLabel));
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        getInnerResultSet().updateObject(findColumn(columnLabel), x);
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        // scaleOrLength is passed through without interpretation; its meaning depends on the type
        // of x, as decided by the inner driver.
        getInnerResultSet().updateObject(findColumn(columnLabel), x, scaleOrLength);
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        getInnerResultSet().updateRef(findColumn(columnLabel), x);
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        getInnerResultSet().updateRowId(findColumn(columnLabel), x);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        // The SQLXML object goes to the inner result set unchanged; only the label is translated.
        getInnerResultSet().updateSQLXML(findColumn(columnLabel), xmlObject);
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        getInnerResultSet().updateShort(findColumn(columnLabel), x);
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        getInnerResultSet().updateString(findColumn(columnLabel), x);
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        getInnerResultSet().updateTime(findColumn(columnLabel), x);
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        // The last updater follows the same rule as every label-based method here: translate the
        // label once, then delegate by index.
        getInnerResultSet().updateTimestamp(findColumn(columnLabel), x);
    }

}
