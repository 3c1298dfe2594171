package com.veldetia.cose.hibernate.versions.persistence;

import org.hibernate.LockMode;
import org.hibernate.MappingException;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.loader.entity.EntityJoinWalker;
import org.hibernate.persister.entity.OuterJoinLoadable;

/**
 * Builds static where string with input parameters "?" for 'DELETED' and "<batch_ids>" as
 * placeholder for entity identifiers that must be matching a revision on a child branch (two subselect levels).
 */
public class MatchingRevisionOnBranchEntityJoinWalker extends EntityJoinWalker {

    /**
     * Behaves like the stock entity join walker except for the where string.
     */
    public MatchingRevisionOnBranchEntityJoinWalker(OuterJoinLoadable persister, String[] uniqueKey, int batchSize,
            LockMode lockMode, SessionFactoryImplementor factory, LoadQueryInfluencers loadQueryInfluencers)
                    throws MappingException {
        super(persister, uniqueKey, batchSize, lockMode, factory, loadQueryInfluencers);
    }

    /**
     * Overridden to give patched subselect string with result columns OBJECT_ID, REVISION_ID, BRANCH_ID, LATEST_IN_BRANCH.
     */
    @Override
    protected StringBuffer whereString(String alias, String[] columnNames, int batchSize) {
        // The subselect reads the same table under a second alias generated for join index 1. This
        // keeps inner and outer column references apart.
        OuterJoinLoadable persister = (OuterJoinLoadable) getPersister();
        String subTableAlias = generateTableAlias(1, null, persister);
        return MatchingRevisionEntityJoinWalker.whereMatchingRevisionString(persister.getTableName(), alias, subTableAlias, columnNames,
                2, true, batchSize, getDialect());
    }
}
