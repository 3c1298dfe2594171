package com.veldetia.cose.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Set;

/**
 * Wraps the Java API functions that deals with JVM parameters - encapsulating
 * their predefined names
 */
public class JvmOptionsUtilities {

    /**
     * Compared as an exact whole string against each JVM input argument.
     */
    public static final String USE_SPLIT_VERIFIER_FLAG = "-XX:-UseSplitVerifier";

    /**
     * Matched as a substring anywhere in the printed stack trace, including the message and any
     * causes.
     */
    public static final String BCI_VERIFICATION_FAILURE_SIGNATURE = "java.lang.VerifyError: Expecting a stackmap frame at branch target";

    private JvmOptionsUtilities() {
        // util class
    }

    /**
     * Returns a list of parameters that were supplied to the JVM.
     *
     * @return a list with all the jvm arguments
     */
    public static List<String> getJvmParameters() {
        final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // Holds only options passed to the JVM itself, not arguments to the main method.
        return runtimeMXBean.getInputArguments();
    }

    /**
     * Returns the specification version of the running JVM
     *
     * @return the JVM major version
     */
    public static String getJvmMajorVersion() {
        final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // This is a string such as "1.8" or "11", not a number.
        return runtimeMXBean.getSpecVersion();
    }

    /**
     * Returns true if the number of JVM parameters found in the given set
     * equals the size of the set.
     *
     * @param flags a set with the tested flags.
     * @return true is the flags are set for the JVM; false otherwise.
     */
    public static boolean isJVMParameterContainsFlag(final Set<String> flags) {
        // Each JVM argument that is a member of the set adds one to the count. An empty set gives
        // 0 == 0 and returns true.
        int expectedSizeForTestedFlag = flags.size();
        int counterForTestedFlag = 0;
        final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        final List<String> jvmArgs = runtimeMXBean.getInputArguments();
        for (String arg : jvmArgs) {
            if (flags.contains(arg)) {
                counterForTestedFlag++;
            }
        }
        if (counterForTestedFlag == expectedSizeForTestedFlag) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the given error is a byte-code-injection (BCI) verification
     * failure, identified by its stack trace containing
     * BCI_VERIFICATION_FAILURE_SIGNATURE.
     *
     * @param e The exception that is checked to get sure is a BCI exception or
     * not
     * @return true if the received exception is a BCI exception; false
     * otherwise.
     */
    public static boolean isBCIVerificationError(final VerifyError e) {
        final StringWriter errors = new StringWriter();
        // The printed trace includes the error's class name and message on its first line, so the
        // signature can match there.
        e.printStackTrace(new PrintWriter(errors));
        if (errors.toString().contains(BCI_VERIFICATION_FAILURE_SIGNATURE)) {
            return true;
        }
        return false;
    }

}
