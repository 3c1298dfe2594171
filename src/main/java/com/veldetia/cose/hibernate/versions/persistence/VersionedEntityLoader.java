/*
 * Builds one SQL select shared by all versioned loads of an entity, plus four alternative where
 * clauses. Each load picks its where clause from the key's querying branch and revision, rewrites
 * it for the batch size and binds the versioned parameters. The constructor splits each join
 * walker's SQL at the main walker's where string. preprocessSQL then rebuilds select plus the
 * chosen where clause, moving the where clause into each union part when the select is a union.
 * bindVersionedParameterValues binds values in the exact order those where clauses expect, and
 * after a load the requested key's session state is copied to the result.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.entity.RevisionEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.HibernateSecurityUtils;
import com.veldetia.cose.hibernate.versions.BranchHibernateEntity;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.QueryParameters;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.loader.JoinWalker;
import org.hibernate.loader.entity.AbstractEntityLoader;
import org.hibernate.persister.entity.OuterJoinLoadable;
import org.hibernate.sql.InFragment;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.AbstractComponentType;
import org.hibernate.type.BooleanType;
import org.hibernate.type.LongType;
import org.hibernate.type.Type;

/**
 * Loads an entity from the union table result set given a branch and an optional revision.
 * <br><br>
 * The select clause is shared by all loads; the where clause is chosen per load:
 * <ul>
 * <li>a querying revision in the main branch uses the matching revision where clause,
 * <li>a querying revision in a child branch uses the matching revision on branch where clause,
 * <li>a querying child branch without revision uses the latest in child branch where clause,
 * <li>otherwise the latest in main branch where clause is used.
 * </ul>
 * The "DELETED" condition is removed when the key includes deleted entities.
 */
public class VersionedEntityLoader extends AbstractEntityLoader
{
	/**
	 * Placeholder for the id parameters in walker where clauses; addBatchSizeParameters replaces
	 * it with a single ? or an in list.
	 */
	static final String BATCH_IDS = "<batch_ids>";

	private static final BooleanType BOOLEAN_TYPE = new BooleanType();
	private static final LongType LONG_TYPE = new LongType();

	private final String selectClause;
	private final boolean containsUnion;
	/**
	 * How many times the id and branch group is bound, taken from the persister's subclass span as
	 * one per union part; it drops to 1 for latest-in-main-branch loads.
	 */
	private final int unionWhereClauseRepeats;

	private final String latestInMainBranchWhere;
	private final String matchingRevisionWhere;
	private final String latestInChildBranchWhere;
	private final String matchingRevisionOnBranchWhere;
	/**
	 * Set to true on every getWhereClause call; while true, bindParameterValues clears the
	 * optional id and object.
	 */
	private boolean loadByUniqueForeignKey = true;

	/**
	 * Single-id loader over the identifier columns with batch size 1; the false set after the
	 * delegated constructor lasts only until the first query prepares its where clause.
	 */
	public VersionedEntityLoader(OuterJoinLoadable persister, LockMode lockMode, SessionFactoryImplementor factory, LoadQueryInfluencers loadQueryInfluencers) throws MappingException
	{
		this(persister, persister.getIdentifierColumnNames(), persister.getIdentifierType(), 1, lockMode, factory, loadQueryInfluencers);
		loadByUniqueForeignKey = false;
	}

