/*
 * Creates, reads, updates and deletes a customer and its purchase through the Caching realm,
 * committing after each step so later transactions repeat the same SQL on the pooled connection.
 * The last transaction reaches into the Hibernate session's JDBC connection. There it checks the
 * hit counter, that a closed statement is handed out again, that other result set options give
 * another statement, and that result sets are ColumnCachingResultSet.
 */
package com.veldetia.cose.hibernate.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.example.Purchase;
import com.veldetia.cose.hibernate.HibernateDomainManager;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CRUD through a realm whose connections come from the StatementCachingConnectionProvider: the pooled connection
 * hands out its cached prepared statements again, their result sets cache column lookups, and the results are right.
 */
public class StatementCachingTest extends RealmTest {

    @BeforeClass
    public static void startEngine() {
        // A configuration of its own, whose realm gets its connections from the caching provider.
        start("caching/cose-caching.xml", "Caching");
    }

    @Test
    public void crudGivesRightResultsWithCachedStatements() throws Exception {
        begin();
        Customer customer = domainManager.newInstance(Customer.class);
        customer.setName("cached-customer");
        customer.setEmail("first@example.invalid");
        domainManager.persist(customer);
        Purchase purchase = domainManager.newInstance(Purchase.class);
        purchase.setName("cached-purchase");
        purchase.setAmount(new BigDecimal("12.50"));
        purchase.setCustomer(customer);
        domainManager.persist(purchase);
        commit();

        // Two rounds of load, check and update; the second round repeats the first one's SQL,
        // which the hit check at the end depends on.
        for (String email : new String[] {"second@example.invalid", "third@example.invalid"}) {
            begin();
            Customer found = domainManager.findById(Customer.class, customer.getObjectId());
            // The purchase persisted above comes back through the customer; BigDecimal equals also
            // compares scale, so 12.50 must keep two decimals.
            assertEquals(1, found.getPurchases().size());
            assertEquals(new BigDecimal("12.50"), found.getPurchases().iterator().next().getAmount());
            found.setEmail(email);
            commit();
        }

        begin();
        assertEquals("third@example.invalid", domainManager.findById(Customer.class, customer.getObjectId()).getEmail());
        // The first purchase found by that name is removed.
        domainManager.remove(domainManager.findByName(Purchase.class, "cached-purchase").get(0));
        commit();

        begin();
        assertNull(domainManager.findById(Purchase.class, purchase.getObjectId()));
        // Removing the purchase in an earlier transaction also empties the customer's purchases.
        assertTrue(domainManager.findById(Customer.class, customer.getObjectId()).getPurchases().isEmpty());
        ((HibernateDomainManager) domainManager).getHibernateSession().doWork(connection -> {
            // The cast fails with ClassCastException unless the realm's connections come from the
            // caching provider.
            StatementCachingConnection cachingConnection = (StatementCachingConnection) connection;
            assertTrue("the same SQL in later transactions is a cache hit", cachingConnection.getCacheHits() > 0);
            PreparedStatement statement = connection.prepareStatement("SELECT NAME FROM CUSTOMER WHERE NAME = ?");
            statement.close(); // kept open in the cache
            // Same SQL and default options, so the cache returns the very object closed above.
            assertSame(statement, connection.prepareStatement("SELECT NAME FROM CUSTOMER WHERE NAME = ?"));
            // the same SQL with other result set options is another statement
            assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, connection.prepareStatement("SELECT NAME FROM CUSTOMER WHERE NAME = ?",
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).getResultSetType());
            // The statement closed above still executes, because the close left it open in the
            // cache.
            statement.setString(1, "cached-customer");
            try (ResultSet resultSet = statement.executeQuery()) {
                assertTrue(resultSet instanceof ColumnCachingResultSet);
                assertTrue(resultSet.next());
                // The column is looked up by name, which is the lookup ColumnCachingResultSet
                // caches.
                assertEquals("cached-customer", resultSet.getString("NAME"));
            }
        });
        commit();
    }
}
