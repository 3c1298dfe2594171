package com.veldetia.cose.profiling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ProfilingReport} that reflects results of one or more calls to a given point, that is
 * specific to a particular position in the call stack.
 *
 */
class ProfilingReportNode extends ProfilingReport {

    final static String PROFILING_NODE = "profiling-node";

    private static final String SUMMARY_NODE_FORMAT = "%s%fs, %d calls: %s";

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfilingReportNode.class);

    /**
     * Each indentation is represented by this many spaces.
     */
    private static final int INDENT_SIZE = 4;

    /**
     * Number of indentation levels whose strings of spaces are already cached and reused.
     */
    private static volatile int knownIndents = 1;

    private static final List<String> INDENT_SPACES = new ArrayList<>(Arrays.asList(""));

    private int calls;
    private float averageLatencyMillis;
    @XmlElement(name = PROFILING_NODE)
    private List<ProfilingReportNode> children;

    /**
     * Compress the data about calls made over this call stack position into an immutable report object.
     */
    ProfilingReportNode(final ProfilingNode profilingNode) {
        super(profilingNode);

        this.calls = profilingNode.getCalls();
        // Average latency in milliseconds: nanoseconds divided by calls, then by one million. For
        // example, 3,000,000,000 ns over 4 calls gives 750 ms. With zero calls the float division
        // yields NaN or Infinity instead of throwing.
        this.averageLatencyMillis = ((float)profilingNode.getDurationNanos() / this.calls) / (1000 * 1000);
        this.children = getChildrenFrom(profilingNode);
    }

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    private ProfilingReportNode() {

    }

    /**
     * The number of times this call parameter was called.
     */
    int getCalls() {
        return this.calls;
    }

    /**
     * The summary of each subsequent nested call.
     */
    @Override
    protected List<ProfilingReportNode> getChildren() {
        return this.children;
    }

    @Override
    protected void addSummary(final List<String> profilingSummary, final int indent) {
        // add own result
        // nested relative to indenting
        final String summary = String.format(SUMMARY_NODE_FORMAT, getIndentSpaces(indent),
            getTotalSeconds(), getCalls(), getName());

        profilingSummary.add(summary);
        super.addSummary(profilingSummary, indent);
    }

    private static String getIndentSpaces(final int indent) {
        // Lock-free fast path. This is only safe because knownIndents is volatile and is raised
        // only after the string has been appended.
        if (indent < knownIndents) {
            return INDENT_SPACES.get(indent);
        }

        synchronized (INDENT_SPACES) {
            // check again - maybe we were too late and another thread already added them
            if (indent < INDENT_SPACES.size()) {
                return INDENT_SPACES.get(indent);
            }
            // Builds indent * INDENT_SIZE spaces. For example, indent 3 gives 12 spaces.
            char[] indentChars = new char[indent*INDENT_SIZE];
            Arrays.fill(indentChars, ' ');
            final String result = new String(indentChars);
            INDENT_SPACES.add(result);
            // The list position must equal the indent level. A mismatch is only logged, not
            // corrected.
            if (INDENT_SPACES.size() != indent + 1) {
                LOGGER.warn("Expected indentSpaces at size {}, found {}", indent + 1, INDENT_SPACES.size());
            }
            // Incremented after the add, so the fast path never indexes past the list.
            knownIndents++;
            return result;
        }
    }
}
