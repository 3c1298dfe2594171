/*
 * Builds the where clause for loading a one-to-many inverse collection at a matching revision when
 * that revision lies on a non-main branch. It uses the shared matching-revision builder with two
 * subselect levels and matchingRevision true, with a batch size of 1 and a two-column key.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import java.util.Arrays;

import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.loader.collection.OneToManyJoinWalker;
import org.hibernate.persister.collection.QueryableCollection;

/**
 * Where condition for one-to-many inverse loading of a matching revision on a child branch.
 */
public class OneToManyMatchingRevisionOnBranchJoinWalker extends OneToManyJoinWalker {

    public OneToManyMatchingRevisionOnBranchJoinWalker(OneToManyVersionedPersister oneToManyVersionedPersister, int batchSize,
            String subquery, SessionFactoryImplementor factory, LoadQueryInfluencers loadQueryInfluencers) {
        super(oneToManyVersionedPersister, batchSize, subquery, factory, loadQueryInfluencers);
    }

    @Override
    protected StringBuffer whereString(String alias, String[] columnNames, String subselect, int batchSize) {
        // The plain form is the only one handled, so a non-null subselect fails at once instead of
        // being ignored.
        if (subselect != null) {
            throw new IllegalStateException("OneToManyMatchingRevisionJoinWalker.whereString() - subselect not supported");
        }
        return whereString(alias, columnNames, batchSize);
    }

    @Override
    protected StringBuffer whereString(String alias, String[] columnNames, int batchSize) {
        // The table name and the subselect alias come from the single collection persister, so any
        // other count is rejected.
        if (getCollectionPersisters().length != 1) {
            throw new IllegalStateException("OneToManyMatchingRevisionJoinWalker.whereString() - expecting single collection persister: "
                    + Arrays.toString(getCollectionPersisters()));
        }
        QueryableCollection collectionPersister = (QueryableCollection) getCollectionPersisters()[0];
        String subTableAlias = generateTableAlias(1, null, collectionPersister);
        // Two levels where the main-branch matching walker uses one, with matchingRevision true
        // where the latest-in-child walker passes false.
        return MatchingRevisionEntityJoinWalker.whereMatchingRevisionString(collectionPersister.getTableName(), alias, subTableAlias,
                columnNames, 2, true, batchSize, getDialect());
    }
}
