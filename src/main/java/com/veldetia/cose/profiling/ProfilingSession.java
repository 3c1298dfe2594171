package com.veldetia.cose.profiling;

/**
 * @see EnabledProfilingSession
 * @see DisabledProfilingSession
 * 
 *
 */
public interface ProfilingSession {

    /**
     * Switches profiling on a per-thread switch. Used for convenience if profiling configuration is not available.
     */
    boolean isProfilingEnabled();

    /**
     * Return profiling configuration in use.
     */
    ProfilingConfiguration getProfilingConfiguration();

    /**
     * Starts an anonymous request, placing its name onto the stack.
     */
    void startRequest(String requestName);

    /**
     * Ends an anonymous request, removing its name from the stack. The name must be the name of the topmost call.
     */
    void endRequest(String requestName);

}
