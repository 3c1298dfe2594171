/*
 * Starts a realm named Profiling from a profiling configuration file and subscribes a JMX listener
 * to the realm's ProfilingConfiguration. Profiling is then turned on with connection-level
 * profiling and row-level result-set profiling. In this test each committed transaction yields one
 * notification, and the XML report deserialized from it is searched for node names of domain
 * manager calls and JDBC statements. The @After hook removes the listener and disables profiling,
 * so later tests see no reports.
 */
package com.veldetia.cose.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.session.DomainManager;

import java.util.ArrayList;
import java.util.List;

import javax.management.NotificationListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Profiling of a realm whose connections come from the ProfilingConnectionProvider: once the realm's profiling
 * configuration turns it on, each DomainManager's calls and their JDBC statements and result sets are reported as
 * XML in a JMX notification when its transaction ends.
 */
public class ProfilingTest extends RealmTest {

    /**
     * Reports in arrival order: in the test, index 0 belongs to the first committed transaction
     * and index 1 to the second.
     */
    private final List<ProfilingResultNotification> reports = new ArrayList<>();

    /**
     * The notification's user data holds the serialized report, which deserialize turns back into
     * a ProfilingResultNotification.
     */
    private final NotificationListener listener =
            (notification, handback) -> reports.add(ProfilingResultNotification.deserialize(notification.getUserData()));

    @BeforeClass
    public static void startEngine() {
        start("profiling/cose-profiling.xml", "Profiling");
    }

    @After
    public void stopProfiling() throws Exception {
        realm.getProfilingConfiguration().removeNotificationListener(listener);
        realm.getProfilingConfiguration().setProfilingEnabled(false);
    }

    @Test
    public void domainManagerCallsAreReportedWithTheirJdbcStatements() throws Exception {
        ProfilingConfiguration configuration = realm.getProfilingConfiguration();
        configuration.addNotificationListener(listener, null, null);
        configuration.setProfilingEnabled(true);
        configuration.setConnectionLevelProfiling(true);
        configuration.setResultSetProfilingLevel(ResultSetProfilingLevel.ROW);

        DomainManager domainManager = realm.getDomainManager();
        domainManager.getTransaction().begin();
        Customer customer = domainManager.newInstance(Customer.class);
        customer.setName("profiled");
        domainManager.persist(customer);
        domainManager.getTransaction().commit();

        assertEquals(1, reports.size());
        String xml = reports.get(0).getXmlReport();
        assertTrue(xml, xml.contains("<name>DomainManager-Profiling</name>"));
        assertTrue(xml, xml.contains("<name>HibernateDomainManager.persist()</name>"));
        // The (?s) flag lets . match across the report's line breaks, and \w+ matches whatever
        // table the insert targets.
        assertTrue(xml, xml.matches("(?s).*<name>Statement.executeBatch\\(\\): insert into \\w+.*"));
        // The first line of the summary ends with the total elapsed time.
        assertTrue(reports.get(0).getProfilingSummary()[0].endsWith("s total elapsed"));

        // a ProfilingDomainManager wrapping the realm's DomainManager adds its own node for findById
        DomainManager profiling = new ProfilingDomainManager(realm.getDomainManager());
        profiling.getTransaction().begin();
        assertEquals("profiled", profiling.findById(Customer.class, customer.getObjectId()).getName());
        assertEquals(1, profiling.findByName(Customer.class, "profiled").size());
        profiling.getTransaction().commit();

        assertEquals(2, reports.size());
        xml = reports.get(1).getXmlReport();
        assertTrue(xml, xml.contains("<name>HibernateDomainManager.findById(Customer)</name>"));
        // The report holds two findById nodes, one named with the simple class name and one with
        // the fully qualified name.
        assertTrue(xml, xml.contains("<name>HibernateDomainManager.findById(com.veldetia.cose.example.Customer)</name>"));
        assertTrue(xml, xml.matches("(?s).*<name>ResultSet.next\\(\\): select .*"));
        assertTrue(xml, xml.contains("<name>HibernateQuery.list() "));
        // At ROW level, ResultSet.next calls are recorded in the report but no ResultSet.get calls
        // are.
        assertFalse(xml, xml.contains("ResultSet.get("));


        // a request that was never started cannot end
        try {
            // Ending a request name that no node was opened for throws IllegalStateException with
            // the message checked below.
            ProfilingSessionManager.getCurrentSession(configuration).endRequest("never-started");
            fail("never-started was never started");
        } catch (IllegalStateException expected) {
            assertEquals("No match found for closing ProfilingNode \"never-started\"", expected.getMessage());
        } finally {
            // The finally block clears the current profiling session even when the assertion
            // fails, so the session fetched here is not left behind.
            ProfilingSessionManager.setCurrentSession(null);
        }
    }
}
