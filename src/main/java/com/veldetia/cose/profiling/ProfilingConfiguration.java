package com.veldetia.cose.profiling;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.StandardEmitterMBean;

/**
 * JMX MBean representing an instance of current configuration of profiling at COSE-level
 * (not hibernate level - see hibernate documentation for that)
 *
 */
public class ProfilingConfiguration extends StandardEmitterMBean implements ProfilingConfigurationMXBean {
    /**
     * Shared by every instance, so sequence numbers keep increasing across all configuration
     * MBeans; the first notification gets 1.
     */
    private static volatile long seqNo;
    /**
     * Defaults: profiling off, no connection-level profiling, ROW-level result set profiling.
     */
    private boolean profilingEnabled = false;
    private boolean connectionLevelProfiling = false;
    private ResultSetProfilingLevel resultSetProfilingLevel = ResultSetProfilingLevel.ROW;

    /**
     * Initialise {@link StandardEmitterMBean} the MBean capabilities required to support
     * profiling.
     */
    public ProfilingConfiguration() throws NotCompliantMBeanException {
        // The true flag selects MXBean type mapping; the notification info lets JMX clients
        // discover the report notification type.
        super(ProfilingConfigurationMXBean.class, true, new NotificationBroadcasterSupport(ProfilingResultNotification.getNotificationInfo()));
    }

    /** @See {@link ProfilingConfigurationMXBean#isProfilingEnabled()} */
    @Override
    public synchronized boolean isProfilingEnabled() {
        // Synchronized, so a change made over JMX is seen by threads that start new sessions.
        return profilingEnabled;
    }

    /** @See {@link ProfilingConfigurationMXBean#setProfilingEnabled(boolean)} */
    @Override
    public synchronized void setProfilingEnabled(boolean enabled) {
        this.profilingEnabled = enabled;
    }

    /** @See {@link ProfilingConfigurationMXBean#isConnectionLevelProfiling()} */
	@Override
	public boolean isConnectionLevelProfiling() {
		return connectionLevelProfiling;
	}

	/** @See {@link ProfilingConfigurationMXBean#setConnectionLevelProfiling(boolean)} */
	@Override
	public void setConnectionLevelProfiling(boolean connectionLevelProfiling) {
		this.connectionLevelProfiling = connectionLevelProfiling;
	}

    /** @See {@link ProfilingConfigurationMXBean#getResultSetProfilingLevel()} */
    @Override
    public ResultSetProfilingLevel getResultSetProfilingLevel() {
        return resultSetProfilingLevel;
    }

    /** @See {@link ProfilingConfigurationMXBean#setResultSetProfilingLevel(ResultSetProfilingLevel)} */
    @Override
    public void setResultSetProfilingLevel(ResultSetProfilingLevel profilingLevel) {
        this.resultSetProfilingLevel = profilingLevel;
    }

    /**
     * Return a text description of the MBean.
     * @see {@link StandardMBean#getDescription(MBeanInfo)}
     */
    @Override
    protected String getDescription(MBeanInfo info) {
        return "Enables profiling of persistence operations in COSE";
    }

    /**
     * Return a free-text description of the info.
     * @see {@link StandardMBean#getDescription(MBeanAttributeInfo)}
     */
    @Override
    protected String getDescription(MBeanAttributeInfo info) {
        // JMX derives attribute names from the interface getters and setters, e.g.
        // isProfilingEnabled gives "ProfilingEnabled"; renaming those methods makes these checks
        // fall through to the default text.
        if ("ProfilingEnabled".equals(info.getName())) {
            return "Enable profiling in COSE. " +
                   " Changing this value will only affect new sessions in COSE";
        } else if ("ConnectionLevelProfiling".equals(info.getName())) {
        	return "Set this to true to see detailed profiling at Connection/JDBC level - this has a significant impact on performance.";
        } else if ("ResultSetProfilingLevel".equals(info.getName())) {
            return "ROW/COLUMN - ROW gives high-level profiling data (usually sufficient),"
                + " COLUMN offers more insight into JDBC ResultSet operations, at some cost"
                + " to performance during profiling.";
        }
        // Any other attribute gets the default description.
        return super.getDescription(info);
    }

    /**
     * The profiling report will be sent as a serialized {@link ProfilingResultNotification} in the user-data.
     */
    void sendProfilingReport(String[] profilingSummary, String xmlReport) {
        // Listeners filter on this type string; the sequence number is incremented before use.
        Notification notification = new Notification(
                "com.veldetia.cose.profiling.report",
                this, ++seqNo);

        notification.setUserData(ProfilingResultNotification.serialize(
                new ProfilingResultNotification(profilingSummary, xmlReport)));

        sendNotification(notification);
    }
}
