/*
 * Checks the statistics MBeans the realms register on the platform MBeanServer. The class setup
 * first loads SQL into an in-memory HSQLDB database, then starts the realms; the tests read and
 * set MBean attributes through JMX. The tests also change that database's rows and procedures
 * directly and expect the MBeans to show the change once their minimum read interval has passed.
 * The second test ends by starting the engine again, after which the MBean names are held by new
 * services at their default settings.
 */
package com.veldetia.cose.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.session.DomainManager;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's CoseStatsProviders, found through its META-INF/services, register their MBeans on the platform
 * MBeanServer when the realms start: the profiling configuration and Hibernate's statistics for every realm, and the
 * TimesTen services for the realm with the TimesTen dialect, which read the stand-in in stubs/timesten.
 */
public class StatsProvidersTest extends RealmTest {

    /**
     * Oracle syntax mode lets the setup script's procedures run on HSQLDB; the test opens this
     * same URL again to change the figures the MBeans report.
     */
    private static final String TIMESTEN_URL = "jdbc:hsqldb:mem:timesten;sql.syntax_ora=true";

    private static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();

    @BeforeClass
    public static void startEngine() throws Exception {
        // the TimesTen host: its system table and built-in procedures, before the realm's services first read them
        try (Connection connection = DriverManager.getConnection(TIMESTEN_URL, "sa", "");
                Statement statement = connection.createStatement()) {
            // Splits only at a semicolon followed by a blank line or the end of the text. A
            // semicolon inside a procedure body, as in "OPEN history; END", is followed by text on
            // the same line, so the whole CREATE PROCEDURE stays one statement.
            for (String sql : Files.readString(Path.of("stubs/timesten/timesten-system.sql")).split(";\\s*(?:\\n\\s*\\n|\\z)")) {
                statement.execute(sql);
            }
        }
        start("stats/cose-stats.xml", "Stats");
    }

    @Test
    public void profilingAndHibernateMBeansShowTheRealmLive() throws Exception {
        COSERealm realm = VeldetiaObjectStorageEngine.getRealm("Stats");

        ObjectName profiling = new ObjectName("COSE:realm=Stats,type=profiling,application=Configuration");
        // Setting the attribute through JMX must reach the realm's own profiling configuration;
        // both directions are checked so the result can't come from a default value.
        MBEANS.setAttribute(profiling, new Attribute("ProfilingEnabled", true));
        assertTrue(realm.getProfilingConfiguration().isProfilingEnabled());
        MBEANS.setAttribute(profiling, new Attribute("ProfilingEnabled", false));
        assertFalse(realm.getProfilingConfiguration().isProfilingEnabled());

        ObjectName hibernate = new ObjectName("COSE:realm=Stats,type=statistics,application=Hibernate");
        assertEquals(true, MBEANS.getAttribute(hibernate, "StatisticsEnabled"));
        // Counts are read before the commit and compared as deltas below, so inserts made earlier
        // in the same JVM don't matter: a reading of 5 must become 6.
        long inserts = (Long) MBEANS.getAttribute(hibernate, "EntityInsertCount");
        long transactions = (Long) MBEANS.getAttribute(hibernate, "SuccessfulTransactionCount");

        DomainManager domainManager = realm.getDomainManager();
        domainManager.getTransaction().begin();
        Customer customer = domainManager.newInstance(Customer.class);
        customer.setName("stats-customer");
        domainManager.persist(customer);
        domainManager.getTransaction().commit();

        // The attribute comes back as a Long, and inserts + 1 is boxed to a Long, so the object
        // comparison matches.
        assertEquals(inserts + 1, MBEANS.getAttribute(hibernate, "EntityInsertCount"));
        assertEquals(transactions + 1, MBEANS.getAttribute(hibernate, "SuccessfulTransactionCount"));
        // the TimesTen services are only there for a realm with the TimesTen dialect
        assertFalse(MBEANS.isRegistered(new ObjectName("COSE:realm=Stats,type=statistics,name=TimesTen,application=sys.monitor")));
    }

