/*
 * Registers TimesTen monitoring MBeans for a realm whose Hibernate SessionFactory uses
 * TimesTenDialect. It first registers a TimesTenStatisticsService over sys.monitor, then asks that
 * bean whether the database answers as TimesTen, which runs its first query. Only if it does are
 * three more beans added: the ttCkptConfig output and two TimesTenCheckpointHistoryService views
 * of ttCkptHistory, one for the active and one for the last completed checkpoint. Each bean
 * replaces any bean of the same name, and every failure leaves enableStats as an
 * IllegalArgumentException.
 */
package com.veldetia.cose.stats.timesten;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.HibernateDomainManagerFactory;
import com.veldetia.cose.hibernate.TimesTenDialect;
import com.veldetia.cose.spi.DomainManagerProvider;
import com.veldetia.cose.stats.CoseStatsProvider;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * COSE statistics provider for TimesTen statistics.
 * <p>
 * When the realm uses the TimesTen dialect, {@link TimesTenStatisticsService} MBeans with "type=statistics" and
 * "name=TimesTen" are registered, which monitor the following:
 * <ul>
 * <li>The sys.monitor table.</li>
 * <li>The output of the ttCkptConfig built-in procedure.</li>
 * <li>The output of the ttCkptHistory built-in procedure, for the current and the last completed checkpoint.</li>
 * </ul>
 *
 */
public class CoseTimesTenStatsProvider implements CoseStatsProvider {


    /**
     * These run as callable statements inside TimesTenStatisticsService; the columns of the row it
     * selects become MBean attributes.
     */
    private static final String SYS_MONITOR_QUERY = "SELECT * FROM sys.monitor";
    private static final String TT_CKPT_CONFIG_QUERY = "CALL ttCkptConfig";
    private static final Logger LOGGER = LoggerFactory.getLogger(CoseTimesTenStatsProvider.class);


    public CoseTimesTenStatsProvider() {
    }

    /**
     * Enables statistics on the current realm.
     *
     * @param realm
     * @throws IllegalArgumentException
     */
    @Override
    public void enableStats(COSERealm realm) throws IllegalArgumentException {

        try {
            SessionFactory sessionFactory = null;

            DomainManagerProvider domainManagerProvider = realm.getDomainManagerProvider();
            // A provider that is not a HibernateDomainManagerFactory, null included, raises
            // COSERuntimeException, rethrown below as IllegalArgumentException.
            if (domainManagerProvider instanceof HibernateDomainManagerFactory) {
                sessionFactory = ((HibernateDomainManagerFactory)domainManagerProvider).getHibernateSessionFactory();
            } else {
                throw new COSERuntimeException("DomainManagerProvider is not a HibernateDomainManagerFactory!");
            }

            // With a SessionFactoryImplementor the dialect is known, and any dialect other than
            // TimesTenDialect ends the method without registering anything.
            if (sessionFactory instanceof SessionFactoryImplementor) {
                Dialect d = ((SessionFactoryImplementor) sessionFactory).getDialect();
                if (!(d instanceof TimesTenDialect)) {
                    LOGGER.info("Not using COSE TimesTen implementation, ignoring CoseTimesTenStatsProvider");
                    return;
                }
            } else {
                // The dialect cannot be checked here, so registration goes ahead and the bean's
                // own query decides whether TimesTen is present.
                LOGGER.warn("SessionFactory is not of type SessionFactoryImplementor");
            }

            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName on = new ObjectName("COSE:realm=" + realm.getName() + ",type=statistics,name=TimesTen,application=sys.monitor");
            // The sys.monitor bean is registered before the TimesTen check below, so it stays
            // registered even when that check fails.
            TimesTenStatisticsService statsMBean = new TimesTenStatisticsService(
                    SYS_MONITOR_QUERY, "Statistics from the SYS.MONITOR table in TimesTen");
            statsMBean.setSessionFactory(sessionFactory);
            statsMBean.setStatisticsEnabled(true);
            unregisterMBean(mbs, on);
            mbs.registerMBean(statsMBean, on);

            // isTimesTen runs the bean's first query when none has been made; if prepareCall fails
            // the bean marks itself non-TimesTen and the checkpoint beans are skipped, while a
            // failure during execution escapes as IllegalArgumentException.
            if (statsMBean.isTimesTen()) {

                LOGGER.info("COSE TimesTen sys.monitor statistics available over JMX: {}", on);

                // Also register ttCkptConfig
                on = new ObjectName("COSE:type=statistics,name=TimesTen,application=ttCkptConfig");
                statsMBean = new TimesTenStatisticsService(
                        TT_CKPT_CONFIG_QUERY, "Output from the ttCkptConfig built-in procedure in TimesTen");
                statsMBean.setSessionFactory(sessionFactory);
                statsMBean.setStatisticsEnabled(true);
                unregisterMBean(mbs, on);
                mbs.registerMBean(statsMBean, on);

                // Also register ttCkptHistory current
                on = new ObjectName("COSE:type=statistics,name=TimesTen,application=ttCkptHistoryCurrent");
                // With true, the bean keeps the first ttCkptHistory row only while its
                // byteswritten is null, that is while a checkpoint is in progress; otherwise it
                // holds no values.
                statsMBean = new TimesTenCheckpointHistoryService(
                        true,
                        "Output from the ttCkptHistory built-in procedure in TimesTen - for any currently active checkpoint commit");
                statsMBean.setSessionFactory(sessionFactory);
                statsMBean.setStatisticsEnabled(true);
                unregisterMBean(mbs, on);
                mbs.registerMBean(statsMBean, on);

                // Also register ttCkptHistory lastcomplete
                on = new ObjectName("COSE:type=statistics,name=TimesTen,application=ttCkptHistoryLastComplete");
                // With false, an in-progress first row is skipped and the next row, the last
                // completed checkpoint, is reported.
                statsMBean = new TimesTenCheckpointHistoryService(
                        false,
                        "Output from the ttCkptHistory built-in procedure in TimesTen - for the last completed checkpoint commit");
                statsMBean.setSessionFactory(sessionFactory);
                statsMBean.setStatisticsEnabled(true);
                unregisterMBean(mbs, on);
                mbs.registerMBean(statsMBean, on);
            }

        } catch (COSERuntimeException excose) {
            throw new IllegalArgumentException(excose);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Unregisters the MBean if it exists.
     *
     * @param mbs
     * @param on
     * @throws MBeanRegistrationException
     */
    private void unregisterMBean(MBeanServer mbs, ObjectName on) throws MBeanRegistrationException {
        try {
            // Only InstanceNotFoundException is swallowed, so a first registration works; other
            // unregister failures reach enableStats and become IllegalArgumentException.
            mbs.unregisterMBean(on);
        } catch (InstanceNotFoundException ex) {
            // ignore - was not registered
        }
    }

}
