package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.versions.BranchHibernateEntity;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;

import java.io.Serializable;
import java.text.MessageFormat;

import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.QueryParameters;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.loader.JoinWalker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManyToManyVersionedLoader extends BaseManyToManyVersionedCollectionLoader {
	private static final Logger LOGGER = LoggerFactory.getLogger(ManyToManyVersionedLoader.class);

	/**
	 * Alias shared between all the parts of union subselect.
	 */
	private final String joinTableAlias;
	private final String outerJoin;
	/**
	 * Contains the select but not the where parts of union subselect.
	 */
	private final String selectClause;
	/**
	 * If union select needs testing
	 */
	private final boolean containsUnion;
	/**
	 * Where clause corresponding to latest object version in the main branch.
	 */
	private final String latestInMainBranchWhere;
	/**
	 * Where clause matching the querying revision on the main branch.
	 */
	private final String matchingRevisionWhere;
	/**
	 * Where clause corresponding to latest object version in a child branch.
	 */
	private final String latestInChildBranchWhere;
	/**
	 * Where clause matching the querying revision on a child branch.
	 */
	private final String matchingRevisionOnBranchWhere;


	public ManyToManyVersionedLoader(
			ManyToManyVersionedPersister manyToManyVersionedPersister,
			int batchSize, SessionFactoryImplementor factory,
			LoadQueryInfluencers loadQueryInfluencers) {
		super(manyToManyVersionedPersister, batchSize, factory, loadQueryInfluencers);

		ManyToManyLatestInMainBranchJoinWalker mainWalker =
			new ManyToManyLatestInMainBranchJoinWalker(manyToManyVersionedPersister, batchSize, null, factory, loadQueryInfluencers);
		String walkerSql = mainWalker.getSQLString();
        // The where text must appear verbatim in the generated SQL. Everything before it becomes
        // the select clause shared by all four where variants.
        int index = walkerSql.indexOf(mainWalker.getWhereString());
        if ( index < 0 ) {
        	throw new IllegalStateException(MessageFormat.format("No match for where string \"{0}\" in \"{1}\"", mainWalker.getWhereString(), walkerSql));
        }
        this.selectClause = walkerSql.substring(0, index);
        this.latestInMainBranchWhere = new String(walkerSql.substring(index));
		// The default SQL, aliases and persisters come from the main-branch walker.
		initFromWalker(mainWalker);
        this.joinTableAlias = mainWalker.getJoinTableAlias();
        this.outerJoin = mainWalker.getOuterJoin();

		// the other walkers share the select clause, so their where part starts at the same index
		JoinWalker walker =
			new ManyToManyMatchingRevisionJoinWalker(manyToManyVersionedPersister, batchSize, null, factory, loadQueryInfluencers);
		// This reuses the index found in the main walker's SQL. That holds only while the select
		// prefix is identical, which the startsWith check enforces.
		walkerSql = walker.getSQLString();
        if ( ! walkerSql.startsWith(this.selectClause) ) {
        	throw new IllegalStateException(MessageFormat.format("No match for select clause \"{0}\" in \"{1}\"", this.selectClause, walkerSql));
        }
        matchingRevisionWhere = new String(walkerSql.substring(index));

		walker =
			new ManyToManyLatestInChildBranchJoinWalker(manyToManyVersionedPersister, batchSize, null, factory, loadQueryInfluencers);
		walkerSql = walker.getSQLString();
        if ( ! walkerSql.startsWith(this.selectClause) ) {
        	throw new IllegalStateException(MessageFormat.format("No match for select clause \"{0}\" in \"{1}\"", this.selectClause, walkerSql));
        }
        latestInChildBranchWhere = new String(walkerSql.substring(index));

		walker =
			new ManyToManyMatchingRevisionOnBranchJoinWalker(manyToManyVersionedPersister, batchSize, null, factory, loadQueryInfluencers);
		walkerSql = walker.getSQLString();
        if ( ! walkerSql.startsWith(this.selectClause) ) {
        	throw new IllegalStateException(MessageFormat.format("No match for select clause \"{0}\" in \"{1}\"", this.selectClause, walkerSql));
        }
        matchingRevisionOnBranchWhere = new String(walkerSql.substring(index));

        // A "union all" in the select clause means the where conditions must be moved into each
        // union part at query time.
        this.containsUnion = selectClause.contains("union all");

        // The first entity persister must be a table-per-class persister, or this cast fails. The
        // repeat count is its subclass span.
        setUnionWhereClauseRepeats(((VersionedDomainObjectTablePerClassPersister)getEntityPersisters()[0]).getSubclassSpan());

		// Runs only after every where variant is set.
		postInstantiate();

        LOGGER.debug("Static select for many-to-many " + manyToManyVersionedPersister.getRole() + ": " + getSQLString());
	}


	/**
	 * Replaces the where part of the default query with the one matching the querying
	 * branch and revision of the owner key.  Works on the SQL strings.
	 */
	@Override
	protected String preprocessSQL(String previousSql, QueryParameters parameters, Dialect dialect) throws HibernateException {
		// The whole batch uses the where part chosen for the first key only.
		int batchSize = parameters.getFilteredPositionalParameterValues().length;
		Serializable id = (Serializable) parameters.getFilteredPositionalParameterValues()[0];

		String whereClause = getWhereClause(id, batchSize);
		String replacementSelect = null;
		String lastWhere = " where ";

		// The select clause must end in " where " so a rebuilt where part can be appended;
		// anything else throws.
		if (selectClause.endsWith(lastWhere)) {
			String mainUnion = selectClause.substring(0, selectClause.length() - lastWhere.length());
			String and = " and ";
			// Splits at the second " and ". For "a=? and b=? and c in (...)", the first " and " is
			// at 3 and the second at 11. That gives byId "a=? and b=?" and subselects "c in
			// (...)".
			int secondAnd = whereClause.indexOf(and);
			if (secondAnd > 0) {
				// index of the second " and "
				secondAnd = whereClause.indexOf(and, secondAnd+1);
			}
			if (secondAnd < 0) {
				throw new IllegalStateException("ManyToMany where clause not parsed for revision subselect: " + selectClause);
			}
			String byId = whereClause.substring(0, secondAnd);
			String subselects = whereClause.substring(secondAnd + and.length());
			if (containsUnion) {
				// With a union, the subselect conditions go into each union part, and only byId
				// stays after the outer where.
				replacementSelect = OneToManyVersionedLoader.transferUnionWhereClauses(mainUnion, subselects, false);
			}
			else {
				// no union: strip the table aliases from the subselects
				subselects = OneToManyVersionedLoader.updateTableAlias(null, subselects);
			}
			String replacementSql;
			if (replacementSelect != null) {
				replacementSql = replacementSelect + lastWhere + byId;
			}
			else {
				whereClause = byId + " and " + subselects;
				//select clause ends with WHERE token
				replacementSql = selectClause + whereClause;
			}
			return super.preprocessSQL(replacementSql, parameters, dialect);
		}
		else {
			throw new IllegalStateException("Union select not parsed at where clause: " + selectClause);
		}
	}


	/**
	 * A querying revision takes precedence over the querying branch. An id that is not a
	 * RevisionKey, or has no branch, gets the latest-in-main-branch clause.
	 */
	String getWhereClause(Serializable id, int batchSize) {
		RevisionKey revisionKey = null;
		BranchHibernateEntity queryingBranch = null;
		RevisionHibernateEntity queryingRevision = null;

		if (id instanceof RevisionKey) {
			revisionKey = (RevisionKey)id;
			queryingBranch = revisionKey.getPersistentQueryingBranch();
			queryingRevision = revisionKey.getQueryingRevision();
		}
		String whereClause;

		if (queryingRevision != null) {
			if ( queryingRevision.getBranch().isMainBranch() ) {
				whereClause = matchingRevisionWhere;
			}
			else {
				whereClause = matchingRevisionOnBranchWhere;
			}
		}
		else if (queryingBranch == null || queryingBranch.isMainBranch()) {
			whereClause = latestInMainBranchWhere;
		}
		else {
			whereClause = latestInChildBranchWhere;
		}

		if (revisionKey != null && revisionKey.includeDeleted()) {
			// we have to suppress the active / deleted detection by removing the check
			whereClause = whereClause.replace("and " + getAliases()[0] + ".DELETED=?", "");
		}

		// The chosen clause is adapted to the batch size before being returned.
		return VersionedEntityLoader.addBatchSizeParameters(whereClause, batchSize);
	}


	String getTargetTableAlias() {
		// The target table alias is always the first loader alias.
		return getAliases()[0];
	}

	String getJoinTableAlias() {
		return joinTableAlias;
	}

	String getOuterJoin() {
		return outerJoin;
	}

}