    @Test
    public void timesTenServicesReadTheMonitorTableAndCheckpointProcedures() throws Exception {
        ObjectName monitor = new ObjectName("COSE:realm=TimesTen,type=statistics,name=TimesTen,application=sys.monitor");
        // The expected figures are those the setup script inserts into SYS.MONITOR; changing that
        // script means changing these numbers.
        assertEquals(true, MBEANS.getAttribute(monitor, "TimesTen"));
        assertEquals(12L, MBEANS.getAttribute(monitor, "ds_connects"));
        assertEquals(3L, MBEANS.getAttribute(monitor, "ds_checkpoints"));
        // as a JMX console reads them: the table's columns are attributes beside the service's own
        assertTrue(Arrays.stream(MBEANS.getMBeanInfo(monitor).getAttributes()).anyMatch(a -> a.getName().equals("xact_commits")));
        // Attribute compares name and value, so this checks in one call that a table column and
        // the service's own StatisticsEnabled are both served.
        assertEquals(Arrays.asList(new Attribute("xact_commits", 420L), new Attribute("StatisticsEnabled", true)),
                MBEANS.getAttributes(monitor, new String[] {"xact_commits", "StatisticsEnabled"}).asList());

        // figures are read again once the minimum interval has passed
        MBEANS.setAttribute(monitor, new Attribute("MinimumStatsIntervalMillis", 0));
        // The row is changed directly in the database, not through the realm, so only a fresh read
        // by the MBean can show 13, which is 12 + 1.
        try (Connection connection = DriverManager.getConnection(TIMESTEN_URL, "sa", "");
                Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE SYS.MONITOR SET DS_CONNECTS = DS_CONNECTS + 1");
        }
        // With the interval at 0, any elapsed time permits a fresh read; the short sleep makes
        // sure the clock has moved past the last one.
        Thread.sleep(5);
        assertEquals(13L, MBEANS.getAttribute(monitor, "ds_connects"));

        // Unlike the monitor MBean, the checkpoint MBeans' names carry no realm key.
        ObjectName config = new ObjectName("COSE:type=statistics,name=TimesTen,application=ttCkptConfig");
        assertEquals(600L, MBEANS.getAttribute(config, "ckptfrequency"));

        ObjectName current = new ObjectName("COSE:type=statistics,name=TimesTen,application=ttCkptHistoryCurrent");
        // trim() keeps the check independent of any trailing blanks in the returned text.
        assertEquals("In Progress", ((String) MBEANS.getAttribute(current, "status")).trim());
        assertEquals(40L, MBEANS.getAttribute(current, "percent_complete"));

        ObjectName lastComplete = new ObjectName("COSE:type=statistics,name=TimesTen,application=ttCkptHistoryLastComplete");
        assertEquals("Completed", ((String) MBEANS.getAttribute(lastComplete, "status")).trim());
        assertEquals(8388608L, MBEANS.getAttribute(lastComplete, "byteswritten"));

        // with no checkpoint in progress, the current one has no figures
        try (Connection connection = DriverManager.getConnection(TIMESTEN_URL, "sa", "");
                Statement statement = connection.createStatement()) {
            statement.execute("DROP PROCEDURE ttCkptHistory");
            // The replaced procedure returns only a completed row, so there is no checkpoint in
            // progress for the current-checkpoint MBean to report.
            statement.execute("CREATE PROCEDURE ttCkptHistory() READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
                    + " DECLARE history CURSOR WITH RETURN FOR SELECT TIMESTAMP '2026-01-12 09:00:00' AS \"TIMESTAMP\","
                    + " 'Static' AS TYPE, 'Completed' AS STATUS, 'Checkpointer' AS INITIATOR, 8388608 AS BYTESWRITTEN,"
                    + " 100 AS PERCENT_COMPLETE, 4 AS LOGFILE, 2048 AS LOGOFFSET FROM (VALUES (0)); OPEN history; END");
        }
        // Each MBean has its own interval; the 0 set on the monitor earlier does not make this one
        // read again.
        MBEANS.setAttribute(current, new Attribute("MinimumStatsIntervalMillis", 0));
        Thread.sleep(5);
        assertNull(MBEANS.getAttribute(current, "status"));

        // the engine starts again in the same JVM: the realm's services are new ones, at the default interval
        start("stats/cose-stats.xml", "Stats");
        // The 0 set above is gone, which shows the MBean now under this name is a new service; the
        // value comes back as an Integer, so it is compared with the int 1000.
        assertEquals(1000, MBEANS.getAttribute(current, "MinimumStatsIntervalMillis"));
    }
}
