package com.veldetia.cose.profiling;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mutable container used to hold profiling state and performance index for persistence operations,
 * including measured durations, and child-containers with detailed information.
 */
class ProfilingNode {
    /**
     * Null only for the top-level node. end(String) and forceEnd climb parents until they reach
     * it.
     */
    private final ProfilingNode parent;
    private final String name;
    /**
     * Counts every start, so repeated entries add up. For example, a child entered 3 times for 2
     * ms each has calls 3 and durationNanos 6,000,000.
     */
    private int calls = 0;
    private long startTime;
    private long durationNanos;
    /**
     * Created lazily. LinkedHashMap keeps children in the order they were first added.
     */
    private Map<String, ProfilingNode> children;

    /**
     * Construct the node which holds profiling information at top-level, and starts measuring time immediately.
     * This will act as end-request / begin-next-request container.
     */
    ProfilingNode() {
        this.parent = null;
        this.name = null;
        start();
    }

    /**
     * Construct a new node that will hold profiling information, with a reference to its parent.
     *
     * @param parent The parent of the new node - may be top-level, or another node
     * @param name The name identifying the type of profiling being done
     */
    private ProfilingNode(ProfilingNode parent, String name) {
        if (parent == null) {
            throw new IllegalArgumentException("ProfilingNode: missing parent");
        }
        this.parent = parent;
        if (name == null) {
            throw new IllegalArgumentException("ProfilingNode: missing name");
        }
        this.name = name;
    }

    /** Retrieve the name used to create this node */
    public String getName() {
        return name;
    }

    /** Retrieve the nr of times the current node entered */
    public int getCalls() {
        return calls;
    }

    /** Duration in nano-seconds for the current node */
    public long getDurationNanos() {
        return durationNanos;
    }

    /** Retrieve the child nodes */
    public Collection<ProfilingNode> getChildren() {
        if (children == null) {
            return Collections.emptySet();
        }
        return children.values();
    }

    /**
     * Add a child-node to this node, with the specified name.
     * The node will be created if it doesn't exist, and started.
     */
    public ProfilingNode addChild(String childName) {
        ProfilingNode child = null;
        if (children == null) {
            children = new LinkedHashMap<String, ProfilingNode>();
        } else {
            child = children.get(childName);
        }
        if (child == null) {
            child = new ProfilingNode(this, childName);
            children.put(childName, child);
        }
        // Reusing an existing child restarts it, so adding a child that is still open throws
        // IllegalStateException.
        child.start();
        return child;
    }

    /**
     * End this node and its ancestors up to the node with the specified name.
     * Fails if no node with that name is found on the way up.
     *
     * @param childName The name of the node that ended.
     * @return The parent of the matching node, for chaining as new request begins
     */
    public ProfilingNode end(String childName) {
        // This node always ends first, and then each ancestor ends until the name matches. If
        // nothing matches, every node up to the root is ended before the exception is thrown.
        end();
        if (childName.equals(name)) {
            return parent;
        } else if (parent == null) {
            throw new IllegalStateException("No match found for closing ProfilingNode \"" + childName + "\"");
        }
        return parent.end(childName);
    }

    /** Start timing the node */
    private void start() {
        // calls is incremented before the open check, so a start that fails is still counted.
        ++calls;
        if (startTime != 0) {
            throw new IllegalStateException("Already open: " + this);
        }
        startTime = System.nanoTime();
    }

    /** End timing the node, and keep track of total nanosecond durations */
    private void end() {
        if (startTime > 0) {
            durationNanos += (System.nanoTime() - startTime);
            startTime = 0;
        }
    }

    /**
     * Force the node to end - when for example profiling was terminated in the middle of an operation.
     * This will force all ancestors to end as well (mark end time)
     */
    void forceEnd() {
        // Unlike end(String), this ends every ancestor without looking for a matching name.
        end();
        if (parent != null) {
            parent.forceEnd();
        }
    }
}
