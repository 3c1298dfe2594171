/*
 * Hands out JDBC connections wrapped as StatementCachingConnection, using settings that configure
 * reads, so configure must run before getConnection. Connections handed back go into an unbounded
 * idle list instead of being closed. getConnection reuses the longest-idle one after reset(), or
 * opens a new one through DriverManager when the list is empty. All access to the idle list
 * synchronizes on the list itself. close() closes only the idle connections and logs their summed
 * cache hits and misses.
 */
package com.veldetia.cose.hibernate.caching;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConnectionProvider that pools connections and uses PreparedStatement caching
 * 
 * Configuration Properties
<pre>
Hibernate Config property
---------------------------------------------------------------
hibernate.connection.driver_class
hibernate.connection.url
cose.statement_cache.max_size
cose.column_caching_resultset.disabled
</pre>
 */
public class StatementCachingConnectionProvider implements ConnectionProvider {

	/**
	 * Only the exact, case-sensitive value "true" disables the column-caching result sets; "TRUE",
	 * "yes" or a missing property leaves them on.
	 */
	public static final String COLUMN_CACHING_RESULTSET = "cose.column_caching_resultset.disabled";
	public static final String MAX_CACHE_SIZE = "cose.statement_cache.max_size";

	private static final Logger LOGGER = LoggerFactory.getLogger(StatementCachingConnectionProvider.class);

	private String jdbcUrl;
	/**
	 * Stays unlimited unless configure parses a value; an unparsable value keeps this default.
	 */
	private int maxStatementCacheSize = StatementCachingConnection.CACHE_UNLIMITED_SIZE;
	/**
	 * Holds idle connections only; checked-out ones are not tracked, so nothing limits how many
	 * exist at once.
	 */
	private final List<StatementCachingConnection> pooledConnections = new ArrayList<StatementCachingConnection>();
	private boolean useColumnCachingResultSet = true;
	
	public void configure(Properties props) throws HibernateException {
		String jdbcDriverClass = props.getProperty(Environment.DRIVER);
		jdbcUrl = props.getProperty(Environment.URL);
		String maxStatementCacheSizeProp = props.getProperty(MAX_CACHE_SIZE);
		String disableColumnCachingResultSetProp = props.getProperty(COLUMN_CACHING_RESULTSET);

		LOGGER.debug("Configuring StatementCachingConnectionProvider using driver '{}'", jdbcDriverClass);
		// A missing driver class only warns, because DriverManager can still serve the URL with
		// drivers registered some other way.
		if (jdbcDriverClass == null) {
			LOGGER.warn("No JDBC Driver class was specified by property " + Environment.DRIVER);
		}
		else {
			try {
				// Loading the class runs its static initializer, which is where JDBC drivers
				// register themselves with DriverManager.
				Class.forName(jdbcDriverClass);
			}
			catch (ClassNotFoundException e) {
				String msg = "JDBC Driver class not found: " + jdbcDriverClass;
				LOGGER.error(msg, e);
				throw new HibernateException(msg, e);
			}
		}
		
		if (maxStatementCacheSizeProp != null) {
			try {
				// No range check: zero or negative values reach StatementCachingConnection as
				// given, while " 50" with a space fails to parse and keeps the default.
				maxStatementCacheSize = Integer.parseInt(maxStatementCacheSizeProp);
			}
			catch (NumberFormatException nfe) {
				LOGGER.warn("Invalid value for property " + MAX_CACHE_SIZE);
			}
		}
		
		useColumnCachingResultSet = !"true".equals(disableColumnCachingResultSetProp);
	}

	/**
	 * Get a connection - either from the pool or by using java.sql.DriverManager
	 */
	public Connection getConnection() throws SQLException {
		// Try to return a connection from the pool
		synchronized(pooledConnections) {
			if (!pooledConnections.isEmpty()) {			
				// remove(0) takes the longest-idle connection first, and reset() runs under the
				// lock before any caller can see it.
				StatementCachingConnection existingConnection = pooledConnections.remove(0);
				existingConnection.reset();
				return existingConnection;
			}
		}
		// No connection in the pool so create a new one
		Connection innerConnection = DriverManager.getConnection(jdbcUrl);
		LOGGER.debug("StatementCachingConnection opened to {}", jdbcUrl);
		return new StatementCachingConnection(innerConnection, maxStatementCacheSize, useColumnCachingResultSet);
	}

	/**
	 * Add a connection to the pool
	 */
	public void closeConnection(Connection conn) throws SQLException {
		synchronized(pooledConnections) {
			// The cast throws ClassCastException for connections not made by this provider; the
			// connection stays open, and returning it twice lists it twice.
			pooledConnections.add((StatementCachingConnection) conn);
		}
	}

	/**
	 * Close all connections in the pool
	 */
	public void close() throws HibernateException {
		LOGGER.debug("Closing StatementCachingConnectionProvider");
		synchronized(pooledConnections)	{
			// Totals cover only connections idle at this moment, summed in int.
			int totalCacheHits = 0;
			int totalCacheMisses = 0;
			Iterator<StatementCachingConnection> connectionsToClose = pooledConnections.iterator();
			while (connectionsToClose.hasNext()) {
				try {
					StatementCachingConnection connection = connectionsToClose.next();
					totalCacheHits += connection.getCacheHits();
					totalCacheMisses += connection.getCacheMisses();
					connection.close();
				}
				catch (SQLException e) {
					LOGGER.error("Error closing StatementCachingConnection", e);
				}
				finally {
					// Removal sits in finally, so a connection whose close fails still leaves the
					// list and one error does not stop the loop.
					connectionsToClose.remove();
				}
			}
			LOGGER.info("Closed all connections");
			LOGGER.info("Total Cache Hits: " + totalCacheHits);
			LOGGER.info("Total Cache Misses: " + totalCacheMisses);
		}
	}

	/**
	 * Returning false tells Hibernate not to release the connection after each statement.
	 */
	public boolean supportsAggressiveRelease() {
		return false;
	}

}
