/*
 * Wraps the column-level reads of a JDBC result set so that each one is timed as a request on a
 * ProfilingSession. Each override calls startRequest with a label, hands the call to the
 * superclass unchanged, and calls endRequest with the same label in a finally block, so every
 * started request is closed even when the read throws. Reads by column index and reads by column
 * label each share one fixed label, whatever the value type. findColumn is the exception: its
 * label carries the statement's SQL. The class keeps no state of its own beyond the inherited
 * result set, SQL and session.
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
 * Adds timing to the column getters, wasNull and findColumn, and to nothing else. Any method not
 * overridden here behaves as ProfilingResultSet defines it, so cursor moves and updates are not
 * timed by this class.
 */
public class ProfilingColumnLevelResultSet extends ProfilingResultSet {

    /**
     * One label covers every getter that takes an int column index, from getInt to getBlob. Times
     * for different columns and value types therefore add up under the same request name, and the
     * profile cannot tell them apart.
     */
    private static final String GET_BY_INDEX_PROFILING_REQUEST_NAME = "ResultSet.get(columnIndex)";
    /**
     * The matching label for every getter that takes a column label string. Keeping it apart from
     * the index label lets a profile compare the two ways of addressing columns, but not single
     * columns or types.
     */
    private static final String GET_BY_NAME_PROFILING_REQUEST_NAME = "ResultSet.get(columnName)";
    /**
     * A separate label so the null checks that callers make after primitive reads are counted
     * apart from the reads themselves.
     */
    private static final String WAS_NULL_PROFILING_REQUEST_NAME = "ResultSet.wasNull()";

    /**
     * Protected, so only subclasses or code in this package can create instances. The inner result
     * set, the SQL and the session all go straight to the superclass; this class stores none of
     * them itself.
     */
    protected ProfilingColumnLevelResultSet(ResultSet innerResultSet, String sql, ProfilingSession profilingSession) {
        super(innerResultSet, sql, profilingSession);
    }

