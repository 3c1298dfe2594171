/*
 * Builds the SQL text of a subquery that selects the highest revision id of one object from a
 * revision table, restricted by branch and revision conditions for one or more levels. Column
 * names and parameter placeholders come from abstract methods that subclasses supply, so the same
 * assembly works for different naming schemes. The shorter overloads fill in defaults and funnel
 * into the eight-argument revisionSubselect, which assembles the query with Hibernate's
 * SelectFragment, ConditionFragment and Select. revisionSubselectWithOuterSelect nests one such
 * subquery per level inside an outer MAX query. A non-blank text from comment() is spliced in as a
 * SQL comment right after "select".
 */
package com.veldetia.cose.hibernate.versions.persistence;

import java.text.MessageFormat;

import org.hibernate.dialect.Dialect;
import org.hibernate.sql.ConditionFragment;
import org.hibernate.sql.Select;
import org.hibernate.sql.SelectFragment;

/**
 * Builds the revision subselect SQL, with the column and parameter names supplied by subclasses.
 *
 */
public abstract class RevisionSubselect {
	/**
	 * An anonymous Dialect with no overrides, handed to Select by the overload that takes no
	 * dialect.
	 */
	private static final Dialect IGNORED_DIALECT = new Dialect() {
	};

	/**
	 * Delegates with the no-override Dialect, no object-id override and currentLevel 0, so
	 * conditions for every level are emitted.
	 */
	public String revisionSubselect(final String tableName,
			final String mainTableAlias, final String subTableAlias, final int levels, final boolean matchingRevision) {
		return revisionSubselect(tableName, mainTableAlias, subTableAlias, levels, matchingRevision, IGNORED_DIALECT);
	}

	/**
	 * Uses the sub-table's own object-id column on the main-table side and currentLevel 0.
	 */
	public String revisionSubselect(final String tableName,
			final String mainTableAlias, final String subTableAlias, final int levels, final boolean matchingRevision, Dialect dialect) {
		return revisionSubselect(tableName, mainTableAlias, subTableAlias, levels, matchingRevision, dialect, null, 0);
	}

	/**
	 * currentLevel 0 means every level from 1 to levels gets its own branch condition.
	 */
	public String revisionSubselect(final String tableName,
			final String mainTableAlias, final String subTableAlias, final int levels, final boolean matchingRevision, Dialect dialect, String overrideObjectIdOnWhere) {
		return revisionSubselect(tableName, mainTableAlias, subTableAlias, levels, matchingRevision, dialect, overrideObjectIdOnWhere, 0);
	}

