/*
 * Publishes a realm's profiling configuration as an MBean on the platform MBean server, replacing
 * whatever is already registered under the same name. enableStats builds the name, clears it
 * through unregisterMBean and then registers the configuration. Every failure, including a missing
 * configuration, reaches the caller as an IllegalArgumentException.
 */
package com.veldetia.cose.profiling;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.COSEException;
import com.veldetia.cose.stats.CoseStatsProvider;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilingStatsProvider implements CoseStatsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfilingStatsProvider.class);

    @Override
    public void enableStats(COSERealm realm) throws IllegalArgumentException {

        try {
            ProfilingConfiguration profilingConfiguration = realm.getProfilingConfiguration();
            if (profilingConfiguration == null) {
                throw new COSEException("No ProfilingConfiguration found");
            }

            // For a realm named Sales the name is
            // COSE:realm=Sales,type=profiling,application=Configuration; a realm name containing
            // characters ObjectName rejects, such as a comma or colon, fails here.
            ObjectName on = new ObjectName("COSE:" + "realm=" + realm.getName() + "," + "type=profiling" + ","
                + "application=Configuration");

            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // Unregistering first lets a repeated call for the same realm replace the earlier
            // object instead of failing because the name is taken.
            unregisterMBean(mbs, on);
            mbs.registerMBean(profilingConfiguration, on);

            LOGGER.info("COSE profiling configuration available over JMX: {}", on);

        } catch (COSEException excose) {
            throw new IllegalArgumentException(excose);

        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void unregisterMBean(MBeanServer mbs, ObjectName on) throws MBeanRegistrationException {

        try {
            mbs.unregisterMBean(on);

        } catch (InstanceNotFoundException ex) {
            // not registered
        }
    }
}
