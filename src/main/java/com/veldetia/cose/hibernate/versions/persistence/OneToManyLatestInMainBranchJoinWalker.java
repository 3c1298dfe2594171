/*
 * Builds the where clause for loading a one-to-many inverse collection at the latest revision in
 * the main branch, and keeps its text so OneToManyVersionedLoader can find where that clause
 * starts in the full SQL. Unlike the other walkers it uses no revision subselect: rows match on
 * the first key column against the <batch_ids> placeholder and on the latest-in-branch columns
 * against '?' parameters.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import java.util.Arrays;

import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.loader.collection.OneToManyJoinWalker;
import org.hibernate.sql.ConditionFragment;

/**
 * Where condition for one-to-many inverse loading of the latest revision in the main branch.
 */
public class OneToManyLatestInMainBranchJoinWalker extends OneToManyJoinWalker {

    /**
     * Set inside whereString while the superclass builds the SQL. It has no initializer because
     * one would run after the superclass constructor and clear the value.
     */
    private String whereString;

    public OneToManyLatestInMainBranchJoinWalker(OneToManyVersionedPersister oneToManyVersionedPersister, int batchSize,
            String subquery, SessionFactoryImplementor factory, LoadQueryInfluencers loadQueryInfluencers) {
        super(oneToManyVersionedPersister, batchSize, subquery, factory, loadQueryInfluencers);
    }

    @Override
    protected StringBuffer whereString(String alias, String[] columnNames, String subselect, int batchSize) {
        if (subselect != null) {
            throw new IllegalStateException("OneToManyBranchJoinWalker.whereString() - subselect not supported");
        }
        return whereString(alias, columnNames, batchSize);
    }

    /**
     * Always the latest revision in a branch. The built where string is kept for {@link #getWhereString()}.
     */
    @Override
    protected StringBuffer whereString(String alias, String[] columnNames, int batchSize) {
        // Checked here because this walker does not go through whereMatchingRevisionString, which
        // makes the same check.
        if (batchSize != 1) {
            throw new IllegalStateException("Expecting batchSize = 1, was " + batchSize + ": " + toString());
        }
        ConditionFragment byId;
        if (columnNames.length == 2) {
            // two part foreign key, only the first part is matched
            byId = new ConditionFragment().setTableAlias(alias).setCondition(new String[] {columnNames[0] }, "<batch_ids>");
        } else {
            throw new IllegalStateException("OneToManyBranchJoinWalker.whereString() - expecting two part foreign key: "
                    + Arrays.toString(columnNames));
        }

        // Each column from getLatestInBranchColumns gets its own '=?', so with columns c1 and c2
        // this renders 'alias.c1=? and alias.c2=?'.
        ConditionFragment latestInMainBranch = new ConditionFragment().setTableAlias(alias).setCondition(VersionedEntityLoader.getLatestInBranchColumns(),
                "?");

        StringBuffer whereBuffer = new StringBuffer();
        whereBuffer.append(byId.toFragmentString());
        whereBuffer.append(" and ");
        whereBuffer.append(latestInMainBranch.toFragmentString());

        // A String copy is kept because the loader searches the generated SQL for this exact text
        // with indexOf.
        whereString = whereBuffer.toString();

        return whereBuffer;
    }

    /**
     * Null until the walker has generated its SQL.
     */
    String getWhereString() {
        return whereString;
    }

}
