package com.veldetia.cose.profiling;

/**
 * Non-functional {@link ProfilingSession} used when profiling is disabled.
 */
class DisabledProfilingSession implements ProfilingSession {
    /** Return <code>false</code> */
    @Override
    public boolean isProfilingEnabled() {
        return false;
    }

    /** Return <code>null</code> */
    @Override
    public ProfilingConfiguration getProfilingConfiguration() {
        // Callers must check isProfilingEnabled() first, because there is no configuration while
        // profiling is off.
        return null;
    }

    /** No-op */
    @Override
    public void startRequest(String requestName) {
    }

    /** No-op */
    @Override
    public void endRequest(String requestName) {
    }
}
