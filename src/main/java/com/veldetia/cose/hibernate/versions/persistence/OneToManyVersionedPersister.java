/*
 * Extends Hibernate's one-to-many collection persister so that keys and elements are read with two
 * extra columns, the querying branch and querying revision, which RevisionKeyComponentType sets on
 * the revision key. createCollectionInitializer builds the single-key loader that
 * getAppropriateInitializer and generateSQLString then reuse. getAppropriateInitializer allows
 * batch loading only when the key's versioning session permits it. readElement hands the owner's
 * session to each loaded element. The generate methods build plain SQL selects over the element
 * table for one owner key.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.exceptions.COSERuntimeException;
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
import org.hibernate.persister.collection.OneToManyPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.sql.Alias;
import org.hibernate.sql.Select;
import org.hibernate.sql.SelectFragment;
import org.hibernate.type.Type;
import org.hibernate.util.ArrayHelper;
import org.hibernate.util.PropertiesHelper;

public class OneToManyVersionedPersister extends OneToManyPersister implements COSECollectionPersister {

	private final String queryingBranchAlias;
	private final String queryingRevisionAlias;
	/**
	 * Look-ahead handed to VersionedBatchingCollectionInitializer; it comes from
	 * cose.batch_fetch_size_look_ahead, or the HibernateDomainManagerFactory default when that
	 * property is absent.
	 */
	private final int batchFetchSizeLookAhead;
	/**
	 * Set in createCollectionInitializer; getAppropriateInitializer and generateSQLString use it
	 * directly, so they rely on that method having run.
	 */
	private OneToManyVersionedLoader singleBatchLoader;
	
	public OneToManyVersionedPersister(Collection collection, CollectionRegionAccessStrategy cacheAccessStrategy,
			Configuration cfg, SessionFactoryImplementor factory)
			throws MappingException, CacheException {
		super(collection, cacheAccessStrategy, cfg, factory);
		Column queryingBranchColumn = new Column("QB");
		this.queryingBranchAlias = queryingBranchColumn.getAlias(getDialect(), collection.getOwner().getRootTable());
		Column queryingRevisionColumn = new Column("QR");
		this.queryingRevisionAlias = queryingRevisionColumn.getAlias(getDialect(), collection.getOwner().getRootTable());
		getElementType().getReturnedClass();
		batchFetchSizeLookAhead = PropertiesHelper.getInt("cose.batch_fetch_size_look_ahead", cfg.getProperties(), HibernateDomainManagerFactory.DEFAULT_BATCH_FETCH_SIZE_LOOK_AHEAD);
	}

	/**
	 * Keys are typed with the element persister's identifier type rather than the type Hibernate
	 * derives for the collection key.
	 */
	@Override
	public Type getKeyType() {
		return getElementPersister().getIdentifierType();
	}

	/**
	 * Appends the querying branch and revision aliases after the natural key aliases before
	 * suffixing, giving the natural span plus two names that RevisionKeyComponentType.nullSafeGet
	 * expects. With key aliases k0 and k1, the result is suffixed k0, k1, QB alias and QR alias.
	 * The two fixed slots match EXTRA_COLUMNS.
	 */
	@Override
	public String[] getKeyColumnAliases(String suffix) {
		String[] naturalKeyColumnAliases = keyColumnAliases;
		String[] expandedKeyColumnAliases = Arrays.copyOf(naturalKeyColumnAliases, naturalKeyColumnAliases.length + RevisionKeyComponentType.EXTRA_COLUMNS);
		expandedKeyColumnAliases[naturalKeyColumnAliases.length] = queryingBranchAlias;
		expandedKeyColumnAliases[naturalKeyColumnAliases.length + 1] = queryingRevisionAlias;
		return new Alias(suffix).toAliasStrings(expandedKeyColumnAliases);
	}

	@Override
	public String[] getElementColumnAliases(String suffix) {
		String[] naturalElementColumnAliases = elementColumnAliases;
		String[] expandedElementAliases = Arrays.copyOf(naturalElementColumnAliases, naturalElementColumnAliases.length + RevisionKeyComponentType.EXTRA_COLUMNS);
		expandedElementAliases[naturalElementColumnAliases.length] = queryingBranchAlias;
		expandedElementAliases[naturalElementColumnAliases.length + 1] = queryingRevisionAlias;
	    return new Alias(suffix).toAliasStrings(expandedElementAliases);
	}
	
	/**
	 * Only the first key column is read from the table. The second key column and the querying
	 * branch and revision are parameter markers, so every row returns the values the caller binds,
	 * in that order.
	 */
	protected SelectFragment generateSelectFragment(String alias, String columnSuffix) {
		String parameterMarker = "?";
		if (DB2Dialect.class.isAssignableFrom(getDialect().getClass())) { // DB2 gets an explicit type for the parameter markers
			parameterMarker = "CAST(? AS BIGINT)"; 
		}
		if (keyColumnNames.length != 2) { throw new IllegalStateException("OneToManyVersionedPersister.generateSelectFragment() - expecting two part foreign key: "+Arrays.toString(keyColumnNames)); }
		SelectFragment selectFragment = new SelectFragment();
		selectFragment.setSuffix(columnSuffix);
		selectFragment.addColumn(alias, keyColumnNames[0], keyColumnAliases[0]);
		selectFragment.addFormula(alias, parameterMarker, keyColumnAliases[1]);
		selectFragment.addFormula(alias, parameterMarker, queryingBranchAlias);
		selectFragment.addFormula(alias, parameterMarker, queryingRevisionAlias);
		return selectFragment;
	}

	protected CollectionInitializer createCollectionInitializer(LoadQueryInfluencers loadQueryInfluencers)	throws MappingException {
		// With batchSize above 1, every size from ArrayHelper.getBatchSizes is mapped to this same
		// loader. Otherwise the loader itself is the initializer.
		singleBatchLoader = new OneToManyVersionedLoader(this, 1,  getFactory(), loadQueryInfluencers);
		if (batchSize>1) {
			int[] batchSizesToCreate = ArrayHelper.getBatchSizes(batchSize);
			Loader[] loadersToCreate = new Loader[batchSizesToCreate.length];
			for (int i=0; i < batchSizesToCreate.length; i++) {
				loadersToCreate[i] = singleBatchLoader;
			}
			return new VersionedBatchingCollectionInitializer(this, batchSizesToCreate, batchFetchSizeLookAhead, loadersToCreate, false);
		}
		return singleBatchLoader;
	}

	/**
	 * Keys that are not a RevisionKey always get the single-key loader. A RevisionKey with no
	 * versioning session fails with IllegalStateException before any loader is chosen.
	 */
	@Override
	protected CollectionInitializer getAppropriateInitializer(Serializable key, SessionImplementor session) {
		if (key instanceof RevisionKey) { // only sessions that allow batching use the batching initializer
			RevisionKey revisionKey = (RevisionKey)key;
			if (revisionKey.getVersioningSession()==null) {
				throw new IllegalStateException(MessageFormat.format("Versioning session not found on revision key {0}", revisionKey));
			}
			if (revisionKey.getVersioningSession().isAllowBatching()) {
				return super.getAppropriateInitializer(key, session);
			}
		}
		return singleBatchLoader;
	}
	
	/**
	 * Proxies are unwrapped so that the owner's session reaches the real entity's revision key,
	 * and the unwrapped entity is what gets returned. The copy happens only when owner and element
	 * are both versioned. A runtime failure is rethrown as COSERuntimeException.
	 */
	@Override
	public Object readElement(ResultSet rs, Object owner, String[] aliases, SessionImplementor session) throws HibernateException, SQLException {
		Object targetEntity = super.readElement(rs, owner, aliases, session);
		if (targetEntity instanceof HibernateProxy) {
			targetEntity = ((HibernateProxy)targetEntity).getHibernateLazyInitializer().getImplementation();
		}
		if (targetEntity instanceof VersionedHibernateEntity && owner instanceof VersionedHibernateEntity) {
			VersionedHibernateEntity versionedTarget = (VersionedHibernateEntity)targetEntity;
			VersionedHibernateEntity versionedOwner = (VersionedHibernateEntity)owner;
			try {
				versionedOwner.getRevisionKey().copySessionTo(versionedTarget.getRevisionKey());
			} catch (RuntimeException ex) {
				throw new COSERuntimeException(MessageFormat.format("Failed to associate {0} with domain manager: {1}", versionedTarget, ex));
			}
		}
		return targetEntity;
	}

	public String generateGetElementIdsString(RevisionKey ownerKey, SessionImplementor session) {
		return generateSQLString(new String[]{"OBJECT_ID", "REVISION_ID", "DELETED"}, ownerKey, session);
	}

	public String generateGetElementDiscrepanciesAndStaleString(RevisionKey ownerKey, SessionImplementor session) {
		return generateSQLString(new String[]{"OBJECT_ID", "REVISION_ID", "LOCAL_DISCREPANCY_STATUS", "PLANNED_DISCREPANCY_STATUS", "STALE"}, ownerKey, session);
	}

	/**
	 * Columns are qualified with the single loader's alias, so OBJECT_ID and REVISION_ID with
	 * alias a give "a.OBJECT_ID, a.REVISION_ID". The where clause is the loader's clause for this
	 * owner key at a batch size of 1.
	 */
	private String generateSQLString(String[] columnNames, RevisionKey ownerKey, SessionImplementor session) {
		getAppropriateInitializer(ownerKey, session);
		OneToManyVersionedLoader loader = singleBatchLoader;
		String alias = loader.getAlias();
		StringBuilder sb = new StringBuilder();
		for (String columnName : columnNames) {
			if (sb.length()>0) {
				sb.append(", ");
			}
			sb.append(alias).append(".").append(columnName);
		}
		String associatedTableName = ((Joinable)getElementPersister()).getTableName();
		String whereClause = loader.getWhereClause(ownerKey, 1);
		String replacementSql = OneToManyVersionedLoader.transferUnionWhereClauses(associatedTableName, whereClause, true);
		
		Select select = new Select(getDialect());
		select.setSelectClause(sb.toString());
		// Non-null replacement SQL becomes the from clause under the alias and carries the
		// conditions itself, so no separate where clause is added.
		if (replacementSql!=null) {
			select.setFromClause(replacementSql, alias);
		} else {
			select.setFromClause(associatedTableName, alias);
			select.setWhereClause(whereClause);
		}
		return select.toStatementString();
	}
}
