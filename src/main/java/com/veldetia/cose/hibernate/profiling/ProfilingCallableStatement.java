/*
 * Wraps a callable statement and gives its base class a profiling prepared statement that
 * ProfilingConnection builds from the same inner statement, SQL and session.
 */
package com.veldetia.cose.hibernate.profiling;

import com.veldetia.cose.profiling.ProfilingSession;
import com.veldetia.cose.utils.sql.WrappedCallableStatement;

import java.sql.CallableStatement;

public class ProfilingCallableStatement extends WrappedCallableStatement {

	protected ProfilingCallableStatement(CallableStatement innerStatement, String sql, ProfilingSession profilingSession) {
		super(innerStatement,
				ProfilingConnection.newProfilingPreparedStatement(innerStatement, sql, profilingSession));
	}

}
