package com.veldetia.cose.hibernate.caching;

import com.veldetia.cose.utils.sql.WrappedCallableStatement;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * CallableStatement wrapper used for intercepting calls to {@link CallableStatement#close()} so the
 * callable statement can be kept in the cache. This implementation relies on the base class wrapper
 * to do the actual dirty work, passing it a {@link StatementCachingPreparedStatement} built around
 * the same inner statement. We cannot extend {@link StatementCachingPreparedStatement} directly
 * because this class already extends {@link WrappedCallableStatement}.
 * 
 * 
 */
public class StatementCachingCallableStatement extends WrappedCallableStatement 
                                               implements CallableStatement {

    /**
     * Constructor called from {@link StatementCachingConnection} when using the caching functionality.
     * 
     * @param innerStatement to intercept close calls for
     * @param useColumnCachingResultSet if the result sets of this statement should cache
     *                        column label lookups
     */
    StatementCachingCallableStatement(CallableStatement innerStatement, 
                                      boolean useColumnCachingResultSet) {
        // The same driver statement is wrapped twice: once as the callable delegate, and once
        // inside a StatementCachingPreparedStatement. Prepared-statement calls and callable-only
        // calls therefore act on one underlying statement, and the cache sees only one object to
        // keep or discard.
        super(innerStatement, new StatementCachingPreparedStatement(innerStatement, 
                                                                       useColumnCachingResultSet));
    }
    
    /*                                                                             
     * Real methods calling the delegate                                                              
     * ---------------------------------------------------------------------- 
     */                                                                 

    void realClose() throws SQLException {
        // This closes the driver statement directly and does not go through the intercepted close.
        // It is package-private so that only code in this package can end the statement's life for
        // good.
        getInnerStatement().close();
    }  

}
