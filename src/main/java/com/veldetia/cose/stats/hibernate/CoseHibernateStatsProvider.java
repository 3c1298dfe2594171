/*
 * Exposes Hibernate's own statistics for one realm over JMX: enableStats takes the SessionFactory
 * from the realm's Hibernate domain manager, wraps it in Hibernate's StatisticsService MBean with
 * statistics switched on, and registers it on the platform MBeanServer under a name keyed by the
 * realm, replacing any bean already there. Every failure leaves the method as an
 * IllegalArgumentException.
 */
package com.veldetia.cose.stats.hibernate;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.HibernateDomainManagerFactory;
import com.veldetia.cose.spi.DomainManagerProvider;
import com.veldetia.cose.stats.CoseStatsProvider;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.hibernate.SessionFactory;
import org.hibernate.jmx.StatisticsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * COSE statistics provider for Hibernate SessionFactory statistics.
 * <p>
 * Registers the Hibernate statistics MBean of the realm's SessionFactory on the MBeanServer returned by
 * ManagementFactory.getPlatformMBeanServer().
 */
public class CoseHibernateStatsProvider implements CoseStatsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoseHibernateStatsProvider.class);

    @Override
    public void enableStats(COSERealm realm) throws IllegalArgumentException {

        try {
            SessionFactory sessionFactory = null;

            DomainManagerProvider domainManagerProvider = realm.getDomainManagerProvider();
            // Only a HibernateDomainManagerFactory can supply a SessionFactory; any other
            // provider, null included, ends in COSERuntimeException, which the catch below turns
            // into IllegalArgumentException.
            if (domainManagerProvider instanceof HibernateDomainManagerFactory) {
                sessionFactory = ((HibernateDomainManagerFactory)domainManagerProvider).getHibernateSessionFactory();
            } else {
                throw new COSERuntimeException("DomainManagerProvider is not a HibernateDomainManagerFactory!");
            }

            // For a realm named main this yields
            // COSE:realm=main,type=statistics,application=Hibernate; a realm name that breaks
            // ObjectName syntax throws MalformedObjectNameException here.
            ObjectName on = new ObjectName("COSE:realm=" + realm.getName() + ",type=statistics,application=Hibernate");
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            StatisticsService statsMBean = new StatisticsService();
            statsMBean.setSessionFactory(sessionFactory);
            statsMBean.setStatisticsEnabled(true);
            // Removing any bean under the same name first lets a repeated enableStats replace it
            // instead of failing with InstanceAlreadyExistsException.
            unregisterMBean(mbs, on);
            mbs.registerMBean(statsMBean, on);

            LOGGER.info("COSE Hibernate statistics available over JMX: {}", on);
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
            // InstanceNotFoundException only means nothing was registered under this name; other
            // unregister failures propagate to the caller.
            mbs.unregisterMBean(on);
        } catch (InstanceNotFoundException ex) {
            // ignore - was not registered
        }
    }

}
