package com.veldetia.cose.hibernate.versions.persistence;

import java.util.Arrays;

import org.hibernate.LockMode;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.loader.entity.EntityJoinWalker;
import org.hibernate.persister.entity.OuterJoinLoadable;
import org.hibernate.sql.ConditionFragment;

/**
 * Builds static where string with input parameters "?" for 'DELETED' and "<batch_ids>" as
 * placeholder for entity identifiers that must be matching a revision.
 */
public class MatchingRevisionEntityJoinWalker extends EntityJoinWalker {

    /**
     * One shared instance builds the revision subselect for this walker and for the one-to-many
     * walkers that call whereMatchingRevisionString.
     */
    private static final RevisionSubselect SQL_REVISION_SUBSELECT = new SQLRevisionSubselect();

    public MatchingRevisionEntityJoinWalker(OuterJoinLoadable persister, String[] uniqueKey, int batchSize,
            LockMode lockMode, SessionFactoryImplementor factory, LoadQueryInfluencers loadQueryInfluencers)
                    throws MappingException {
        super(persister, uniqueKey, batchSize, lockMode, factory, loadQueryInfluencers);
    }

    /**
     * Overridden to give patched subselect string with result columns OBJECT_ID, REVISION_ID, BRANCH_ID, LATEST_IN_BRANCH.
     */
    @Override
    protected StringBuffer whereString(String alias, String[] columnNames, int batchSize) {
        OuterJoinLoadable persister = (OuterJoinLoadable) getPersister();
        // The subselect reads the same table again, so it needs its own alias apart from the one
        // the outer columns use.
        String subTableAlias = generateTableAlias(1, null, persister);
        return whereMatchingRevisionString(persister.getTableName(), alias, subTableAlias, columnNames, 1, true, batchSize, getDialect());
    }

    /**
     * Builds where string for joins with the correct revision id suitable for entity or one-to-many inverse collection loading.
     *
     * @param tableName from persister for the entity or collection
     * @param alias table alias being loaded
     * @param subTableAlias alias inside the subselect
     * @param columnNames column aliases of the two part foreign key
     * @param levels number of subselect levels
     * @param matchingRevision true if we want only where obtained from a matching revision/branch
     * @param batchSize must be 1, we're looking for that one revision
     * @param dialect which dialect
     * @return the where string
     */
    static StringBuffer whereMatchingRevisionString(String tableName, String alias, String subTableAlias, String[] columnNames,
            int levels, boolean matchingRevision, int batchSize, Dialect dialect) {
        // The condition holds exactly one "<batch_ids>" placeholder, which is expanded per call
        // later, so any other batch size is refused here.
        if (batchSize != 1) {
            throw new IllegalStateException("Expecting batchSize = 1, was " + batchSize + ": " + tableName);
        }
        // The table name may itself be a union subselect; its column lists are cut to the revision
        // columns before it is placed inside the revision subselect.
        tableName = trimSubselect(tableName);
        ConditionFragment byId;
        // The first key part is bound to the id; the revision is fixed by the subselect, not by
        // the second key part.
        if (columnNames.length == 2) {
            // two part foreign key, only the first part is matched
            byId = new ConditionFragment().setTableAlias(alias).setCondition(new String[] {columnNames[0] }, "<batch_ids>");
        } else {
            throw new IllegalStateException("OneToManyMatchingRevisionJoinWalker.whereString() - expecting two part foreign key: "
                    + Arrays.toString(columnNames));
        }

        String revisionSubselect = SQL_REVISION_SUBSELECT.revisionSubselect(tableName, alias, subTableAlias, levels, matchingRevision,
                dialect);
        // Gives "alias.REVISION_ID=(subselect) and alias.DELETED=?", so the DELETED parameter
        // binds after the ids. OneToManyVersionedLoader removes this exact "and alias.DELETED=?"
        // text when deleted rows are wanted.
        ConditionFragment revisionIdAndDeleted = new ConditionFragment().setTableAlias(alias).setCondition(
                new String[] {"REVISION_ID", "DELETED" }, new String[] {"(" + revisionSubselect + ")", "?" });

        StringBuffer whereString = new StringBuffer();
        whereString.append(byId.toFragmentString());
        whereString.append(" and ");
        whereString.append(revisionIdAndDeleted.toFragmentString());

        return whereString;
    }

    /**
     * Replaces the column list of each subselect in the table string with the revision columns.
     */
    static String trimSubselect(String table) {
        String selectString = " select ";
        String fromString = " from ";
        String tableName = table;
        String subselectColumns = "OBJECT_ID, REVISION_ID, BRANCH_ID, LATEST_IN_BRANCH";
        // For example, "( select a, b from T1 union all select a, b from T2 )" becomes "( select
        // OBJECT_ID, REVISION_ID, BRANCH_ID, LATEST_IN_BRANCH from T1 union all select ... from T2
        // )". A plain table name without " select " comes back unchanged.
        for (int nextIndex = 0;;) {
            int selectIndex = tableName.indexOf(selectString, nextIndex);
            int fromIndex = tableName.indexOf(fromString, nextIndex);
            // Also stops when the next " from " comes before the next " select ", so a stray "
            // from " never cuts out text.
            if (selectIndex < 0 || fromIndex <= selectIndex) {
                // no more subselects
                return tableName;
            }
            tableName = tableName.substring(0, selectIndex + selectString.length()) + subselectColumns + tableName.substring(fromIndex);
            // Continues the search after this subselect's " from ", so the inserted column list is
            // never scanned again.
            nextIndex = selectIndex + selectString.length() + subselectColumns.length() + fromString.length();
        }
    }
}
