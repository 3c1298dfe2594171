package com.veldetia.cose.hibernate.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.utils.LRUCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * The statement cache's size limit: the LRU cache drops its least recently used entries down to its maximum size
 * when told to, and a pooled StatementCachingConnection is trimmed so when it is handed out again.
 */
public class StatementCacheLimitTest {

    @Test
    public void lruCacheDropsLeastRecentlyUsedDownToItsLimit() {
        LRUCache<String, Integer> cache = new LRUCache<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        assertEquals("the limit holds only once enforced", 3, cache.size());
        cache.get("a");         // a read makes "a" the most recently used...
        cache.containsKey("b"); // ...a look-up does not
        cache.enforceLimit();
        assertEquals(Arrays.asList("c", "a"), Arrays.asList(cache.keySet().toArray()));

        LRUCache<String, Integer> unlimited = new LRUCache<>(StatementCachingConnection.CACHE_UNLIMITED_SIZE);
        for (int i = 0; i < 100; i++) {
            unlimited.put("k" + i, i);
        }
        unlimited.enforceLimit();
        assertEquals(100, unlimited.size());
    }

    @Test
    public void pooledConnectionIsTrimmedToMaxSizeWhenHandedOutAgain() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
        properties.setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:statement_cache_limit");
        properties.setProperty(StatementCachingConnectionProvider.MAX_CACHE_SIZE, "1");
        StatementCachingConnectionProvider provider = new StatementCachingConnectionProvider();
        provider.configure(properties);
        try {
            StatementCachingConnection connection = (StatementCachingConnection) provider.getConnection();
            PreparedStatement first = connection.prepareStatement("VALUES (1)");
            PreparedStatement second = connection.prepareStatement("VALUES (2)");
            // while the connection is in use its cache may grow past the limit
            assertSame(first, connection.prepareStatement("VALUES (1)"));
            assertEquals(1, connection.getCacheHits());
            assertEquals(2, connection.getCacheMisses());
            provider.closeConnection(connection);

            Connection again = provider.getConnection();
            assertSame(connection, again);
            assertTrue("the statement dropped is closed", second.isClosed());
            assertFalse(first.isClosed());
            assertSame("the most recently used statement is kept", first, again.prepareStatement("VALUES (1)"));
            assertNotSame("the other one was dropped", second, again.prepareStatement("VALUES (2)"));
            assertEquals(2, connection.getCacheHits());
            assertEquals(3, connection.getCacheMisses());
            provider.closeConnection(again);
        } finally {
            provider.close();
        }
    }
}
