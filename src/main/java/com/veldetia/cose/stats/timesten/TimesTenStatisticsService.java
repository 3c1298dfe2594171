/*
 * Exposes the result of one TimesTen SQL call as a JMX MBean: the static attributes of
 * TimesTenStatisticsServiceMBean are joined by one read-only attribute per result column, named
 * after the lowercased column name. The first query, triggered by isTimesTen, getMBeanInfo or an
 * attribute read, reads the result metadata once to fix column names, types and attribute infos,
 * and each query stores the values of the row chosen by selectRow. Queries go through a lazily
 * opened Hibernate Session, are serialized on queryLock and throttled by
 * minimumStatsIntervalMillis, so frequent reads see cached values. A failed prepareCall marks the
 * database as non-TimesTen for good, leaving only the static attributes.
 */
package com.veldetia.cose.stats.timesten;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * COSE Statistics MBean implementation to obtain TimesTen metrics from
 * a configured query; the columns of the first selected row are exposed as attributes.
 *
 */
public class TimesTenStatisticsService extends StandardMBean implements TimesTenStatisticsServiceMBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimesTenStatisticsService.class);

    /**
     * Passed to prepareCall on every query; the constructor rejects null.
     */
    private final String querySql;

    private final String description;

    /**
     * Must be set before the first query runs, or query throws IllegalStateException.
     */
    private SessionFactory sessionFactory;
    private boolean statisticsEnabled;
    /**
     * Reused across queries while connected; once disconnected, the next query opens a new one.
     */
    private Session session;

    //-- Stats update
    private int minimumStatsIntervalMillis = 1000;
    /**
     * Time the last successful query finished; starting at 0 makes the first query always run.
     */
    private long lastQuery = 0;
    /**
     * Guards query and the lazy metadata set-up, so concurrent JMX reads do not run the call or
     * rebuild the column lists at the same time.
     */
    private final Object queryLock = new Object();

    private boolean isTimesTen = true;  // assume we are using TimesTen, isTimesTen becomes false
                                        // at the first query if not a TimesTen connection

    private MBeanAttributeInfo[] extraAttributes;
    /**
     * Parallel to extraAttributes: index i describes JDBC column i + 1, columns holding the
     * lowercased name and numerics whether it is read as Long; filled once, from the first
     * result's metadata.
     */
    private List<String> columns = new ArrayList<String>();
    private List<Boolean> numerics = new ArrayList<Boolean>();
    /**
     * Values of the last selected row in column order; empty when selectRow found no row, so
     * column attributes then read as null.
     */
    private List<Object> values = new ArrayList<Object>();

    /**
     * Instantiates a new TimesTenStatisticsService statistics service for
     * TimesTen Hibernate statistics.
     *
     * @param querySql
     *            the sql to run to get the data
     * @param description
     *            description of attribute to display with JMX bean
     *
     * @throws NotCompliantMBeanException
     */
    public TimesTenStatisticsService(String querySql, String description) throws NotCompliantMBeanException {
        // StandardMBean reflects the static attributes from the interface and throws
        // NotCompliantMBeanException if this class does not fit it.
        super(TimesTenStatisticsServiceMBean.class);
        if (querySql == null) {
            throw new IllegalArgumentException("TimesTenStatisticsService: missing querySql");
        }
        this.querySql = querySql;
        if (description == null) {
            throw new IllegalArgumentException("TimesTenStatisticsService: missing description");
        }
        this.description = description;
    }


    /**
     * Sets the sessionFactory attribute of this TimesTenStatisticsService.
     *
     * @param sessionFactory
     *            the SessionFactory used for retrieving data for results.
     */
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Gets the minimumStatsIntervalMillis attribute of this
     * TimesTenStatisticsService.
     *
     * @return giving the minimum polling interval allowed from this MBean
     */
    @Override
    public int getMinimumStatsIntervalMillis() {
        return minimumStatsIntervalMillis;
    }

    /**
     * Sets the minimumStatsIntervalMillis attribute of this
     * TimesTenStatisticsService.
     *
     * @param minimumStatsIntervalMillis
     *            giving the minimum polling interval to use from this MBean
     */
    @Override
    public void setMinimumStatsIntervalMillis(int minimumStatsIntervalMillis) {
        this.minimumStatsIntervalMillis = minimumStatsIntervalMillis;
    }

    /**
     * Gets the statisticsEnabled attribute of this TimesTenStatisticsService.
     *
     * @return Returns true if statistics enabled, or false otherwise.
     */
    @Override
    public boolean isStatisticsEnabled() {
        return statisticsEnabled;
    }

    /**
     * Sets the statisticsEnabled attribute of this TimesTenStatisticsService.
     *
     * @param statisticsEnabled
     */
    @Override
    public void setStatisticsEnabled(boolean statisticsEnabled) {
        this.statisticsEnabled = statisticsEnabled;
        // Disabling releases the session's connection; the next query then works through a newly
        // opened session.
        if (!statisticsEnabled) {
            disconnect();
        }
    }

    @Override
    public boolean isTimesTen() {
        // A query is attempted only while TimesTen is still assumed and no metadata has been read,
        // as on the first call; once prepareCall has failed, isTimesTen is false and no further
        // query is tried.
        if (isTimesTen && extraAttributes == null) {
            // have not attempted connection yet
            query();
        }
        return isTimesTen;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        MBeanInfo mBeanInfo = super.getMBeanInfo();

        // The first call fills extraAttributes through a query; for a non-TimesTen database it
        // becomes an empty array, so only the static attributes are listed.
        synchronized (queryLock) {
            if (extraAttributes == null) {
                query();
            }
        }

        final MBeanAttributeInfo[] nonDynamicAttributes = mBeanInfo.getAttributes();
        final MBeanAttributeInfo[] allAttributes = new MBeanAttributeInfo[nonDynamicAttributes.length
                + extraAttributes.length];

        System.arraycopy(nonDynamicAttributes, 0, allAttributes, 0, nonDynamicAttributes.length);
        System.arraycopy(this.extraAttributes, 0, allAttributes, nonDynamicAttributes.length, this.extraAttributes.length);

        // Rebuilt on every call with this bean's description and no constructors, keeping the
        // operations, notifications and descriptor of the standard info.
        return new MBeanInfo(mBeanInfo.getClassName(), this.description, allAttributes,
            /* constructors */
            null, mBeanInfo.getOperations(), mBeanInfo.getNotifications(), mBeanInfo.getDescriptor());
    }

    @Override
    public Object getAttribute(final String attributeName) throws AttributeNotFoundException, MBeanException,
            ReflectionException {

        LOGGER.debug("getAttribute: {}", attributeName);

        // Names match case-insensitively; before the first query columns is empty, so every name
        // falls through to the static attributes.
        final int index = getColumnIndex(attributeName);

        if (index >= 0) {
            // Refreshes the values unless the last query is younger than
            // minimumStatsIntervalMillis; an index past the values, as when no row was selected,
            // reads as null.
            query();

            return index < values.size() ? values.get(index) : null;
        }

        return super.getAttribute(attributeName);
    }

    @Override
    public AttributeList getAttributes(String[] attributeNames) {

        LOGGER.debug("getAttributes: {}", Arrays.toString(attributeNames));

        List<String> nonDynamicAttributeNames = new ArrayList<String>(3);
        for (String attributeName : attributeNames) {
            if (!this.columns.contains(attributeName.toLowerCase())) {
                nonDynamicAttributeNames.add(attributeName);
            }
        }

        Map<String, Attribute> nonDynamicAttributes = new HashMap<String, Attribute>();
        if (!nonDynamicAttributeNames.isEmpty()) {
            AttributeList nonDynamicAttributesList = super.getAttributes(nonDynamicAttributeNames
                    .toArray(new String[nonDynamicAttributeNames.size()]));

            for (Attribute attribute : nonDynamicAttributesList.asList()) {
                nonDynamicAttributes.put(attribute.getName(), attribute);
            }
        }

        // One query serves all requested column attributes instead of one per name.
        if (nonDynamicAttributeNames.size() < attributeNames.length) {

            query();

        }

        List<Attribute> allAttributes = new ArrayList<Attribute>();
        for (String attributeName : attributeNames) {
            final int index = getColumnIndex(attributeName);
            Attribute attribute = null;
            if (index >= 0) {
                attribute = new javax.management.Attribute(attributeName, index < values.size() ? values.get(index) : null);
            } else {
                attribute = nonDynamicAttributes.get(attributeName);
                // Names unknown both as columns and as static attributes are logged and left out,
                // so the returned list can be shorter than the request.
                if (attribute == null) {
                    LOGGER.warn("Failed to match attribute {}", attributeName);
                    continue;
                }
            }

            allAttributes.add(attribute);
        }

        return new AttributeList(allAttributes);
    }

    private void query() {
        synchronized (queryLock) {

            if (!isTimesTen) {
                // Since we are not using TimesTen, do nothing
                return;
            }

            final long now = System.currentTimeMillis();
            // Strict comparison: with lastQuery 10000 and the default interval 1000, a call at
            // 11000 reuses cached values and one at 11001 queries again.
            if (now > (lastQuery + minimumStatsIntervalMillis)) {
                // A session left disconnected by disconnect is not reused; a fresh one is opened
                // from the factory.
                if (session == null || !session.isConnected()) {
                    if (sessionFactory == null) {
                        throw new IllegalStateException("TimesTenStatisticsService: missing SessionFactory");
                    }
                    session = sessionFactory.openSession();
                }
                session.doWork(new Work() {
                    @Override
                    public void execute(Connection connection) throws SQLException {
                        runQuery(connection);
                    }
                });
                // Stamped after the query finishes, so the interval counts from its end; a failed
                // query leaves lastQuery unchanged and the next call retries.
                lastQuery = System.currentTimeMillis();
            } else {
                LOGGER.debug("Skipping query");
            }

        }
    }


    private List<Object> getListByResultSet(List<Object> valueParam, ResultSet rs) throws SQLException {

        List<Object> valuesLocal = valueParam;
        int i = 0;

        // Reads exactly the columns found in the first metadata, at JDBC index i + 1, as long or
        // string per numerics; a SQL NULL numeric reads as 0 through getLong.
        for (; i < extraAttributes.length; ++i) {

            try {

                if (numerics.get(i)) {
                    valuesLocal.add(rs.getLong(i + 1));
                } else {
                    valuesLocal.add(rs.getString(i + 1));
                }

            } catch (Exception ex) {
                throw new SQLException("Error getting column " + columns.get(i) + " from: " + querySql + "\n" + ex.getMessage(), ex);
            }
        }

        return valuesLocal;
    }


    private void runQuery(Connection connection) throws SQLException {
        ResultSet rs = null;
        CallableStatement cs;
        try {
            // A prepareCall failure is taken as no TimesTen or no permission, and disables the
            // bean for good.
            cs = connection.prepareCall(querySql);
        } catch (SQLException ex) {
            // Not TimesTen (or no permissions) - give up after one attempt
            isTimesTen = false;
            LOGGER.info("TimesTen database not detected - monitoring disabled: {}", ex.toString());
            LOGGER.trace("Detail of TimesTen rejection", ex);
            disconnect(); // ensure connection closes 
            // An empty attribute array keeps isTimesTen and getMBeanInfo from querying again.
            extraAttributes = new MBeanAttributeInfo[0]; // avoid re-querying on extraAttributes == null
            return;
        }
        try {
            rs = cs.executeQuery();
            // Metadata is read only on the first successful execution; later results are read
            // against the same column list.
            if (extraAttributes == null) {
                ResultSetMetaData metaData = rs.getMetaData();
                extraAttributes = new MBeanAttributeInfo[metaData.getColumnCount()];
                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    String columnName = metaData.getColumnName(i + 1).toLowerCase();
                    boolean isNumeric = isNumeric(metaData.getColumnType(i + 1));
                    columns.add(columnName);
                    numerics.add(isNumeric);
                    extraAttributes[i] = new MBeanAttributeInfo(columnName, isNumeric ? Long.class.getName()
                            : String.class.getName(), columnName, true, false, false);
                }
            }

            // Cleared before the row is chosen, so when selectRow finds no row every column
            // attribute reads as null.
            this.values.clear();
            if (selectRow(rs)) {
                this.values = getListByResultSet(this.values, rs);
            }

            rs.close();
            cs.close();
        } catch (Exception e) {
            // Any failure while executing or reading leaves query as an unchecked
            // IllegalArgumentException; if executeQuery itself failed, extraAttributes stays null
            // and the next isTimesTen call tries again.
            throw new IllegalArgumentException(e);
        } finally {
            if (rs != null) { // close also when an exception was thrown
                rs.close();
            }
        }
    }

    /**
     * Allow sub-classes to choose a particular row to aggregate. Default implementation
     * selects the first row.
     */
    protected boolean selectRow(ResultSet rs) throws SQLException {
        // Advances to the first row and returns false for an empty result; an override must leave
        // the cursor on the row to be read.
        return rs.next();
    }


    protected int getColumnIndex(String attributeName) {
        // Returns -1 for unknown names; lowercasing the argument matches the lowercased column
        // names.
        return this.columns.indexOf(attributeName.toLowerCase());
    }

    private boolean isNumeric(int columnType) {
        // Only these four JDBC types are exposed as Long; every other type, DECIMAL or VARCHAR
        // among them, is read as String.
        return Types.BIGINT == columnType || Types.INTEGER == columnType || Types.NUMERIC == columnType
                || Types.SMALLINT == columnType;
    }


    private void disconnect() {
        // The session object is kept; query opens a new one because this one is no longer
        // connected.
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }


}
