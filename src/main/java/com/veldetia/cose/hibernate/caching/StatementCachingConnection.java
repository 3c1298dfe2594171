package com.veldetia.cose.hibernate.caching;

import com.veldetia.cose.utils.LRUCache;
import com.veldetia.cose.utils.sql.WrappedConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection wrapper which caches prepared statements and callable statements.
 * If a statement exists in the cache already then the connection will return that, otherwise it
 * will ask the delegate connection to create a new prepared/callable statement and return that.
 * 
 * We do not intended to have a cache shared between different connection as it would required 
 * synchronization.
 *  
 */
public class StatementCachingConnection extends WrappedConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatementCachingConnection.class);
    
    public static final int CACHE_UNLIMITED_SIZE = -1;

    private LRUCache<String, StatementCachingCallableStatement> cachedCallableStatements;

    private LRUCache<String, StatementCachingPreparedStatement> cachedPreparedStatements;
    
    private int cacheHits = 0;
    
    private int cacheMisses = 0;
    
    private final boolean useColumnCachingResultSet;

    /**
     * Constructor to specify cache limits and delegate connection to use.
     * If no limits are necessary then just use {@link StatementCachingConnection#CACHE_UNLIMITED_SIZE}.
     * 
     * @param innerConnection The delegate inner connection to use 
     * @param maxCacheSize to enforce cache limits when the LRU cache access order is in effect
     * @param useColumnCachingResultSet if the result sets of the created statements should cache
     *               column label lookups
     */
    public StatementCachingConnection(Connection innerConnection, int maxCacheSize, 
                                      boolean useColumnCachingResultSet) {
        super(innerConnection);
        this.cachedCallableStatements = new LRUCache<String, StatementCachingCallableStatement>(
                                                                     maxCacheSize);
        this.cachedPreparedStatements = new LRUCache<String, StatementCachingPreparedStatement>(
                                                                      maxCacheSize);
        this.useColumnCachingResultSet = useColumnCachingResultSet;                                                                               
    }
    
    /**
     * Close this connection. This means closing all prepared/callable statements created and the
     * inner connection.
     */
    @Override
    public void close() throws SQLException {
        LOGGER.debug("Closing all statements and inner connection");
        LOGGER.debug("Cache Hits: " + cacheHits);
        LOGGER.debug("Cache Misses: " + cacheMisses);
        for (StatementCachingCallableStatement callableStatement : cachedCallableStatements.values()) {
            callableStatement.realClose();
        }
        cachedCallableStatements.clear();
        cachedCallableStatements = null;
        for (StatementCachingPreparedStatement preparedStatement : cachedPreparedStatements.values()) {
            preparedStatement.realClose();
        }
        cachedPreparedStatements.clear();
        cachedPreparedStatements = null;
        super.close();
    }

    /**
     * Prepare a statement and then return it wrapped if it doesn't exist in the cache
     */
    @Override
    public CallableStatement prepareCall(String sql,
            int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        String key = cacheKey(sql, "type=" + resultSetType + ",concurrency=" + resultSetConcurrency
                                   + ",holdability=" + resultSetHoldability);
        if (cachedCallableStatements.containsKey(key)) {
            cacheHits++;
            return cachedCallableStatements.get(key);
        } else {
            cacheMisses++;
            StatementCachingCallableStatement callableStatement = 
                    new StatementCachingCallableStatement(super.prepareCall(sql, resultSetType,
                                                                 resultSetConcurrency, resultSetHoldability),
                                                             useColumnCachingResultSet);
            cachedCallableStatements.put(key, callableStatement);
            return callableStatement;
        }
    } 
    
    /**
     * Prepare a statement and then return it wrapped if it doesn't exist in the cache
     */
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        String key = cacheKey(sql, "type=" + resultSetType + ",concurrency=" + resultSetConcurrency);
        if (cachedCallableStatements.containsKey(key)) {
            cacheHits++;
            return cachedCallableStatements.get(key);
        } else {
            cacheMisses++;
            StatementCachingCallableStatement callableStatement = 
                    new StatementCachingCallableStatement(super.prepareCall(sql, resultSetType,
                                                                 resultSetConcurrency),
                                                             useColumnCachingResultSet);
            cachedCallableStatements.put(key, callableStatement);
            return callableStatement;
        }
    }

    /**
     * Prepare a statement and then return it wrapped if it doesn't exist in the cache
     */
    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        if (cachedCallableStatements.containsKey(sql)) {
            cacheHits++;
            return cachedCallableStatements.get(sql);
        } else {
            cacheMisses++;
            StatementCachingCallableStatement callableStatement = 
                    new StatementCachingCallableStatement(super.prepareCall(sql),
                                                             useColumnCachingResultSet);
            cachedCallableStatements.put(sql, callableStatement);
            return callableStatement;
        }
    }

    /**
     * Prepare a statement and then return it wrapped if it doesn't exist in the cache
     */
    @Override
    public PreparedStatement prepareStatement(String sql, 
            int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        String key = cacheKey(sql, "type=" + resultSetType + ",concurrency=" + resultSetConcurrency
                                   + ",holdability=" + resultSetHoldability);
        if (cachedPreparedStatements.containsKey(key)) {
            cacheHits++;
            return cachedPreparedStatements.get(key);
        } else {
            cacheMisses++;
            StatementCachingPreparedStatement preparedStatement = new StatementCachingPreparedStatement(
                                                                                  super.prepareStatement(
                                                                                          sql, 
                                                                                          resultSetType, 
                                                                                          resultSetConcurrency,
                                                                                          resultSetHoldability),
                                                                                  useColumnCachingResultSet);
            cachedPreparedStatements.put(key, preparedStatement);
            return preparedStatement;
        }
    }

    /**
     * Prepare a statement and then return it wrapped if it doesn't exist in the cache
     */
    @Override
    public PreparedStatement prepareStatement(String sql, 
            int resultSetType, int resultSetConcurrency)
            throws SQLException {
        String key = cacheKey(sql, "type=" + resultSetType + ",concurrency=" + resultSetConcurrency);
        if (cachedPreparedStatements.containsKey(key)) {
            cacheHits++;
            return cachedPreparedStatements.get(key);
        } else {
            cacheMisses++;
            StatementCachingPreparedStatement preparedStatement = 
                    new StatementCachingPreparedStatement(
                                                             super.prepareStatement(sql, 
                                                                                       resultSetType, 
                                                                                       resultSetConcurrency),
                                                             useColumnCachingResultSet);
            cachedPreparedStatements.put(key, preparedStatement);
            return preparedStatement;
        }
    }

    /**
     * Prepare a statement and then return it wrapped if it doesn't exist in the cache
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        String key = cacheKey(sql, "keys=" + autoGeneratedKeys);
        if (cachedPreparedStatements.containsKey(key)) {
            cacheHits++;
            return cachedPreparedStatements.get(key);
        } else {
            cacheMisses++;
            StatementCachingPreparedStatement preparedStatement = 
                    new StatementCachingPreparedStatement(
                                                             super.prepareStatement(sql, autoGeneratedKeys),
                                                             useColumnCachingResultSet);
            cachedPreparedStatements.put(key, preparedStatement);
            return preparedStatement;
        }
    }

    /**
     * Prepare a statement and then return it wrapped if it doesn't exist in the cache
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        String key = cacheKey(sql, "indexes=" + Arrays.toString(columnIndexes));
        if (cachedPreparedStatements.containsKey(key)) {
            cacheHits++;
            return cachedPreparedStatements.get(key);
        } else {
            cacheMisses++;
            StatementCachingPreparedStatement preparedStatement = 
                    new StatementCachingPreparedStatement(
                                                             super.prepareStatement(sql, columnIndexes),
                                                             useColumnCachingResultSet);
            cachedPreparedStatements.put(key, preparedStatement);
            return preparedStatement;
        }
    }

    /**
     * Prepare a statement and then return it wrapped if it doesn't exist in the cache
     */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        String key = cacheKey(sql, "names=" + Arrays.toString(columnNames));
        if (cachedPreparedStatements.containsKey(key)) {
            cacheHits++;
            return cachedPreparedStatements.get(key);
        } else {
            cacheMisses++;
            StatementCachingPreparedStatement preparedStatement = 
                    new StatementCachingPreparedStatement(
                                                             super.prepareStatement(sql, columnNames),
                                                             useColumnCachingResultSet);
            cachedPreparedStatements.put(key, preparedStatement);
            return preparedStatement;
        }
    }

    /**
     * Prepare a statement and then return it wrapped if it doesn't exist in the cache
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (cachedPreparedStatements.containsKey(sql)) {
            cacheHits++;
            return cachedPreparedStatements.get(sql);
        } else {
            cacheMisses++;
            StatementCachingPreparedStatement preparedStatement = 
                     new StatementCachingPreparedStatement(super.prepareStatement(sql),
                                                              useColumnCachingResultSet);
            cachedPreparedStatements.put(sql, preparedStatement);
            return preparedStatement;
        }
    }
    
    /**
     * Enforces the size limits of the statement caches, as the LRU cache does not strictly enforce
     * the max cache size on its own. The statements dropped are closed.
     */
    public void reset() throws SQLException {
        for (StatementCachingPreparedStatement preparedStatement : cachedPreparedStatements.enforceLimit()) {
            preparedStatement.realClose();
        }
        for (StatementCachingCallableStatement callableStatement : cachedCallableStatements.enforceLimit()) {
            callableStatement.realClose();
        }
    }
    
    public int getCacheHits() {
        return cacheHits;
    }
    
    public int getCacheMisses() {
        return cacheMisses;
    }

    private static String cacheKey(String sql, String options) {
        return sql + '\u0000' + options;
    }

}
