/*
 * Supplies the where part for loading a many-to-many collection whose owner is read as its latest
 * version on a child branch. ManyToManyVersionedLoader builds this walker with a null subquery and
 * cuts its SQL at the main-branch walker's where index. It uses that text when the owner key has
 * no querying revision and its querying branch is not the main branch.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;

/**
 * Walker
 * - obtains owner collection in the context of a querying branch different from the main branch
 */
public class ManyToManyLatestInChildBranchJoinWalker extends
		BaseManyToManyVersionedJoinWalker {

	public ManyToManyLatestInChildBranchJoinWalker(
			ManyToManyVersionedPersister manyToManyVersionedPersister,
			int batchSize, String subquery, SessionFactoryImplementor factory,
			LoadQueryInfluencers loadQueryInfluencers) {
		super(manyToManyVersionedPersister, batchSize, subquery, factory, loadQueryInfluencers);
	}

	@Override
	protected StringBuffer whereString(String alias, String[] columnNames, String subselect, int batchSize) {
		if ( subselect != null ) {
			// Subselect loading is rejected, so only key-based loads reach the two-argument
			// overload below.
			throw new IllegalStateException("ManyToManyBranchJoinWalker.whereString() - subselect not supported");
		}
		return whereString(alias, columnNames, batchSize);
	}

	@Override
	protected StringBuffer whereString(String alias, String[] columnNames, int batchSize) {
		return whereMatchingRevisionString(alias, columnNames, 2, false, batchSize, getDialect());
	}

}