	/**
	 * @param currentLevel 0 = unspecified (parameters are exposed for each level). 1-n
	 * specified, only the specified one should be included.
	 */
	public String revisionSubselect(final String tableName,
			final String mainTableAlias, final String subTableAlias, final int levels, final boolean matchingRevision, Dialect dialect, String overrideObjectIdOnWhere, int currentLevel) {
		SelectFragment selectFragment = new SelectFragment();
		// Select list is MAX(subTableAlias.revisionId()) under revisionIdAlias(); the fragment
		// text starts with two separator characters that the substring(2) further down removes.
		selectFragment.addFormula(subTableAlias, "MAX(" + subTableAlias + "."
				+ revisionId() + ")", revisionIdAlias());
		// Initial capacity only: 50 plus 60 per level, e.g. 3 levels start at 230 characters; the
		// builder grows if the text is longer.
		StringBuilder whereClause = new StringBuilder(50 + (levels * 60));
		ConditionFragment objectIdConditionFragment = new ConditionFragment();
		objectIdConditionFragment.setTableAlias(subTableAlias);
		String objectIdColumnAlias = objectId();
		// The override changes only the main-table column on the right-hand side; the sub-table
		// column stays objectId(), e.g. an override "X" gives sub.OBJECT_ID=main.X.
		if (overrideObjectIdOnWhere != null) {
			objectIdColumnAlias = overrideObjectIdOnWhere;
		}
		objectIdConditionFragment.setCondition(new String[]{objectId()}, mainTableAlias
				+ "." + objectIdColumnAlias);
		whereClause.append(objectIdConditionFragment.toFragmentString());
		whereClause.append(" and ");
		// With several levels the or-joined level terms are wrapped so the object-id condition
		// applies to all of them; when currentLevel picks one level the parentheses hold a single
		// term.
		if (levels > 1) {
			whereClause.append("(");
		}
		// A level from 1 to n emits only that level's terms, e.g. currentLevel 2 gives the branch
		// column equal to branchParameter(2) and the revision column <= revisionParameter(2).
		if (currentLevel > 0) {
			ConditionFragment branchIdConditionFragment = new ConditionFragment();
			branchIdConditionFragment.setTableAlias(subTableAlias);
			branchIdConditionFragment
					.setCondition(new String[]{branch()},
							branchParameter(currentLevel));
			whereClause.append(branchIdConditionFragment.toFragmentString());
			whereClause.append(" and ");
			// Level 1 without matchingRevision is restricted by the latest-in-branch flag instead
			// of a revision bound; every other level, and level 1 when matchingRevision is true,
			// bounds the revision id with <=.
			if (currentLevel == 1 && !matchingRevision) {
				ConditionFragment latestInBranchConditionFragment = new ConditionFragment();
				latestInBranchConditionFragment.setTableAlias(subTableAlias);
				latestInBranchConditionFragment.setCondition(new String[]{latestInBranch()},
						latestInBranchTrue());
				whereClause.append(latestInBranchConditionFragment
						.toFragmentString());
			} else {
				ConditionFragment revisionIdConditionFragment = new ConditionFragment();
				revisionIdConditionFragment.setTableAlias(subTableAlias);
				revisionIdConditionFragment.setOp("<=");
				revisionIdConditionFragment.setCondition(new String[]{revisionId()},
						revisionParameter(currentLevel));
				whereClause.append(revisionIdConditionFragment
						.toFragmentString());
			}
		} else {
			// currentLevel <= 0
			for (int i = 1; i <= levels; ++i) {
				if (i > 1) {
					whereClause.append(" or ");
				}

				ConditionFragment branchIdConditionFragment = new ConditionFragment();
				branchIdConditionFragment.setTableAlias(subTableAlias);
				branchIdConditionFragment.setCondition(new String[]{branch()}, branchParameter(i));
				whereClause.append(branchIdConditionFragment.toFragmentString());
				whereClause.append(" and ");
				if (i == 1 && !matchingRevision) {
					ConditionFragment latestInBranchConditionFragment = new ConditionFragment();
					latestInBranchConditionFragment.setTableAlias(subTableAlias);
					latestInBranchConditionFragment.setCondition(new String[]{latestInBranch()},
							latestInBranchTrue());
					whereClause.append(latestInBranchConditionFragment
							.toFragmentString());
				} else {
					ConditionFragment revisionIdConditionFragment = new ConditionFragment();
					revisionIdConditionFragment.setTableAlias(subTableAlias);
					revisionIdConditionFragment.setOp("<=");
					revisionIdConditionFragment.setCondition(new String[]{revisionId()},
							revisionParameter(i));
					whereClause.append(revisionIdConditionFragment
							.toFragmentString());
				}
			}
		}
		if (levels > 1) {
			whereClause.append(")");
		}

		Select select = new Select(dialect);
		select.setSelectClause(selectFragment.toFragmentString().substring(2));
		select.setFromClause(tableName + " " + subTableAlias);
		select.setWhereClause(whereClause.toString());
		String selectString = select.toStatementString();
		String comment = comment(subTableAlias, dialect);
		if (comment != null && comment.trim().length() > 0) {
			// The splice below depends on the statement starting with exactly "select "; anything
			// else raises IllegalStateException rather than placing the comment wrongly.
			if (!selectString.startsWith("select ")) {
				throw new IllegalStateException(MessageFormat.format("Select string not found: {0}",selectString ));
			}
			selectString = "select /*" + comment + "*/ " + selectString.substring(7);
		}
		return selectString;
	}

