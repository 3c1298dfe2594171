package com.veldetia.cose.hibernate.versions.persistence;

import java.util.Arrays;

import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.sql.ConditionFragment;

/**
 * Walker
 * - obtains owner collection in the main branch context
 * - the target table is restricted by the latest-in-branch columns
 */
public class ManyToManyLatestInMainBranchJoinWalker extends
		BaseManyToManyVersionedJoinWalker {

	private String whereString;

	public ManyToManyLatestInMainBranchJoinWalker(
			ManyToManyVersionedPersister manyToManyVersionedPersister,
			int batchSize, String subquery, SessionFactoryImplementor factory,
			LoadQueryInfluencers loadQueryInfluencers) {
		super(manyToManyVersionedPersister, batchSize, subquery, factory, loadQueryInfluencers);
	}

	@Override
	protected StringBuffer whereString(String alias, String[] columnNames, String subselect, int batchSize) {
		// Only the plain form is built: the loader reads and swaps this walker's where part as
		// text, so a subselect variant is rejected.
		if ( subselect != null ) {
			throw new IllegalStateException("ManyToManyBranchJoinWalker.whereString() - subselect not supported");
		}
		return whereString(alias, columnNames, batchSize);
	}

	@Override
	protected StringBuffer whereString(String joinTableAlias, String[] columnNames, int batchSize) {
		// The join table key must have exactly two columns; any other count fails at construction.
		if ( columnNames.length != 2) {
			throw new IllegalStateException("ManyToManyBranchJoinWalker.whereString() - expecting two part foreign key: " + Arrays.toString(columnNames));
		}

		// Binds each latest-in-branch column of the target table to its own "?" parameter.
		ConditionFragment targetTableId = new ConditionFragment()
			.setTableAlias(getTargetTableAlias())
			.setCondition(VersionedEntityLoader.getLatestInBranchColumns(), "?");

        StringBuffer whereBuffer = whereTargetTableString(joinTableAlias, columnNames, batchSize, targetTableId);
        // Kept so the loader can find this exact text in the full SQL and split it there. Each
        // call overwrites it, so only the last generated where part is kept.
        whereString = whereBuffer.toString();
        return whereBuffer;
	}

	/**
	 * Returns the last generated where part, used to split the walker SQL into its select and where parts.
	 */
	String getWhereString() {
		return whereString;
	}


}
