package com.veldetia.cose.profiling;

import java.beans.ConstructorProperties;

import javax.management.Attribute;
import javax.management.MBeanNotificationInfo;
import javax.management.StandardMBean;

/**
 * Creates a value object that represents the output of profiling sessions, the output being dependent on the structure
 * of profiling configuration in use. The output is distributed via JMX. A throw-away inner class is used to perform
 * serialization of the object.
 * <p>
 * The JMX {@link OpenType} of user data in MBeanNotificationInfo is not ideal as profiling nodes are represented as
 * customized, complex composites. Serialization using an MXBean seems to work at the expense of additional computation.
 * 
 *
 */
public class ProfilingResultNotification {

    public static final String PROFILING_REPORT_NOTIFICATION_TYPE = "com.veldetia.cose.profiling.report";

    /**
     * Shared by every instance. It declares the single notification type
     * PROFILING_REPORT_NOTIFICATION_TYPE.
     */
    private static final MBeanNotificationInfo NOTIFICATION_INFO;

    static {
        final String[] notificationTypes = { PROFILING_REPORT_NOTIFICATION_TYPE };
        NOTIFICATION_INFO = new MBeanNotificationInfo(notificationTypes, ProfilingResultNotification.class.getName(),
            "COSE profiling result notification");
    }

    private final String[] profilingSummary;
    private final String xmlReport;

    /**
     * The MXBean mapping rebuilds an instance through this constructor. The names must match the
     * getters profilingSummary and xmlReport.
     */
    @ConstructorProperties({ "profilingSummary", "xmlReport" })
    public ProfilingResultNotification(final String[] profilingSummary, final String xmlReport) {
        if (profilingSummary == null) {
            throw new IllegalArgumentException("ProfilingResultNotification: missing profilingSummary");
        }
        // The array is cloned on the way in, and again in getProfilingSummary on the way out, so
        // callers cannot change the stored summary.
        this.profilingSummary = profilingSummary.clone();
        if (xmlReport == null) {
            throw new IllegalArgumentException("ProfilingResultNotification: missing xmlReport");
        }
        this.xmlReport = xmlReport;
    }

    public String[] getProfilingSummary() {
        return this.profilingSummary != null ? this.profilingSummary.clone() : null;
    }

    public String getXmlReport() {
        return this.xmlReport;
    }

    static MBeanNotificationInfo getNotificationInfo() {
        return NOTIFICATION_INFO;
    }

    /**
     * Take advantage of MBeans' automatic serialization - that is used when composite profiling results are sent out as
     * JMX notifications - to create a general serialization/deserialization method.
     */
    public static class ProfilingResultNotificationSerializer extends StandardMBean implements
        ProfilingResultNotificationSerializerMXBean {

        /**
         * This must match the attribute name that the MXBean derives from getNotification and
         * setNotification.
         */
        private static final String ATTRIBUTE_NAME = "Notification";

        private ProfilingResultNotification notification;

        public ProfilingResultNotificationSerializer() {
            // The true argument makes this an MXBean, so attribute values are converted to and
            // from JMX open types.
            super(ProfilingResultNotificationSerializerMXBean.class, true);
        }

        @Override
        public ProfilingResultNotification getNotification() {
            return this.notification;
        }

        @Override
        public void setNotification(final ProfilingResultNotification notification) {
            this.notification = notification;
        }


    }

    /**
     * Defines the single Notification attribute through which instances are converted.
     */
    public interface ProfilingResultNotificationSerializerMXBean {

        ProfilingResultNotification getNotification();

        void setNotification(ProfilingResultNotification notification);
    }

    /**
     * Convert a deserialized ProfilingResultNotification.
     * @throws IllegalArgumentException
     */
    public static ProfilingResultNotification deserialize(final Object userData) {
        try {
            // A fresh serializer is used for each call, so concurrent calls share no state.
            // setAttribute converts the open-type userData back into a
            // ProfilingResultNotification.
            final ProfilingResultNotificationSerializer me = new ProfilingResultNotificationSerializer();
            final Attribute attr = new Attribute(ProfilingResultNotificationSerializer.ATTRIBUTE_NAME, userData);
            me.setAttribute(attr);
            return me.getNotification();
        } catch (final Exception ex) {
            // Any conversion failure, including userData of the wrong shape, is reported as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Failed to deserialize ProfilingResultNotification", ex);
        }
    }

    /**
     * Serialize a notification to an object to be sent out as MBeanNotificationInfo#getUserData.
     * @throws IllegalArgumentException
     */
    public static Object serialize(final ProfilingResultNotification notification) {
        try {
            final ProfilingResultNotificationSerializer me = new ProfilingResultNotificationSerializer();
            me.setNotification(notification);
            // getAttribute returns the open-type form of the notification, which is suitable as
            // notification user data.
            return me.getAttribute(ProfilingResultNotificationSerializer.ATTRIBUTE_NAME);
        } catch (final Exception ex) {
            throw new IllegalArgumentException("Failed to serialize ProfilingResultNotification", ex);
        }
    }

}