    /**
     * Unlike the getters, findColumn gets a label built per call from the statement's SQL, so
     * lookups of column positions are grouped by the query that produced the result set.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // The string is built once and the same instance is passed to both startRequest and
        // endRequest, so both calls name the same request. If getSql() returns null, Java string
        // concatenation gives the text "null" after the colon, not an exception.
        String requestName = "ResultSet.findColumn(): " + getSql();

        // startRequest sits before the try, not inside it. If it throws, the lookup never runs and
        // endRequest is not called for a request that never started.
        getProfilingSession().startRequest(requestName);
        try {
            return super.findColumn(columnLabel);
        } finally {
            // Runs whether super.findColumn returns or throws SQLException, so an unknown label
            // still closes its request before the exception reaches the caller.
            getProfilingSession().endRequest(requestName);
        }
    }

    /**
     * Callers often call wasNull right after a primitive getter, because getInt, getBoolean and
     * the like cannot return null. Such a pair shows up as two requests: one under an index or
     * label name, then one under this name.
     */
    public boolean wasNull() throws SQLException {
        getProfilingSession().startRequest(WAS_NULL_PROFILING_REQUEST_NAME);
        try {
            return super.wasNull();
        } finally {
            getProfilingSession().endRequest(WAS_NULL_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Same shape as every getter below: open the request, return the superclass result, close the
     * request in finally. The column index goes through unchecked, so a bad index fails inside the
     * superclass call and still closes the request.
     */
    public Array getArray(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getArray(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Array getArray(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getArray(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * The request spans only the call that returns the stream. Bytes read from the stream
     * afterwards are read after endRequest has run, so that reading time falls outside the
     * profile.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getAsciiStream(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getAsciiStream(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Gives back whatever the superclass returns, including null for a SQL NULL value, without
     * looking at it.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getBigDecimal(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getBigDecimal(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * The scale argument goes through unchanged. This overload is deprecated in
     * java.sql.ResultSet, and it is still timed under the same index label as the one without a
     * scale.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getBigDecimal(columnIndex, scale);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getBigDecimal(columnLabel, scale);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * As with the ASCII stream, only getting the stream is timed, not reading its contents later.
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getBinaryStream(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getBinaryStream(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Only obtaining the Blob handle is inside the request. Later calls on the Blob, such as
     * reading its bytes, go to that object directly and are not recorded here.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getBlob(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getBlob(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * A primitive result cannot be null, so a caller who needs to spot SQL NULL must call wasNull
     * next. That call makes its own request under the wasNull label.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getBoolean(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getBoolean(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public byte getByte(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getByte(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public byte getByte(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getByte(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * The returned array comes straight from the superclass call, and the timing covers the whole
     * call that produced it.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getBytes(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getBytes(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Only getting the Reader is timed; characters read from it later fall outside the request.
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getCharacterStream(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getCharacterStream(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public Clob getClob(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getClob(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Clob getClob(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getClob(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Without a Calendar argument, any time zone handling is left to the superclass call.
     */
    public Date getDate(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getDate(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Date getDate(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getDate(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * The Calendar goes to the superclass untouched. It shares the index label with the plain
     * getDate, so calls with and without a Calendar are not told apart.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getDate(columnIndex, cal);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getDate(columnLabel, cal);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public double getDouble(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getDouble(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public double getDouble(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getDouble(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public float getFloat(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getFloat(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public float getFloat(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getFloat(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Grouped with every other index-based read, so a profile full of integer reads looks the same
     * as one full of string reads.
     */
    public int getInt(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getInt(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public int getInt(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getInt(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public long getLong(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getLong(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public long getLong(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getLong(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * The national-character Reader follows the same rule as the other streams: only the call that
     * returns it is timed.
     */
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getNCharacterStream(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getNCharacterStream(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getNClob(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getNClob(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public String getNString(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getNString(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public String getNString(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getNString(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Whatever Java type the superclass picks for the column is returned unchanged, and the label
     * does not record which type that was.
     */
    public Object getObject(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getObject(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Object getObject(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getObject(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * The type map goes through as given, including null or an empty map; this class does not read
     * it.
     */
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getObject(columnIndex, map);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getObject(columnLabel, map);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Timed like the other reference-type getters: only obtaining the Ref counts.
     */
    public Ref getRef(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getRef(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }


    public Ref getRef(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getRef(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Only obtaining the RowId is measured.
     */
    public RowId getRowId(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getRowId(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getRowId(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Only obtaining the SQLXML object falls inside the request; reading its content afterwards
     * does not.
     */
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getSQLXML(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getSQLXML(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public short getShort(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getShort(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public short getShort(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getShort(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * One of the most frequent reads, yet it is counted under the same shared index label as every
     * other type.
     */
    public String getString(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getString(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public String getString(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getString(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public Time getTime(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getTime(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Time getTime(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getTime(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getTime(columnIndex, cal);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getTime(columnLabel, cal);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Timed under the shared index label, like getDate and getTime.
     */
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getTimestamp(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getTimestamp(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * The Calendar goes through unchanged, as in the getDate and getTime overloads that take one.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getTimestamp(columnIndex, cal);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getTimestamp(columnLabel, cal);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * The URL object comes from the superclass call, and any failure to convert the value arrives
     * as the SQLException that the finally block lets through after ending the request.
     */
    public URL getURL(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getURL(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    public URL getURL(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getURL(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Deprecated in java.sql.ResultSet but still wrapped. Only getting the stream is timed, as
     * with the other stream getters.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        getProfilingSession().startRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        try {
            return super.getUnicodeStream(columnIndex);
        } finally {
            getProfilingSession().endRequest(GET_BY_INDEX_PROFILING_REQUEST_NAME);
        }
    }

    /**
     * Label-based form of the deprecated Unicode stream getter, timed under the shared label name.
     */
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        getProfilingSession().startRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        try {
            return super.getUnicodeStream(columnLabel);
        } finally {
            getProfilingSession().endRequest(GET_BY_NAME_PROFILING_REQUEST_NAME);
        }
    }

}
