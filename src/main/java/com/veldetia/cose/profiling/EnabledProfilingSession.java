package com.veldetia.cose.profiling;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete {@link ProfilingSession} used per COSE-layer request (read or write) when
 * profiling is enabled.
 */
class EnabledProfilingSession implements ProfilingSession {
    /**
     * Logs under the ProfilingSession category rather than this class's own name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfilingSession.class);
    private final ProfilingConfiguration profilingConfiguration;
    private final ProfilingNode topNode;
    private ProfilingNode currentNode;

    EnabledProfilingSession(ProfilingConfiguration profilingConfiguration) {
        if (profilingConfiguration == null) {
            throw new IllegalArgumentException("EnabledProfilingSession: missing profilingConfiguration");
        }
        this.profilingConfiguration = profilingConfiguration;
        this.topNode = new ProfilingNode(); // There can be just one top-node; it marks end of request and subsequent requests start under there.
        currentNode = topNode;
    }

    /** Return <code>true</code> */
    @Override
    public boolean isProfilingEnabled() {
        return true;
    }

    /** Return the MBean this session was created with */
    @Override
    public ProfilingConfiguration getProfilingConfiguration() {
        return profilingConfiguration;
    }

    /** Add a new child node */
    @Override
    public void startRequest(String requestName) {
        // Each start descends one level, so every startRequest needs a matching endRequest to
        // climb back.
        currentNode = currentNode.addChild(requestName);
    }

    /** End the current child node, and drop this session once back at the top node */
    @Override
    public void endRequest(String requestName) {
        currentNode = currentNode.end(requestName);
        // Once the outermost open request has ended, the session leaves the manager; close() is
        // not called here.
        if (currentNode.equals(topNode)) {
            ProfilingSessionManager.dropCurrentSession(this);
        }
    }

    /** End all open nodes, log the XML report and send it with a summary */
    public void close() {
        if (currentNode != null) {
            // Any node still open is ended first, so the report is built from ended nodes.
            currentNode.forceEnd();
        }

        String xmlReport;
        ProfilingReport profilingReport;

        try {
            profilingReport = new ProfilingReport(topNode);
            xmlReport = profilingReport.toXml();
        } catch (Exception ex) {
            // A report that cannot be built is logged and nothing is sent; close() does not throw
            // for it.
            LOGGER.error("Failed to create XML for profiling data", ex);
            return;
        }
        LOGGER.info(xmlReport);

        // build a short summary to send along with the report
        String[] profilingSummary = profilingReport.getSummary();

        // The summary and XML leave as a JMX notification from the configuration MBean.
        profilingConfiguration.sendProfilingReport(profilingSummary, xmlReport);
    }

}
