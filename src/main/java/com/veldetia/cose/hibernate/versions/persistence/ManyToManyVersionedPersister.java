/*
 * Persists and loads many-to-many collections whose keys carry branch and revision context. Key
 * and element alias arrays are widened with two extra querying branch and revision columns. The
 * select fragment reads only the first key column and fills the rest from parameter markers.
 * createCollectionInitializer builds one ManyToManyVersionedLoader that later calls depend on,
 * either batched or alone. Loaded elements inherit the owner's versioning session, and the same
 * loader's where clause also drives the ad-hoc id and status queries.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.HibernateDomainManagerFactory;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.cache.CacheException;
import org.hibernate.cache.access.CollectionRegionAccessStrategy;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.loader.Loader;
import org.hibernate.loader.collection.CollectionInitializer;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.persister.collection.BasicCollectionPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.sql.Alias;
import org.hibernate.sql.Select;
import org.hibernate.sql.SelectFragment;
import org.hibernate.type.Type;
import org.hibernate.util.ArrayHelper;
import org.hibernate.util.PropertiesHelper;

/**
 * Versioning collection persister addressing Many - to - Many relationships.
 */
public class ManyToManyVersionedPersister extends BasicCollectionPersister implements COSECollectionPersister {

	/**
	 * Alias of the extra querying branch column in the result set
	 */
	private final String queryingBranchAlias;

	/**
	 * Alias of the extra querying revision column in the result set
	 */
	private final String queryingRevisionAlias;

	/**
	 * Read from a configuration property, defaulting to half the collection batch size but at
	 * least 1: a batchSize of 10 gives 5, and 1 gives max(0, 1) = 1.
	 */
	private final int manyToManyBatchFetchSize;
	/**
	 * Passed unchanged to VersionedBatchingCollectionInitializer when batching is enabled.
	 */
	private final int batchFetchSizeLookAhead;
	/**
	 * Null until createCollectionInitializer runs; getAppropriateInitializer and generateSQLString
	 * both rely on it being set.
	 */
	private ManyToManyVersionedLoader singleBatchLoader;


	public ManyToManyVersionedPersister(Collection collection,
			CollectionRegionAccessStrategy cacheAccessStrategy,
			Configuration cfg, SessionFactoryImplementor factory)
			throws MappingException, CacheException {
		super(collection, cacheAccessStrategy, cfg, factory);


		final Column queryingBranchColumn = new Column("QB");
		// Column.getAlias against the owner's root table yields the dialect-legal alias used for
		// this extra result column.
		queryingBranchAlias = queryingBranchColumn.getAlias(getDialect(), collection.getOwner().getRootTable());

		final Column queryingRevisionColumn = new Column("QR");
		queryingRevisionAlias = queryingRevisionColumn.getAlias(getDialect(), collection.getOwner().getRootTable());


		getElementType().getReturnedClass();

		// Example: with batchSize 3, 3 / 2 is 1 and the default stays 1, so no batching
		// initializer is built.
		manyToManyBatchFetchSize = PropertiesHelper.getInt("cose.default_many_to_many_batch_fetch_size", cfg.getProperties(), Math.max(batchSize / 2, 1));
		batchFetchSizeLookAhead = PropertiesHelper.getInt("cose.batch_fetch_size_look_ahead", cfg.getProperties(),
				HibernateDomainManagerFactory.DEFAULT_BATCH_FETCH_SIZE_LOOK_AHEAD
			);

	}

	@Override
	public Type getKeyType() {
		// Reports the element entity's identifier type, so owner keys are handled with the same
		// identifier type as the elements.
		return getElementPersister().getIdentifierType();
	}

