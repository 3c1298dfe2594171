package com.veldetia.cose.profiling;

/**
 * JMX MBean interface for reading / updating  {@link ProfilingConfiguration} .
 * This is where optional per-request profiling is enabled.
 *
 */
public interface ProfilingConfigurationMXBean {
    /**
     * Is COSE currently configured to profile requests?
     */
    public boolean isProfilingEnabled();

    /**
     * Set this to <code>true</code> to profile at COSE-level (on Domain-Manager operations).
     * @param enabled Set to <code>true</code> to enable COSE-level operations profiling.
     */
    public void setProfilingEnabled(boolean enabled);

    /**
     * Is COSE attempting to profile the Connection / JDBC layer as well as COSE operations?
     */
	public boolean isConnectionLevelProfiling();

	/**
	 * Set this to <code>true</code> to profile at Connection/JDBC level (Hibernate SQL).
	 */
	public void setConnectionLevelProfiling(boolean connectionLevelProfiling);

    /**
     * Retrieve level of profiling for ResultSet operations.
     */
    public ResultSetProfilingLevel getResultSetProfilingLevel();

    /**
     * Set the level of profiling for ResultSet operations.
     */
    public void setResultSetProfilingLevel(ResultSetProfilingLevel profilingLevel);
}
