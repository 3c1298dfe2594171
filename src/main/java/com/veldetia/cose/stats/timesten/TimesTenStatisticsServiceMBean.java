package com.veldetia.cose.stats.timesten;

/**
 * COSE Statistics MBean that uses a SessionFactory to obtain metrics from
 * TimesTen internals. Only valid for TimesTen databases.
 *
 */
public interface TimesTenStatisticsServiceMBean {


    /**
     * Gets the minimumStatsIntervalMillis attribute of this TimesTenStatisticsService.
     * @return giving the minimum polling interval allowed from this MBean 
     */
    public int getMinimumStatsIntervalMillis();

    /**
     * Sets the minimumStatsIntervalMillis attribute of this TimesTenStatisticsService.
     * If polled more frequently than this period, the polled value is cached from the
     * previous query.
     * @param minimumStatsIntervalMillis
     */
    public void setMinimumStatsIntervalMillis(int minimumStatsIntervalMillis);

    /**
     * Gets the statisticsEnabled attribute of this TimesTenStatisticsService.
     * @return Returns true if statistics enabled, or false otherwise.
     */
    public boolean isStatisticsEnabled();

    /**
     * Sets the statisticsEnabled attribute of this TimesTenStatisticsService.
     * @param statisticsEnabled
     */
    public void setStatisticsEnabled(boolean statisticsEnabled);


    /**
     * Return whether this MBean detects a TimesTen database. Only if this 
     * returns true are the MBean attributes valid. 
     * @return true if a TimesTen database was detected
     */
    public boolean isTimesTen();
}
