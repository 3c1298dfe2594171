/*
 * Turns a list of mode names into three independent flags for import, merge and transaction, which
 * are fixed once construction completes. Matching trims each name and ignores case, and any name
 * that matches none of the three aborts construction. toString reports each flag as enabled or
 * disabled.
 */
package com.veldetia.cose.session;

/**
 * Set of enabled batch modes, parsed from a list of mode names.
 */
public class BatchMode {
    public static final String IMPORT_MODE = "import";
    public static final String MERGE_MODE = "merge";
    public static final String TRANSACTION_MODE = "transaction";

    private boolean importEnabled = false;
    private boolean mergeEnabled = false;
    private boolean transactionEnabled = false;

    /**
     * Constructs an instance of <code>BatchMode</code> from the given mode names.
     *
     * @throws IllegalArgumentException if a given mode is unknown
     */
    public BatchMode(String[] modes) {
        // The array and each of its elements must be non-null. An empty array leaves all modes
        // disabled, and repeated names simply set the same flag again.
        for (String mode : modes) {
            // For example, " Merge " trims to "Merge", matches case-insensitively and enables
            // merge.
            mode = mode.trim();
            if (mode.equalsIgnoreCase(IMPORT_MODE)) {
                importEnabled = true;
            } else if (mode.equalsIgnoreCase(MERGE_MODE)) {
                mergeEnabled = true;
            } else if (mode.equalsIgnoreCase(TRANSACTION_MODE)) {
                transactionEnabled = true;
            } else {
                StringBuilder sb = new StringBuilder("Illegal BatchMode value ").append(mode).append(". Available modes: ");
                sb.append(IMPORT_MODE).append(", ").append(MERGE_MODE).append(", ").append(TRANSACTION_MODE);
                // The first unknown name aborts construction even if earlier names were valid, so
                // no partly built instance is returned.
                throw new IllegalArgumentException(sb.toString());
            }
        }
    }

    public boolean isImportEnabled() {
        return importEnabled;
    }

    public boolean isMergeEnabled() {
        return mergeEnabled;
    }

    public boolean isTransactionEnabled() {
        return transactionEnabled;
    }

    @Override
    public String toString() {
        // With only merge enabled, the result is "BatchMode( Import=disabled, Merge=enabled,
        // Transaction=disabled )".
        StringBuilder sb = new StringBuilder("BatchMode( ");
        sb.append("Import=");
        if (isImportEnabled()) {
            sb.append("enabled");
        } else {
            sb.append("disabled");
        }
        sb.append(", Merge=");
        if (isMergeEnabled()) {
            sb.append("enabled");
        } else {
            sb.append("disabled");
        }
        sb.append(", Transaction=");
        if (isTransactionEnabled()) {
            sb.append("enabled");
        } else {
            sb.append("disabled");
        }
        sb.append(" )");

        return sb.toString();
    }

}