    @Override
	public String[] getKeyColumnAliases(String suffix) {
		//look in the superclass:
		final String[] naturalKeyColumnAliases = this.keyColumnAliases;
		// The two slots right after the natural aliases take the branch and revision aliases. With
		// two extra columns, natural [k0, k1] becomes [k0, k1, branch, revision].
		final String[] expandedKeyColumnAliases = Arrays.copyOf(naturalKeyColumnAliases, naturalKeyColumnAliases.length + RevisionKeyComponentType.EXTRA_COLUMNS);
		expandedKeyColumnAliases[naturalKeyColumnAliases.length] = queryingBranchAlias;
		expandedKeyColumnAliases[naturalKeyColumnAliases.length+1] = queryingRevisionAlias;
		// Alias(suffix) appends the suffix to every entry, matching how the superclass suffixes
		// its own aliases.
		return new Alias(suffix).toAliasStrings(expandedKeyColumnAliases);
	}

	@Override
	public String[] getElementColumnAliases(String suffix) {
		//look in the superclass:
		final String[] naturalElementColumnAliases = this.elementColumnAliases;
		// Elements get the same two extra aliases as keys, so both readings of a row see the
		// branch and revision columns.
		final String[] expandedElementAliases = Arrays.copyOf(naturalElementColumnAliases, naturalElementColumnAliases.length + RevisionKeyComponentType.EXTRA_COLUMNS);
		expandedElementAliases[naturalElementColumnAliases.length] = queryingBranchAlias;
		expandedElementAliases[naturalElementColumnAliases.length+1] = queryingRevisionAlias;

		return new Alias(suffix).toAliasStrings(expandedElementAliases);
	}

    /**
     * Selects the first key column and parameter markers for the second key column
     * and the querying branch and revision columns.
     */
	@Override
	protected SelectFragment generateSelectFragment(String alias, String columnSuffix) {
		String param = "?";
		// DB2 rejects untyped parameter markers in a select list, so the marker is given a BIGINT
		// type.
		if ( DB2Dialect.class.isAssignableFrom(getDialect().getClass()) ) {
			param = "CAST(? AS BIGINT)";
		}
		// Both key columns are addressed by index below, so any other key width is refused.
		if ( keyColumnNames.length != 2) {
			throw new IllegalStateException("ManyToManyVersionedPersister.generateSelectFragment() - expecting two part foreign key: " + Arrays.toString(keyColumnNames));
		}
		SelectFragment frag = new SelectFragment();
		frag.setSuffix(columnSuffix);

		// Only the first key column comes from the table. The second key part, branch and revision
		// appear as parameter markers and so echo bound values back into each row.
		frag.addColumn(alias, keyColumnNames[0], keyColumnAliases[0]);
		frag.addFormula(alias, param, keyColumnAliases[1]);
		frag.addFormula(alias, param, queryingBranchAlias);
		frag.addFormula(alias, param, queryingRevisionAlias);

		return frag;
	}


	@Override
	protected CollectionInitializer createCollectionInitializer(
			LoadQueryInfluencers loadQueryInfluencers) {
		// One loader with batch size 1 is built every time and kept for later calls.
		singleBatchLoader = new ManyToManyVersionedLoader(this, 1, getFactory(), loadQueryInfluencers);
        if (manyToManyBatchFetchSize > 1) {
        	int[] batchSizesToCreate = ArrayHelper.getBatchSizes(manyToManyBatchFetchSize);
        	// Every batch size maps to the same loader, because its preprocessSQL rebuilds the
        	// where part from the actual number of positional parameters on each call.
        	Loader[] loadersToCreate = new Loader[batchSizesToCreate.length];
        	// every batch size shares the single batch loader
        	for (int i = 0; i < loadersToCreate.length; i++) {
        		loadersToCreate[i] = singleBatchLoader;
        	}

        	return new VersionedBatchingCollectionInitializer(this, batchSizesToCreate, batchFetchSizeLookAhead, loadersToCreate, true);
        }
        else {
        	// With a fetch size of 1 the single loader serves all loads directly.
        	return singleBatchLoader;
        }
	}

