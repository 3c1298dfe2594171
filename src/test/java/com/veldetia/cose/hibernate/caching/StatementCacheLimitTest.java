/*
 * Drives a StatementCachingConnectionProvider directly on in-memory HSQLDB, with a cache limit of
 * one statement. It prepares two statements, reuses the first, returns the connection to the pool
 * and takes it back. It then checks which statement survived the trim, which one was closed, and
 * how the hit and miss counters moved.
 */
package com.veldetia.cose.hibernate.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.junit.Test;

/**
 * The statement cache's size limit: a pooled StatementCachingConnection is trimmed to its most recently used
 * statements when it is handed out again, and closes the statements it drops.
 */
public class StatementCacheLimitTest {

    @Test
    public void pooledConnectionIsTrimmedToMaxSizeWhenHandedOutAgain() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
        properties.setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:statement_cache_limit");
        // A limit of one, so with two statements cached, handing the connection out again must
        // drop exactly one.
        properties.setProperty(StatementCachingConnectionProvider.MAX_CACHE_SIZE, "1");
        StatementCachingConnectionProvider provider = new StatementCachingConnectionProvider();
        provider.configure(properties);
        try {
            StatementCachingConnection connection = (StatementCachingConnection) provider.getConnection();
            PreparedStatement first = connection.prepareStatement("VALUES (1)");
            // The second miss; reusing the first statement below then makes the first the most
            // recently used.
            PreparedStatement second = connection.prepareStatement("VALUES (2)");
            // while the connection is in use its cache may grow past the limit
            assertSame(first, connection.prepareStatement("VALUES (1)"));
            assertEquals(1, connection.getCacheHits());
            assertEquals(2, connection.getCacheMisses());
            provider.closeConnection(connection);

            Connection again = provider.getConnection();
            // The pool hands back the same connection object, so its counters carry on from 1 hit
            // and 2 misses.
            assertSame(connection, again);
            assertTrue("the statement dropped is closed", second.isClosed());
            assertFalse(first.isClosed());
            assertSame("the most recently used statement is kept", first, again.prepareStatement("VALUES (1)"));
            assertNotSame("the other one was dropped", second, again.prepareStatement("VALUES (2)"));
            assertEquals(2, connection.getCacheHits());
            // The first statement hit again (1 to 2 hits), and the second was prepared anew (2 to
            // 3 misses).
            assertEquals(3, connection.getCacheMisses());
            provider.closeConnection(again);
        } finally {
            // Closes the provider even after a failed assertion, so the pooled connection is not
            // left open.
            provider.close();
        }
    }
}
