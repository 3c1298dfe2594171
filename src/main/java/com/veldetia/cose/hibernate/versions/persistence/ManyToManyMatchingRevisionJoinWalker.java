/*
 * Supplies the where part for a many-to-many collection whose owner key carries a querying
 * revision on the main branch. ManyToManyVersionedLoader slices this walker's SQL at the same
 * index as the main-branch walker's where part, so its select clause must match that walker's text
 * exactly.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;

/**
 * Walker
 * - obtains owner collection matching the querying revision in the main branch context
 */
public class ManyToManyMatchingRevisionJoinWalker extends
		BaseManyToManyVersionedJoinWalker {

	public ManyToManyMatchingRevisionJoinWalker(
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
		// Differs from the on-branch walker only in the third argument, 1 here instead of 2, with
		// the same true flag.
		return whereMatchingRevisionString(alias, columnNames, 1, true, batchSize, getDialect());
	}

}
