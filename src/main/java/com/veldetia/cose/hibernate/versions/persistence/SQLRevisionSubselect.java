/*
 * Supplies fixed upper-case column names and a positional "?" for every parameter, so each level's
 * branch and revision values bind in the order they appear.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import org.hibernate.dialect.Dialect;

public class SQLRevisionSubselect extends RevisionSubselect {
	@Override
	protected String objectId() {
		return "OBJECT_ID";
	}

	@Override
	protected String branch() {
		return "BRANCH_ID";
	}

	@Override
	protected String branchParameter(int level) {
		return "?";
	}

	@Override
	protected String revisionId() {
		return "REVISION_ID";
	}

	@Override
	protected String revisionIdAlias() {
		return "REVISION_ID";
	}

	@Override
	protected String revisionParameter(int level) {
		return "?";
	}

	@Override
	protected String latestInBranch() {
		return "LATEST_IN_BRANCH";
	}

	@Override
	protected String latestInBranchTrue() {
		return "?";
	}

	@Override
	protected String comment(String subTableAlias, Dialect dialect) {
		// Adds an index range scan hint on the subquery alias only when the dialect's class name
		// contains "Oracle"; other dialects get no comment.
		if (dialect.getClass().getSimpleName().contains("Oracle")){
			return "+ INDEX_RS_ASC(" + subTableAlias + ") ";
		}
		return null;
	}
}
