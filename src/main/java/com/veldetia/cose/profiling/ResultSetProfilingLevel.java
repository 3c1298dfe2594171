package com.veldetia.cose.profiling;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public enum ResultSetProfilingLevel {
    /**
     * Start and end row processing is profiled. This is the cheapest profiling option available.
     */
    ROW,
    /**
     * Start and end times are registered for every column that a row is processed for. Use this option if a certain
     * column is known to be slow. The cost of capturing metrics is proportional to the amount of columns in the row.
     */
    COLUMN;

    /**
     * A set of allowable values for this configuration item, useful for validation of external input.
     */
    private static final Set<String> LEGAL_VALUES;

    static {
        // LinkedHashSet keeps declaration order, so legal values list as ROW, COLUMN.
        final Set<String> values = new LinkedHashSet<String>();

        for (final ResultSetProfilingLevel value : ResultSetProfilingLevel.values()) {
            values.add(value.name());
        }

        // Unmodifiable, so callers cannot widen or narrow the set of accepted input values.
        LEGAL_VALUES = Collections.unmodifiableSet(values);
    }

    /**
     * Get a list of legal values for profiling levels.
     * @return immutable set of value names.
     */
    public static Set<String> legalValues() {
        return LEGAL_VALUES;
    }

}
