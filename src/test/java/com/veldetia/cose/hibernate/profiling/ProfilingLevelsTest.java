/*
 * Profiles one request at a time under four settings and inspects the XML report that the
 * configuration's notification listener captures. Each run sets the flags, starts a request on the
 * current profiling session and takes a connection from the ProfilingConnectionProvider. It runs a
 * parameterised query over two rows, reading one column by index and one by name, then returns the
 * connection and ends the request. The test then looks for the node names that each level should
 * or should not add.
 */
package com.veldetia.cose.hibernate.profiling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.profiling.ProfilingConfiguration;
import com.veldetia.cose.profiling.ProfilingResultNotification;
import com.veldetia.cose.profiling.ProfilingSession;
import com.veldetia.cose.profiling.ProfilingSessionManager;
import com.veldetia.cose.profiling.ResultSetProfilingLevel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What each profiling level adds to the report of a request that runs a query through the ProfilingConnectionProvider:
 * nothing when profiling is off, the request alone without connection-level profiling, statements and rows at ROW
 * level, and each parameter and column read at COLUMN level.
 */
public class ProfilingLevelsTest {

    private static final String REQUEST = "levels-request";

    private final ProfilingConnectionProvider provider = new ProfilingConnectionProvider();

    private ProfilingConfiguration configuration;

    /**
     * Set by the listener when a notification arrives; profile resets it to null so that a run
     * sending nothing shows as null.
     */
    private String report;

    @Before
    public void configure() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
        properties.setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:profiling_levels");
        properties.setProperty("hibernate.connection.username", "sa");
        provider.configure(properties);
        configuration = new ProfilingConfiguration();
        // The listener deserializes the notification's user data and keeps only the XML report;
        // the filter and handback are null.
        configuration.addNotificationListener((notification, handback) ->
                report = ProfilingResultNotification.deserialize(notification.getUserData()).getXmlReport(), null, null);
    }

    @After
    public void close() {
        // Drops the current profiling session so that it does not carry over to a later test on
        // this thread.
        ProfilingSessionManager.setCurrentSession(null);
        provider.close();
    }

    /** Runs one request with a query under the given settings and returns its report, or null if none was sent. */
    private String profile(boolean enabled, boolean connectionLevel, ResultSetProfilingLevel level) throws Exception {
        configuration.setProfilingEnabled(enabled);
        configuration.setConnectionLevelProfiling(connectionLevel);
        configuration.setResultSetProfilingLevel(level);
        report = null;
        // Obtained only after the flags are set, with this configuration.
        ProfilingSession session = ProfilingSessionManager.getCurrentSession(configuration);
        session.startRequest(REQUEST);
        Connection connection = provider.getConnection();
        // A ProfilingConnection wrapper is expected only when profiling and connection-level
        // profiling are both on; otherwise the connection is not one.
        assertTrue(connection instanceof ProfilingConnection == (enabled && connectionLevel));
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT n, CAST(? AS VARCHAR(10)) AS label FROM (VALUES (1), (2)) AS t(n)")) {
            statement.setString(1, "row");
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    resultSet.getInt(1);
                    resultSet.getString("label");
                }
            }
        }
        provider.closeConnection(connection);
        // The report is returned only after the request ends, since the listener fills it in from
        // the notification sent for the request.
        session.endRequest(REQUEST);
        return report;
    }

    @Test
    public void eachLevelAddsItsNodesToTheReport() throws Exception {
        // With profiling off, the listener is never called, so report stays null.
        assertNull("no report while profiling is off", profile(false, true, ResultSetProfilingLevel.COLUMN));

        String xml = profile(true, false, ResultSetProfilingLevel.COLUMN);
        assertTrue(xml, xml.contains("<name>" + REQUEST + "</name>"));
        // Without connection-level profiling, the request node appears but no JDBC statement node
        // does.
        assertFalse(xml, xml.contains("Statement"));

        xml = profile(true, true, ResultSetProfilingLevel.ROW);
        assertTrue(xml, xml.contains("<name>Connection.prepareStatement(SELECT n"));
        assertTrue(xml, xml.contains("<name>PreparedStatement.executeQuery(): SELECT n"));
        assertTrue(xml, xml.contains("<name>ResultSet.next(): SELECT n"));
        assertTrue(xml, xml.contains("<name>ResultSet.rowDetails: SELECT n"));
        // ROW level records statements, next() calls and row details, but no single getter or
        // setter call.
        assertFalse(xml, xml.contains("ResultSet.get("));
        assertFalse(xml, xml.contains("PreparedStatement.set("));

        xml = profile(true, true, ResultSetProfilingLevel.COLUMN);
        // COLUMN names its nodes by the kind of access rather than by the column, so reads by
        // index and by name give two distinct names.
        assertTrue(xml, xml.contains("<name>ResultSet.get(columnIndex)</name>"));
        assertTrue(xml, xml.contains("<name>ResultSet.get(columnName)</name>"));
        assertTrue(xml, xml.contains("<name>PreparedStatement.set(columnIndex)</name>"));
    }
}