	public VersionedEntityLoader(OuterJoinLoadable persister, String[] uniqueKey, Type uniqueKeyType, int batchSize, LockMode lockMode, SessionFactoryImplementor factory,
			LoadQueryInfluencers loadQueryInfluencers) throws MappingException
	{
		super(persister, uniqueKeyType, factory, loadQueryInfluencers);

		LatestInMainBranchEntityJoinWalker mainWalker = new LatestInMainBranchEntityJoinWalker(persister, uniqueKey, batchSize, lockMode, factory, loadQueryInfluencers);

		String walkerSql = mainWalker.getSQLString();
		// The where string is expected to be the tail of the main walker's SQL, so everything
		// before its position is the shared select clause.
		int index = walkerSql.indexOf(mainWalker.getWhereString());
		if (index < 0) { throw new IllegalStateException(MessageFormat.format("No match for where string \"{0}\" in \"{1}\"", mainWalker.getWhereString(), walkerSql)); }

		selectClause = new String(walkerSql.substring(0, index));

		latestInMainBranchWhere = new String(walkerSql.substring(index));

		// Aliases and persisters of this loader come from the main walker only, so the other
		// walkers must produce the same select part.
		initFromWalker(mainWalker);

		JoinWalker walker = new MatchingRevisionEntityJoinWalker(persister, uniqueKey, batchSize, lockMode, factory, loadQueryInfluencers);
		walkerSql = walker.getSQLString();
		// Because every walker's SQL starts with the same select clause, the same index marks
		// where its where clause begins.
		if (!walkerSql.startsWith(selectClause)) { throw new IllegalStateException(MessageFormat.format("No match for select clause \"{0}\" in \"{1}\"", mainWalker.getWhereString(), walkerSql)); }

		matchingRevisionWhere = new String(walkerSql.substring(index));

		walker = new LatestInChildBranchEntityJoinWalker(persister, uniqueKey, batchSize, lockMode, factory, loadQueryInfluencers);
		walkerSql = walker.getSQLString();
		if (!walkerSql.startsWith(selectClause)) { throw new IllegalStateException(MessageFormat.format("No match for select clause \"{0}\" in \"{1}\"", mainWalker.getWhereString(), walkerSql)); }

		latestInChildBranchWhere = new String(walkerSql.substring(index));

		walker = new MatchingRevisionOnBranchEntityJoinWalker(persister, uniqueKey, batchSize, lockMode, factory, loadQueryInfluencers);
		walkerSql = walker.getSQLString();
		if (!walkerSql.startsWith(selectClause)) { throw new IllegalStateException(MessageFormat.format("No match for select clause \"{0}\" in \"{1}\"", mainWalker.getWhereString(), walkerSql)); }

		matchingRevisionOnBranchWhere = new String(walkerSql.substring(index));

		// A union select needs its where clause moved into each union part, which preprocessSQL
		// does.
		containsUnion = selectClause.contains("union all");
		unionWhereClauseRepeats = ((VersionedDomainObjectTablePerClassPersister) getEntityPersisters()[0]).getSubclassSpan();

		sql = null;
		postInstantiate();
		log.debug("Static select for entity " + entityName + " [" + lockMode + "]: " + getSQLString());
	}

	/**
	 * Unique-key lookups go through the same versioned load with no lock, so the key must also be
	 * a RevisionKey.
	 */
	public Object loadByUniqueKey(final SessionImplementor session, final Object key)
	{
		return load((Serializable) key, null, session, LockOptions.NONE);
	}

	@Deprecated
	public Object load(Serializable id, Object optionalObject, SessionImplementor session) throws HibernateException
	{
		return load(id, optionalObject, session, LockOptions.NONE);
	}

	@Override
	public Object load(Serializable id, Object optionalObject, SessionImplementor session, LockOptions lockOptions)
	{

		RevisionKey revisionKey;
		try
		{
			revisionKey = (RevisionKey) id;
		} catch (ClassCastException ex)
		{
			throw new COSERuntimeException(MessageFormat.format("Expecting a VersionedHibernateEntity.RevisionKey: {0}", id), ex);
		}

		// super.load runs the query; the Loader calls preprocessSQL and bindParameterValues while
		// preparing the statement.
		VersionedHibernateEntity result = (VersionedHibernateEntity) super.load(id, optionalObject, session, lockOptions);

		if (result != null)
		{
			// A deleted row found through a key that includes deleted entities marks that key as
			// undeleting.
			if (result.isDeleted() && revisionKey.includeDeleted())
				revisionKey.setUndeleting(true);

			revisionKey.copySessionTo(result.getRevisionKey());

			if (((DomainObjectTablePerClassPersister) persister).isUsingDataLevelSecurity())
			{
				HibernateSecurityUtils.blockReadIfNecessary(result);
			}
		}
		return result;
	}

