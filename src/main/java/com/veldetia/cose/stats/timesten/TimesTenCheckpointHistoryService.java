package com.veldetia.cose.stats.timesten;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.management.NotCompliantMBeanException;

/**
 * Selects either the currently active or the last completed checkpoint commit from the ttCkptHistory output.
 */
public class TimesTenCheckpointHistoryService extends TimesTenStatisticsService {
    private static final String TT_CKPT_HISTORY_QUERY = "CALL ttCkptHistory";
    private static final String BYTES_WRITTEN_COLUMN = "byteswritten";
    
    /**
     * If true, get the current checkpoint (current), if false the last completed checkpoint (any current checkpoint is ignored)
     */
    private final boolean current;
    
    public TimesTenCheckpointHistoryService(boolean current, String description) throws NotCompliantMBeanException {
        super(TT_CKPT_HISTORY_QUERY, description);
        this.current = current;
    }
    
    
    /**
     * Returns true only with rs on the row to read; only the first row, and at most the second, is
     * examined.
     */
    @Override
    protected boolean selectRow(ResultSet rs) throws SQLException {
        boolean haveRow = rs.next();
        if (haveRow) {
            // JDBC column indexes are 1-based
            String bytesWritten = rs.getString(getColumnIndex(BYTES_WRITTEN_COLUMN) + 1);
            if (current) {
                // the first row is an active checkpoint only if byteswritten is null
                return bytesWritten == null;
            } else {
                // skip an active checkpoint row; haveRow may become false
                if (!current && bytesWritten == null) {
                    // Advances to the row after the active checkpoint; with no such row, false is
                    // returned and no row is selected.
                    haveRow = rs.next();
                }
            }
        }
        return haveRow;
    }
}
