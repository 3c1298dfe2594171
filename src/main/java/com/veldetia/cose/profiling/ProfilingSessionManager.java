package com.veldetia.cose.profiling;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the entry-point of profiler use by caller code. Threads that use profiling are assumed to make OIL calls from
 * a main thread; assuming that OIL is not used asynchronously and that no multi-threading is used inside OIL. Each
 * profiling session must be associated, via this class, with every thread that is assumed to make a call on behalf of
 * the session.
 * 
 *
 */
public class ProfilingSessionManager {

    /**
     * Each thread holds at most one session, so a session is visible only to the threads it was
     * set on.
     */
    private static final ThreadLocal<ProfilingSession> THREAD_LOCAL = new ThreadLocal<ProfilingSession>();

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfilingSessionManager.class);

    /*
     * Hide the constructor to make this a static container.
     */
    private ProfilingSessionManager() {

    }

    private static ProfilingSession newProfilingSession(final ProfilingConfiguration profilingConfiguration) {
        ProfilingSession profilingSession;
        if (profilingConfiguration.isProfilingEnabled()) {
            profilingSession = new EnabledProfilingSession(profilingConfiguration);
        } else {
            // this profiling session will return fast
            profilingSession = new DisabledProfilingSession();
        }
        THREAD_LOCAL.set(profilingSession);

        return profilingSession;
    }

    /**
     * Drop the given session.
     */
    static void dropCurrentSession(final ProfilingSession profilingSession) {
        final ProfilingSession existingSession = THREAD_LOCAL.get();
        // A session is dropped only if it is this thread's current one. Otherwise the stored
        // session is left in place and a warning is logged.
        if (existingSession.equals(profilingSession)) {
            THREAD_LOCAL.set(null);
            // Only EnabledProfilingSession reports profiling as enabled, which is what makes this
            // cast hold.
            if (profilingSession.isProfilingEnabled()) {
                // this is an enabled session
                ((EnabledProfilingSession)profilingSession).close();
            }
        } else {
            LOGGER.warn("Inconsistent profiling session - dropping session {}, but found {}", profilingSession,
                existingSession);
        }
    }

    /**
     * Get the active profiling session if any. This is for *public* client-facing use. <br>
     * This won't reuse previously - but transiently - associated sessions, as they are not supposed to exist across
     * requests if used in this manner. <br>
     * Logic: <LI>If there is no session and configuration indicates that profiling is disabled, get a dummy session.
     * <LI>If there is no session and configuration indicates that profiling is enabled, initialize a new session.
     * <LI>If there is a session and profiling configuration differs from what is stored in session, remove current
     * session and create a new session.
     * 
     * @param profilingConfiguration
     *            The profiling configuration that at least indicates whether profiling is to be enabled.
     */
    public static ProfilingSession getCurrentSession(final ProfilingConfiguration profilingConfiguration) {
        ProfilingSession profilingSession = THREAD_LOCAL.get();
        if (profilingSession == null) {

            // With no session and no configuration, a disabled session is returned but not stored,
            // so every such call gets a fresh instance.
            if (profilingConfiguration == null) {
                return new DisabledProfilingSession();
            } else {
                // create a profiling session if there isn't one already
                profilingSession = newProfilingSession(profilingConfiguration);
                THREAD_LOCAL.set(profilingSession);
            }
        } else {
            // A null configuration keeps whatever session exists. Only a change in the enabled
            // flag replaces it; other configuration differences do not.
            if (profilingConfiguration != null
                && profilingConfiguration.isProfilingEnabled() != profilingSession.isProfilingEnabled()) {
                // wrong session - drop old session, create new one
                dropCurrentSession(profilingSession);
                // The old session was closed by dropCurrentSession before this replacement is
                // created.
                profilingSession = newProfilingSession(profilingConfiguration);
                THREAD_LOCAL.set(profilingSession);
            }
        }
        return profilingSession;
    }

    /**
     * Sets the given profiling session as the current session, replacing and closing the existing session unless it has
     * already been closed using dropSession.
     */
    public static void setCurrentSession(final ProfilingSession newSession) {
        ProfilingSession currentSession = THREAD_LOCAL.get();
        // Enabled sessions are closed before being replaced. Disabled sessions hold nothing to
        // close.
        if (currentSession != null && currentSession.isProfilingEnabled()) {
            ((EnabledProfilingSession)currentSession).close();
        }
        // Passing null clears the session for this thread.
        THREAD_LOCAL.set(newSession);
    }

}