	/*
	 * Replaces the static where clause with the one matching the querying branch or revision of the id.
	 */
	@Override
	protected String preprocessSQL(String sql, QueryParameters parameters, Dialect dialect) throws HibernateException
	{
		// Each positional value is one id, so their count is the batch size, and the first id
		// decides the where clause for the whole batch.
		int batchSize = parameters.getFilteredPositionalParameterValues().length;
		Serializable id = (Serializable) parameters.getFilteredPositionalParameterValues()[0];
		String whereClause = getWhereClause(id, batchSize);

		String replacementSql = selectClause + getWhereClause(id, batchSize);

		if (containsUnion)
		{
			String lastWhere = " where ";
			if (!selectClause.endsWith(lastWhere))
				throw new IllegalStateException("Union select not parsed at where clause: " + selectClause);
			// The trailing " where " is cut off so that transferUnionWhereClauses can apply the
			// where clause to each union part; if it returns null, plain concatenation is used
			// below.
			String mainUnion = selectClause.substring(0, selectClause.length() - lastWhere.length());

			replacementSql = OneToManyVersionedLoader.transferUnionWhereClauses(mainUnion, whereClause, true);
		}
		
		if (replacementSql == null)
		{
			replacementSql = selectClause + whereClause;
		}

		return super.preprocessSQL(replacementSql, parameters, dialect);
	}

	private String getWhereClause(Serializable id, int batchSize)
	{

		RevisionKey revisionKey = null;
		BranchHibernateEntity queryingBranch = null;
		RevisionHibernateEntity queryingRevision = null;

		if (id instanceof RevisionKey)
		{
			revisionKey = (RevisionKey) id;
			queryingBranch = revisionKey.getPersistentQueryingBranch();
			queryingRevision = revisionKey.getQueryingRevision();
		}

		loadByUniqueForeignKey = true;

		String whereClause;
		// A querying revision takes precedence over the branch: it picks the main or child
		// revision clause by its own branch. A child branch alone picks the latest-in-child
		// clause. No branch, the main branch or a non-RevisionKey id all use the latest-in-main
		// clause.
		if (queryingRevision != null)
		{
			if (queryingRevision.getBranch().isMainBranch())
				whereClause = matchingRevisionWhere;
			else
				whereClause = matchingRevisionOnBranchWhere;
		} else if (queryingBranch != null && !queryingBranch.isMainBranch())
		{
			whereClause = latestInChildBranchWhere;
		} else
		{
			whereClause = latestInMainBranchWhere;
		}

		// Removing the DELETED condition also removes its ? placeholder;
		// bindVersionedParameterValues matches this by not binding Boolean.FALSE for such keys.
		if (revisionKey != null && revisionKey.includeDeleted())
		{
			// remove the "DELETED=false" clause
			whereClause = whereClause.replace("and " + getAliases()[0] + ".DELETED=?", "");
		}

		return addBatchSizeParameters(whereClause, batchSize);
	}

	protected int bindParameterValues(PreparedStatement statement, QueryParameters queryParameters, int startIndex, SessionImplementor session) throws SQLException
	{
		int bindPosition = bindVersionedParameterValues(statement, queryParameters, startIndex, session, getFactory(), persister.getEntityMetamodel(), false, false,
				unionWhereClauseRepeats);

		Serializable optionalId = queryParameters.getOptionalId();
		// After binding, the optional id and object are cleared for keys without a revision and
		// whenever loadByUniqueForeignKey is set, so the rest of the load runs without them.
		if ((optionalId != null && ((RevisionKey) optionalId).getRevision() == null) || loadByUniqueForeignKey)
		{
			queryParameters.setOptionalId(null);
			queryParameters.setOptionalObject(null);
		}

		return bindPosition;
	}