	/**
	 * For levels other than 1, the outer query takes MAX of revisions equal to any per-level
	 * subselect; each inner subselect is built with currentLevel i, uses subTableAlias as its
	 * correlated main alias and subTableAliasForInnerSubselect as its own alias.
	 */
	public String revisionSubselectWithOuterSelect(final String tableName,
			final String mainTableAlias, final String subTableAlias,final String subTableAliasForInnerSubselect, final int levels, final boolean matchingRevision, Dialect dialect, String overrideObjectIdOnWhere) {

		// A single level needs no nesting, so the plain subselect is returned.
		if(levels == 1) {
			return revisionSubselect(tableName, mainTableAlias, subTableAlias, levels, matchingRevision, dialect, overrideObjectIdOnWhere);
		}

		SelectFragment selectFragment = new SelectFragment();
		selectFragment.addFormula(subTableAlias, "MAX(" + subTableAlias + "."
				+ revisionId() + ")", revisionIdAlias());
		StringBuilder whereClause = new StringBuilder(50 + (levels * 60));
		ConditionFragment objectIdConditionFragment = new ConditionFragment();
		objectIdConditionFragment.setTableAlias(subTableAlias);
		String objectIdColumnAlias = objectId();
		if (overrideObjectIdOnWhere != null) {
			objectIdColumnAlias = overrideObjectIdOnWhere;
		}
		objectIdConditionFragment.setCondition(new String[]{objectId()}, mainTableAlias
				+ "." + objectIdColumnAlias);
		whereClause.append(objectIdConditionFragment.toFragmentString());
		whereClause.append(" and ");
		if (levels > 1) {
			whereClause.append("(");
		}
		for (int i = 1; i <= levels; ++i) {
			if (i > 1) {
				whereClause.append(" or ");
			}

			ConditionFragment revisionIdConditionFragment = new ConditionFragment();
			revisionIdConditionFragment.setTableAlias(subTableAlias);
			// Equality with the parenthesised level-i subselect, so each or-term matches the
			// revision that level selected.
			revisionIdConditionFragment.setCondition(new String[]{revisionId()},
					"(" + revisionSubselect(tableName, subTableAlias, subTableAliasForInnerSubselect, levels, matchingRevision, dialect, overrideObjectIdOnWhere, i) + ")");
			whereClause.append(revisionIdConditionFragment.toFragmentString());
		}
		if (levels > 1) {
			whereClause.append(")");
		}

		Select select = new Select(dialect);
		select.setSelectClause(selectFragment.toFragmentString().substring(2));
		select.setFromClause(tableName + " " + subTableAlias);
		select.setWhereClause(whereClause.toString());
		String selectString = select.toStatementString();
		String comment = comment(subTableAlias, dialect);
		if (comment != null && comment.trim().length() > 0) {
			if (!selectString.startsWith("select ")) {
				throw new IllegalStateException(MessageFormat.format("Select string not found: {0}",selectString ));
			}
			selectString = "select /*" + comment + "*/ " + selectString.substring(7);
		}
		return selectString;
	}

	/**
	 * Subclasses supply column names and placeholder text; branchParameter and revisionParameter
	 * receive the 1-based level so each level can have its own parameter.
	 */
	protected abstract String objectId();

	protected abstract String branch();

	protected abstract String branchParameter(int level);

	protected abstract String revisionId();

	protected abstract String revisionIdAlias();

	protected abstract String revisionParameter(int level);

	protected abstract String latestInBranch();

	protected abstract String latestInBranchTrue();

	/**
	 * Default adds no SQL comment; a subclass returning non-blank text gets it spliced after
	 * "select".
	 */
	protected String comment(String subTableAlias, Dialect dialect) {
		return null;
	}
}