	@Override
	protected CollectionInitializer getAppropriateInitializer(Serializable key,
			SessionImplementor session) {
		if (key instanceof RevisionKey) {
			RevisionKey revisionKey = (RevisionKey)key;
			if (revisionKey.getVersioningSession() == null) {
				// A revision key without a versioning session fails fast, since its batching
				// permission cannot be read.
				throw new IllegalStateException(MessageFormat.format("Versioning session not found on revision key {0}", revisionKey));
			}

			// batch only when the versioning session allows it
			if ( revisionKey.getVersioningSession().isAllowBatching() ) {
				// Only here may the superclass pick a batching initializer; other keys and
				// sessions fall through to the single loader.
				return super.getAppropriateInitializer(key, session);
			}
		}
		return singleBatchLoader;
	}

	/**
	 * Copies the owner's versioning session onto the revision key of the loaded element.
	 */
	@Override
	public Object readElement(ResultSet rs, Object owner, String[] aliases,
			SessionImplementor session) throws HibernateException, SQLException {
		Object targetEntity = super.readElement(rs, owner, aliases, session);

		// unwrap the proxy to the real entity
		if (targetEntity instanceof HibernateProxy) {
			// The real entity is used so the session copy lands on it, and it is what gets
			// returned.
			targetEntity = ((HibernateProxy)targetEntity).getHibernateLazyInitializer().getImplementation();
		}

		// propagate the owner's session to the target entity
		if (targetEntity instanceof VersionedHibernateEntity && owner instanceof VersionedHibernateEntity) {
			VersionedHibernateEntity versionedTarget = (VersionedHibernateEntity)targetEntity;
			VersionedHibernateEntity versionedOwner = (VersionedHibernateEntity)owner;
			// The owner's revision key copies its session onto the element's key, so the element
			// is read in the owner's context.
			versionedOwner.getRevisionKey().copySessionTo(versionedTarget.getRevisionKey());
		}
		return targetEntity;
	}


	@Override
	public String generateGetElementIdsString(RevisionKey ownerKey, SessionImplementor session) {
		// Lists each element's id, revision and deleted flag for the given owner key.
		return generateSQLString(new String[] {"OBJECT_ID", "REVISION_ID", "DELETED"}, ownerKey, session);
	}

	@Override
	public String generateGetElementDiscrepanciesAndStaleString(RevisionKey ownerKey, SessionImplementor session) {
		// Same query shape, but selecting discrepancy statuses and the stale flag instead.
		return generateSQLString(new String[] {"OBJECT_ID", "REVISION_ID", "LOCAL_DISCREPANCY_STATUS", "PLANNED_DISCREPANCY_STATUS", "STALE"},
				ownerKey, session);
	}

    private String generateSQLString(String[] columnNames, RevisionKey ownerKey, SessionImplementor session) {
        // get loader
		this.getAppropriateInitializer(ownerKey, session);
		// The single-batch loader is used regardless of batching, matching the batch size of 1
		// requested below.
		ManyToManyVersionedLoader loader = singleBatchLoader;
		String joinTableAlias = loader.getJoinTableAlias();
		String targetTableAlias = loader.getTargetTableAlias();

        // create the select clause
		StringBuilder sb = new StringBuilder();
		for (String columnName : columnNames) {
	        if (sb.length() > 0) {
	            sb.append(", ");
	        }
			sb.append(targetTableAlias).append(".").append(columnName);
		}

		// Picks the where part from the owner key's branch and revision, drops the DELETED check
		// when deleted rows are wanted, and expands batch parameters for one key.
		String whereClause = loader.getWhereClause(ownerKey, 1);
		// Table aliases are stripped, as the loader does for non-union selects.
		whereClause = OneToManyVersionedLoader.updateTableAlias(null, whereClause);

    	Select select = new Select(getDialect());
		select.setSelectClause(sb.toString());
		// The join table keeps the loader's alias, so the outer join to the target table and the
		// selected target columns resolve against it.
		select.setFromClause(getTableName() + " " + joinTableAlias);
        select.setOuterJoins(loader.getOuterJoin(), "");
		select.setWhereClause(whereClause);

        return select.toStatementString();
    }


}