	/**
	 * Bind order: optionally the key's revision id, querying branch and revision; then querying
	 * branch and revision. Next, per repeat: the ids, requesting branch with querying revision or
	 * 0, each ancestor start as branch and revision, and false unless deleted rows are included.
	 * With joinTargetRevisionId the ids and revision id go inside a single repeat or after all
	 * repeats. Returns the JDBC positions used.
	 */
	static int bindVersionedParameterValues(PreparedStatement statement, QueryParameters queryParameters, int startIndex, SessionImplementor session, SessionFactoryImplementor factory,
			EntityMetamodel entityMetamodel, boolean includeTargetRevisionId, boolean joinTargetRevisionId, int previousWhereClauseRepeats) throws SQLException
	{

		int bindPosition = 0;
		Object[] componentValues = queryParameters.getFilteredPositionalParameterValues();
		Type[] componentTypes = queryParameters.getFilteredPositionalParameterTypes();
		int whereClauseRepeats = previousWhereClauseRepeats;

		List<Object> values = new ArrayList<Object>();
		List<Type> types = new ArrayList<Type>();

		// Only a component id type holding a RevisionKey is accepted; anything else ends in the
		// IllegalStateException below.
		if (componentTypes.length >= 1 && componentTypes[0].isComponentType())
		{
			AbstractComponentType componentType = (AbstractComponentType) componentTypes[0];

			Object componentValue = componentValues[0];

			RevisionKey revisionKey = (RevisionKey) componentValue;
			if (revisionKey.getQueryingBranch() == null)
			{
				throw new COSERuntimeException("Missing querying branch on " + revisionKey);
			}

			// Branch values are bound with the entity's own branch property type, and revision
			// values with the second subtype of the key component.
			int branchIndex = entityMetamodel.getPropertyIndex("branch");
			Type branchType = entityMetamodel.getPropertyTypes()[branchIndex];
			Type revisionType = componentType.getSubtypes()[1];

			BranchHibernateEntity requestingBranch;
			if (revisionKey.getQueryingRevision() != null)
			{
				// An object id of zero or less means the revision or branch has no database row to
				// bind against.
				if (revisionKey.getQueryingRevision().getObjectId() <= 0)
				{
					throw new COSERuntimeException(MessageFormat.format("Querying branch not persisted to database: {0}", revisionKey.getQueryingRevision()));
				}
				requestingBranch = (BranchHibernateEntity) revisionKey.getQueryingRevision().getBranch();
			} else
			{
				requestingBranch = revisionKey.getPersistentQueryingBranch();
				if (requestingBranch.getObjectId() <= 0)
				{
					throw new COSERuntimeException(MessageFormat.format("Querying branch not persisted to database: {0}", requestingBranch));
				}
				// Main-branch loads without a revision bind the repeated group only once, whatever
				// the subclass span.
				if (requestingBranch.isMainBranch())
				{
					whereClauseRepeats = 1;
				}
			}

			List<RevisionEntity> intermediateRevisions = new ArrayList<RevisionEntity>();
			// Walks up from the requesting branch, collecting each starting revision until a
			// branch has none. For example, branch C started at revision r2 of B and B at r1 of a
			// main branch without a start gives [r2, r1].
			BranchHibernateEntity nestedBranch = requestingBranch;
			while (nestedBranch.getStartingRevision() != null)
			{
				intermediateRevisions.add(nestedBranch.getStartingRevision());
				nestedBranch = nestedBranch.getParentBranch();
			}

			if (includeTargetRevisionId)
			{
				values.add(componentType.getPropertyValue(componentValue, 1, session));
				types.add(revisionType);

				values.add(revisionKey.getQueryingBranch());
				types.add(branchType);

				values.add(revisionKey.getQueryingRevision());
				types.add(revisionType);
			}

			values.add(revisionKey.getQueryingBranch());
			types.add(branchType);

			values.add(revisionKey.getQueryingRevision());
			types.add(revisionType);

			// Example with three subclasses, a child branch, no revision, two ids, no join, one
			// ancestor revision and deleted rows excluded: after branch and revision, each of
			// three repeats binds id1, id2, branch, 0, ancestor branch, ancestor revision and
			// false.
			for (int i = 0; i < whereClauseRepeats; i++)
			{
				for (int v = 0; v < componentValues.length; v++)
				{
					componentValue = componentValues[v];
					if (!joinTargetRevisionId)
					{ // Map an id column
						values.add(componentType.getPropertyValue(componentValue, 0, session));
						types.add(componentType.getSubtypes()[0]);
					} else if (whereClauseRepeats == 1)
					{ // Map an id that joins to the key columns
						values.add(componentType.getPropertyValue(componentValue, 0, session));
						types.add(componentType.getSubtypes()[0]);
					}
				}

				if (joinTargetRevisionId && whereClauseRepeats == 1)
				{ // Map the revision id joined to the key columns.
					// componentValue still holds the last id from the loop above, so the revision
					// id is taken from the last key in the batch.
					values.add(componentType.getPropertyValue(componentValue, 1, session));
					types.add(componentType.getSubtypes()[1]);
				}

				if (revisionKey.getQueryingRevision() != null)
				{
					values.add(requestingBranch);
					types.add(branchType);

					values.add(revisionKey.getQueryingRevision());
					types.add(revisionType);
				} else
				{
					values.add(requestingBranch);
					types.add(branchType);

					// Without a querying revision, a long 0 fills the revision slot.
					values.add(Long.valueOf(0));
					types.add(LONG_TYPE);
				}

				for (RevisionEntity intermediateRevision : intermediateRevisions)
				{
					values.add(intermediateRevision.getBranch());
					types.add(branchType);

					values.add(intermediateRevision);
					types.add(revisionType);
				}

				if (!revisionKey.includeDeleted())
				{
					values.add(Boolean.FALSE);
					types.add(BOOLEAN_TYPE);
				}
			}

			if (joinTargetRevisionId && whereClauseRepeats > 1)
			{
				for (int v = 0; v < componentValues.length; v++)
				{
					componentValue = componentValues[v];
					values.add(componentType.getPropertyValue(componentValue, 0, session));
					types.add(componentType.getSubtypes()[0]);
				}

				values.add(componentType.getPropertyValue(componentValue, 1, session));
				types.add(componentType.getSubtypes()[1]);
			}

			int span = 0;
			// Each value binds at startIndex plus the columns already used, since one type may
			// span several columns.
			for (int i = 0; i < values.size(); i++)
			{
				Type type = types.get(i);
				type.nullSafeSet(statement, values.get(i), startIndex + span, session);
				span += type.getColumnSpan(factory);
			}
			bindPosition += span;
		} else
		{
			throw new IllegalStateException("OneToManyBranchLoader.bindParameterValues() - expecting ComponentType for foreign key: " + Arrays.toString(componentTypes));
		}

		return bindPosition;
	}

	/**
	 * The where clause must contain BATCH_IDS, and for more than one id it must appear as
	 * =<batch_ids>. Example: batchSize 3 turns =<batch_ids> into an in list of three ?
	 * placeholders, while batchSize 1 leaves =?.
	 */
	static String addBatchSizeParameters(String whereClause, int batchSize)
	{

		String whereClauseWithParameters;
		if (batchSize == 1)
		{
			whereClauseWithParameters = whereClause.replace(BATCH_IDS, "?");
		} else
		{
			InFragment inClause = new InFragment().setColumn("");
			for (int i = 0; i < batchSize; i++)
			{
				inClause.addValue("?");
			}
			whereClauseWithParameters = whereClause.replace("=" + BATCH_IDS, inClause.toFragmentString());
		}

		return whereClauseWithParameters;
	}

	/**
	 * Returns a new array on each call, so a caller can change it without affecting other callers.
	 */
	static String[] getLatestInBranchColumns()
	{
		return new String[] { "BRANCH_ID", "LATEST_IN_BRANCH", "DELETED" };
	}
}
