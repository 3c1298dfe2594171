/*
 * Supplies the where part for a many-to-many collection whose owner key carries a querying
 * revision on a branch other than the main branch. ManyToManyVersionedLoader takes it from the SQL
 * text after the shared select clause and throws if that clause differs.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;

/**
 * Walker
 * - obtains owner collection matching the querying revision on a child branch
 */
public class ManyToManyMatchingRevisionOnBranchJoinWalker extends
		BaseManyToManyVersionedJoinWalker {

	public ManyToManyMatchingRevisionOnBranchJoinWalker(
			ManyToManyVersionedPersister manyToManyVersionedPersister,
			int batchSize, String subquery, SessionFactoryImplementor factory,
			LoadQueryInfluencers loadQueryInfluencers) {
		super(manyToManyVersionedPersister, batchSize, subquery, factory, loadQueryInfluencers);
	}

	@Override
	protected StringBuffer whereString(String alias, String[] columnNames, String subselect, int batchSize) {
		if ( subselect != null ) {
			throw new IllegalStateException("ManyToManyMatchingRevisionJoinWalker.whereString() - subselect not supported");
		}
		return whereString(alias, columnNames, batchSize);
	}

	@Override
	protected StringBuffer whereString(String alias, String[] columnNames, int batchSize) {
		// Same helper as the latest-in-child-branch walker, differing only in the true flag.
		return whereMatchingRevisionString(alias, columnNames, 2, true, batchSize, getDialect());
	}

}
