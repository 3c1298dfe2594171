/*
 * Persists versioned domain entities for Hibernate union-subclass mappings, where each row is one
 * revision of an object identified by a RevisionKey that carries branch, revision and
 * versioning-session state. Loads select the querying branch and revision back with each
 * identifier. A refresher can register a hydrated entity later, once its querying context is
 * known. Update, delete and insert first stamp the previous revision row with latestInBranch and a
 * new lock version, and insert defers references to rows not yet written into a queued update.
 * Flags and pending actions on each RevisionKey are the shared state that orders these steps.
 * Dirty checking adds version hashes, discrepancy statuses and data-level permission checks.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.configuration.COSEConfiguration;
import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.ObjectLockedException;
import com.veldetia.cose.exceptions.PermissionDeniedException;
import com.veldetia.cose.hibernate.HibernateDomainManagerFactory;
import com.veldetia.cose.hibernate.HibernateEntity;
import com.veldetia.cose.hibernate.LockUtils;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.TimesTenDialect;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.utils.HibernateDomainObjectUtils;
import com.veldetia.cose.hibernate.utils.NullEntityTuplizer;
import com.veldetia.cose.hibernate.utils.WrappedMapping;
import com.veldetia.cose.hibernate.utils.WrappedTable;
import com.veldetia.cose.hibernate.versions.VersioningSession;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;
import com.veldetia.cose.model.DirtyHashProperty;
import com.veldetia.cose.model.DiscrepancyVersionHashEvent;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.StaleStatus;
import com.veldetia.cose.security.PermissionAction;
import com.veldetia.cose.security.PermissionBuilder;
import com.veldetia.cose.security.PermissionUtilities;
import com.veldetia.cose.utils.DomainObjectUtils;
import com.veldetia.cose.utils.UORParamString;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Lock;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.EntityMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MappingException;
import org.hibernate.action.EntityInsertAction;
import org.hibernate.action.EntityUpdateAction;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.EntityKey;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.Status;
import org.hibernate.engine.TwoPhaseLoad;
import org.hibernate.engine.Versioning;
import org.hibernate.event.EventSource;
import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PreLoadEvent;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.loader.Loader;
import org.hibernate.loader.entity.AbstractEntityLoader;
import org.hibernate.loader.entity.UniqueEntityLoader;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UnionSubclass;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Loadable;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.sql.Alias;
import org.hibernate.sql.SelectFragment;
import org.hibernate.sql.Update;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.CompositeType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.EntityType;
import org.hibernate.type.ForeignKeyDirection;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.Type;
import org.hibernate.util.ArrayHelper;
import org.hibernate.util.PropertiesHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor rewrites the mapping before the superclass reads it. The branch part of the
 * identifier type can only be configured once postConstruct has finished.
 */
public class VersionedDomainObjectTablePerClassPersister extends DomainObjectTablePerClassPersister {

    /**
     * Becomes true only at the end of postConstruct. Until then getIdentifierType leaves the
     * branch type unset and postConstruct fills it in, so the branch property type is looked up
     * only after post-construction.
     */
    private boolean postConstructed = false;
    /**
     * Created lazily by getIdentifierType from the superclass's composite identifier type and
     * reused afterwards; its branch type comes from the branch property.
     */
    private RevisionKeyComponentType identifierType;
    /**
     * Dialect-fitted alias of a pseudo column QB derived against the root table. With a suffix it
     * is appended to the identifier aliases and names the querying-branch value echoed back by
     * identifierSelectFragment.
     */
    private final String queryingBranchAlias;
    /**
     * Same as queryingBranchAlias but for the QR pseudo column, the second extra identifier alias,
     * which carries the querying revision.
     */
    private final String queryingRevisionAlias;
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionedDomainObjectTablePerClassPersister.class);
    /**
     * Prebuilt by generateUpdatePreviousString in the constructor. updatePreviousVersion passes it
     * to the superclass update so that only the lock version and latestInBranch of the previous
     * revision row are written.
     */
    private final String updatePreviousVersionSql;
    /**
     * Index of latestInBranch in the property arrays; generateUpdatePreviousString requires it to
     * be greater than the version property index.
     */
    private final int latestInBranchPropertyIndex;
    /**
     * Number of SELECTs joined by " union all " in the table name; a union over two subclass
     * tables gives 2 and a plain table name gives 1.
     */
    private final int subclassSpan;
    /**
     * Entity batch fetch size from the mapping, or the factory default when the mapping leaves it
     * at -1. createLoaders builds a batching loader only when this exceeds 1.
     */
    private final int batchSize;
    /**
     * Look-ahead value handed to the batching loader, read from cose.batch_fetch_size_look_ahead
     * with a default from HibernateDomainManagerFactory.
     */
    private final int batchFetchSizeLookAhead;
    /**
     * Loader used for non-batched loads; when batching is enabled it also fills every batch size
     * slot of the batching loader.
     */
    private VersionedEntityLoader singleEntityLoader;
    /**
     * Either a VersionedBatchingEntityLoader over the single loader or, when batchSize is 1 or
     * less, the single loader itself.
     */
    private UniqueEntityLoader batchingEntityLoader;
    /**
     * Used by calculateEntityHash to turn revision objects into ids.
     */
    DomainObjectUtils domainObjectUtils = new HibernateDomainObjectUtils();

    /**
     * Versioning metadata properties. In findDirty a dirty property from this list never counts as
     * an explicit change needing update permission. A dirty property that the hash ignores forces
     * a discrepancy check only if it is outside this list or also in DISCREPANCY_PROPERTIES.
     */
    private static final List<String> VERSION_PROPERTIES = Collections.unmodifiableList(new ArrayList<String>(
            Arrays.asList("branch", "deleted", "latestInBranch", "revision", "localDiscrepancyStatus", "plannedDiscrepancyStatus", "lockVersion",
                    "closed", "stale", "versionHash", "versionHUR", "discrepantChildCount", "staleChildCount")));

    /**
     * Subset of VERSION_PROPERTIES that still forces a discrepancy check in findDirty when it is
     * dirty but ignored by the hash calculation.
     */
    private static final List<String> DISCREPANCY_PROPERTIES = Collections.unmodifiableList(new ArrayList<String>(
            Arrays.asList("localDiscrepancyStatus", "plannedDiscrepancyStatus", "closed", "stale", "versionHash", "versionHUR", "discrepantChildCount",
                    "staleChildCount")));

    /**
     * Read in postConstruct from cose.versioning.allow_snapshots, default false, before the
     * superclass post-construction runs. When false, generateSnapshotSelectString yields no SQL
     * and isTransient rejects unknown non-deleted versioned entities.
     */
    private boolean allowSnapshots;

    /**
     * Fixes per-instance values that later calls rely on: the QB and QR aliases, the
     * latestInBranch index and previous-version SQL, the subclass span and the batch settings.
     */
    public VersionedDomainObjectTablePerClassPersister(PersistentClass persistentClass, EntityRegionAccessStrategy cacheAccessStrategy,
            SessionFactoryImplementor factory, Mapping mapping) throws HibernateException {
        // The persistent class is adjusted by static helpers before the superclass constructor
        // reads it: the MAP tuplizer is replaced, the node name cleared, and a union subclass
        // table wrapped in OptimizedTable. They are static because instance code cannot run before
        // super().
        super(addOptimizedTable(dropUnusedEntityModes(persistentClass)), cacheAccessStrategy, factory, mapping);

        Dialect dialect = getFactory().getDialect();

        // QB and QR are not mapped columns; Column is used only to derive aliases that fit the
        // dialect's alias rules for the root table.
        Column queryingBranchColumn = new Column("QB");
        queryingBranchAlias = queryingBranchColumn.getAlias(dialect, persistentClass.getRootTable());

        Column queryingRevisionColumn = new Column("QR");
        queryingRevisionAlias = queryingRevisionColumn.getAlias(dialect, persistentClass.getRootTable());

        // Walks every property in the closure once so later getPropertyIndex lookups hit the
        // cache; the loop below does the same for the returned classes of the property types.
        Iterator<Property> propertyClosureIterator = persistentClass.getPropertyClosureIterator();
        while (propertyClosureIterator.hasNext()) {
            Property property = propertyClosureIterator.next();
            String propertyName = property.getName();
            getPropertyIndex(propertyName); // caches value being returned
        }

        for (Type type : getPropertyTypes()) {
            type.getReturnedClass(); // caches return class to avoid reflection
        }
        
        // Must be resolved before generateUpdatePreviousString runs, because that method reads
        // this field.
        latestInBranchPropertyIndex = getPropertyIndex("latestInBranch");

        // Needs the single-table mapping and the index above, and throws
        // UnsupportedOperationException or IllegalStateException otherwise, so a mapping it cannot
        // handle fails during construction.
        updatePreviousVersionSql = generateUpdatePreviousString();
        
        subclassSpan = getTableName().split(" union all ").length;
        
        // -1 means the mapping sets no batch size, so the factory-wide default batch fetch size
        // applies instead.
        int batch = persistentClass.getBatchSize();
        if (batch == -1) {
            batch = factory.getSettings().getDefaultBatchFetchSize();
        }

        batchSize = batch;
        batchFetchSizeLookAhead = PropertiesHelper.getInt("cose.batch_fetch_size_look_ahead", factory.getProperties(), HibernateDomainManagerFactory.DEFAULT_BATCH_FETCH_SIZE_LOOK_AHEAD);
    }

    /**
     * This method adds "allowSnapshots" checking
     */
    @Override
    protected String generateSnapshotSelectString() {
        // Returning null means no snapshot select SQL is built. allowSnapshots must already be set
        // when this is called; postConstruct sets it before calling the superclass.
        if (allowSnapshots) {
            return super.generateSnapshotSelectString();
        } else {
            return null;
        }
    }

    /**
     * This method adds "allowSnapshots" checking and better exception messages
     */
    @Override
    public Boolean isTransient(Object entity, SessionImplementor session) throws HibernateException {
        // The superclass returns null when it cannot decide, and only that case is changed, only
        // for versioned entities with snapshots disallowed. A non-deleted one is rejected with a
        // message naming the property to enable. A deleted one is reported as not transient.
        Boolean result = super.isTransient(entity, session);
        if (result == null && !allowSnapshots && entity instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity versionedEntity = (VersionedHibernateEntity) entity;
            if (!versionedEntity.isDeleted()) {
                throw new COSERuntimeException(MessageFormat.format("Entity not known to current session - {0}: {1}\n- either determine how this object " +
                        "was passed into COSE, or set \"{2}\" to \"true\" for the COSE realm",
                        versionedEntity.getRevisionKey(), entity, "cose.versioning.allow_snapshots"));
            } else {
                return Boolean.FALSE;
            }
        } else {
            return result;
        }
    }

    /**
     * Clears the node name and registers NullEntityTuplizer as the MAP-mode tuplizer; the class is
     * modified in place and returned so it can be passed straight to addOptimizedTable.
     */
    private static PersistentClass dropUnusedEntityModes(PersistentClass persistentClass) {
        persistentClass.setNodeName(null);
        persistentClass.addTuplizer(EntityMode.MAP, NullEntityTuplizer.class.getName());
        return persistentClass;
    }

    /**
     * Only union subclasses get the wrapper. An already wrapped table is left alone, so a
     * persistent class seen twice is not wrapped twice. OptimizedTable answers containsColumn from
     * a cached set.
     */
    private static PersistentClass addOptimizedTable(PersistentClass persistentClass) {
        if (persistentClass instanceof UnionSubclass) {
            Table table = persistentClass.getTable();
            if (!(table instanceof OptimizedTable)) {
                Table optimizedTable = new OptimizedTable(table);
                ((UnionSubclass) persistentClass).setTable(optimizedTable);
            }
        }
        return persistentClass;
    }

    /**
     * Reads allowSnapshots first, then runs the superclass post-construction with a mapping whose
     * referenced-property lookup is overridden, and finally completes the identifier type and
     * marks construction done.
     */
    @Override
    protected void postConstruct(Mapping mapping) throws MappingException {
        String propertyValue = getFactory().getProperties().getProperty("cose.versioning.allow_snapshots");
        allowSnapshots = COSEConfiguration.isTrue(propertyValue, false);

        // Only lookups of the property named id are intercepted. A non-composite identifier type
        // is returned directly. For a composite identifier, the first subtype is returned when the
        // first component property is itself named id. Every other case falls through to the
        // wrapped mapping.
        Mapping optimizedMapping = new WrappedMapping(mapping) {
            public Type getReferencedPropertyType(String className, String propertyName) throws MappingException {
               if ("id".equals(propertyName))  {
                Type referencedIdentifierType = getIdentifierType(className);
                if (!(referencedIdentifierType instanceof ComponentType)) {
                    return referencedIdentifierType;
                }

                ComponentType componentType = (ComponentType) referencedIdentifierType;

                // a reference to the first identifier property resolves to its own type
                if (propertyName.equals(componentType.getPropertyNames()[0])) {
                    return componentType.getSubtypes()[0];
                }
                
                }
                return super.getReferencedPropertyType(className, propertyName);
            }
        };

        super.postConstruct(optimizedMapping);
        // The identifier type may have been created during construction or super.postConstruct
        // while postConstructed was still false, so its branch type is set now; later creations
        // set it themselves.
        if (identifierType != null) {
            initializeIdentifierType();
        }
        this.postConstructed = true;
    }

    /**
     * Builds one VersionedEntityLoader with no lock mode. With batching, every batch size from
     * ArrayHelper.getBatchSizes gets that same loader instance, and the look-ahead value goes to
     * the batching loader as well.
     */
    protected void createLoaders() {
        singleEntityLoader = new VersionedEntityLoader(this, LockMode.NONE, getFactory(), LoadQueryInfluencers.NONE);
        if (batchSize > 1) {
            int[] batchSizesToCreate = ArrayHelper.getBatchSizes(batchSize);
            Loader[] loadersToCreate = new Loader[batchSizesToCreate.length];
            for (int i = 0; i < batchSizesToCreate.length; i++) {
                loadersToCreate[i] = singleEntityLoader;
            }
            batchingEntityLoader = new VersionedBatchingEntityLoader(this, batchSizesToCreate, loadersToCreate, batchFetchSizeLookAhead);
        } else {
            batchingEntityLoader = singleEntityLoader;
        }
    }

    /**
     * Batching applies only to RevisionKey ids whose versioning session allows it; other id types
     * and non-batching sessions use the single loader. A RevisionKey without a versioning session
     * is rejected, because its session decides the choice.
     */
    protected UniqueEntityLoader getAppropriateLoader(Serializable id, LockOptions lockOptions, SessionImplementor session) {
        if (id instanceof RevisionKey) {
            // revision keys whose versioning session allows batching use the batching loader
            RevisionKey revisionKey = (RevisionKey) id;
            if (revisionKey.getVersioningSession() == null) {
                throw new IllegalStateException(MessageFormat.format("Versioning session not found on revision key {0}", revisionKey));
            } else if (revisionKey.getVersioningSession().isAllowBatching()) {
                return batchingEntityLoader;
            }
        }
        return singleEntityLoader;
    }

    @Override
    public Object load(Serializable id, Object optionalObject, LockOptions lockOptions, SessionImplementor session) throws HibernateException {
        // Every other lock mode is refused, matching the loaders here, which are all built with
        // LockMode.NONE.
        if (lockOptions.getLockMode() != LockMode.NONE) {
            throw new UnsupportedOperationException("COSE Versioning only supports LockMode.NONE");
        } else {
            // stock load() picks its loader in a private getAppropriateLoader(lockOptions, session); use COSE's own loaders
            return getAppropriateLoader(id, lockOptions, session).load(id, optionalObject, session, lockOptions);
        }
    }

    /**
     * Unique key loads also go through VersionedEntityLoader, with the given key columns, type,
     * batch size and lock mode.
     */
    protected AbstractEntityLoader constructUniqueKeyLoader(String[] uniqueKey, Type uniqueKeyType, int batchSize, LockMode lockMode, SessionFactoryImplementor factory, LoadQueryInfluencers loadQueryInfluencers) {
        return new VersionedEntityLoader(this, uniqueKey, uniqueKeyType, batchSize, lockMode, factory, loadQueryInfluencers);
    }

    protected AbstractEntityLoader getNonStaticLoader(String propertyName, SessionImplementor session) {
        // Reached only for a property without a static unique key loader; such loads are not
        // supported, so this call always throws.
        throw new IllegalStateException("Cannot retrieve a UniqeKeyLoader for a property without a static loader");
    }

    /**
     * Value computed once in the constructor from the union table name.
     */
    public int getSubclassSpan() {
        return subclassSpan;
    }

    @Override
    public IdentifierGenerator getIdentifierGenerator() throws HibernateException {
        return super.getIdentifierGenerator();
    }

    @Override
    public RevisionKeyComponentType getIdentifierType() {
        // Created on first call by wrapping the superclass identifier type, which must be
        // composite for the cast to succeed. The branch type is set at once only after
        // postConstruct; otherwise postConstruct sets it.
        if (identifierType == null) {
            identifierType = new RevisionKeyComponentType((CompositeType) super.getIdentifierType());
            if (postConstructed) {
                initializeIdentifierType();
            }
        }
        return identifierType;
    }

    private void initializeIdentifierType() {
        // Uses the mapped type of the branch property as the type of the branch part of the
        // revision key.
        identifierType.setBranchType(getPropertyType("branch"));
    }

    public String[] getIdentifierAliases(String suffix) {
        // With a non-blank suffix, the array grows by RevisionKeyComponentType.EXTRA_COLUMNS, the
        // first two extra slots take the QB and QR aliases, and every alias gets the suffix.
        // Without a suffix only the natural aliases are returned. This matches
        // identifierSelectFragment, which adds the two formula columns only when a suffix is
        // present.
        String[] naturalIdentiferAliases = getIdentifierAliases();
        if (hasSuffix(suffix)) {
            String[] expandedIdentifierAliases = Arrays.copyOf(naturalIdentiferAliases, naturalIdentiferAliases.length + RevisionKeyComponentType.EXTRA_COLUMNS);
            expandedIdentifierAliases[naturalIdentiferAliases.length] = queryingBranchAlias;
            expandedIdentifierAliases[naturalIdentiferAliases.length + 1] = queryingRevisionAlias;
            return new Alias(suffix).toAliasStrings(expandedIdentifierAliases);
        } else {
            return naturalIdentiferAliases;
        }
    }

    @Override
    public Serializable getIdentifier(Object object, EntityMode entityMode) throws HibernateException {
        return super.getIdentifier(object, entityMode);
    }

    @Override
    public String identifierSelectFragment(String name, String suffix) {
        // Only when a suffix is given, two select-list formulas are appended, each holding a bind
        // marker and aliased QB and QR with the suffix. Each row then carries back the querying
        // branch and revision, and whatever binds the statement must supply values for these two
        // extra markers.
        String identifierSelectFragment = super.identifierSelectFragment(name, suffix);
        String parameterMarker = "?";
        if (DB2Dialect.class.isAssignableFrom(getFactory().getDialect().getClass())) {
            // select the querying branch and revision parameters back as BIGINT
            parameterMarker = "CAST(? AS BIGINT)";
        } else if (TimesTenDialect.class.isAssignableFrom(getFactory().getDialect().getClass())) {
            // TimesTen gets its own big integer type name in the cast; other dialects keep a bare
            // marker.
            parameterMarker = "CAST(? AS TT_BIGINT)";
        }
        if (hasSuffix(suffix)) {
            SelectFragment queryingBranchAndRevisionFragment = new SelectFragment().setSuffix(suffix);
            queryingBranchAndRevisionFragment.addFormula(name, parameterMarker, queryingBranchAlias);
            queryingBranchAndRevisionFragment.addFormula(name, parameterMarker, queryingRevisionAlias);
            return identifierSelectFragment + queryingBranchAndRevisionFragment.toFragmentString();
        } else {
            return identifierSelectFragment;
        }
    }

    protected String generateUpdatePreviousString() {
        // Builds UPDATE table SET version, latestInBranch columns WHERE primary key AND version;
        // only single-table mappings are supported.
        if (getTableSpan() != 1) {
            throw new UnsupportedOperationException("Versioning only supports a single table mapping at present");
        }
        Update update = new Update(getFactory().getDialect()).setTableName(getTableName(0));
        update.setPrimaryKeyColumnNames(getKeyColumns(0));
        int versionProperty = getVersionProperty();
        if (versionProperty >= 0) {
            update.addColumn(getVersionColumnName());
        }
        // Hibernate binds included properties in property index order, and the SET clause lists
        // the version column before latestInBranch. latestInBranch must therefore come after the
        // version property, or the bound values would land in the wrong columns.
        if (latestInBranchPropertyIndex <= versionProperty) {
            throw new IllegalStateException("latestInBranch property should be after lockVersion");
        }
        String[] columnNames = getPropertyColumnNames(latestInBranchPropertyIndex);
        update.addColumns(columnNames);
        // Adds the version check to the WHERE clause, so an update of the previous row matches
        // nothing once that row's lock version has moved on.
        update.setVersionColumnName(getVersionColumnName());

        // If comments are enabled, add a comment.
        if (getFactory().getSettings().isCommentsEnabled()) {
            update.setComment("update " + getEntityName());
        }
        return update.toStatementString();
    }

    private boolean hasSuffix(String suffix) {
        // null, empty and all-whitespace suffixes all count as no suffix.
        return suffix != null && suffix.trim().length() > 0;
    }

    @Override
    public Object[] hydrate(ResultSet rs, Serializable id, Object object, Loadable rootLoadable, String[][] suffixedPropertyColumns,
            boolean allProperties, SessionImplementor session) throws SQLException, HibernateException {
        // The row is hydrated normally first. For a RevisionKey loaded without a querying branch
        // or revision, a refresher keeps a copy of the hydrated values so the entity can be
        // registered later. Referenced revision keys are then linked, with repair allowed.
        Object[] values = super.hydrate(rs, id, object, rootLoadable, suffixedPropertyColumns, allProperties, session);
        if (id instanceof RevisionKey) {
            RevisionKey revisionKey = ((RevisionKey) id);
            if (!revisionKey.hasQueryingBranchOrRevision()) {
                PersistenceContextRefresher contextRefresher = new VersionedPersistenceContextRefresher(session, (VersionedHibernateEntity) object,
                        values, allProperties);
                revisionKey.setPersistenceContextRefresher(contextRefresher);
            }
            associateForeignKeysToVersioning(revisionKey, values, true, session);
        }
        return values;
    }

    /**
     * This method will associate any objects in the graph to correct their backreferences
     */
    private void associateForeignKeysToVersioning(RevisionKey revisionKey, Object[] values, boolean allowRepair, SessionImplementor session) {
        // Optional one-to-one relationships pointing back to the parent are set to null (and marked for repair)
        // rather than returning a non-viable object
        Long deletedValue = (Long) COSEHibernateUtils.getProperty(values, "deleted", getPropertyNames());
        // deleted is held as a Long; any non-zero value marks the row deleted, while null or 0
        // means live.
        boolean deleted = false;
        if (deletedValue != null && deletedValue.longValue() != 0) {
            deleted = true;
        }
        Type[] types = getPropertyTypes();
        // At hydration time the entity-typed slots hold revision keys rather than entities, which
        // is why the values are cast to RevisionKey.
        for (int i = 0; i < types.length; i++) {
            if (types[i].isEntityType()) {
                EntityType entityType = (EntityType) types[i];
                boolean oneToOneToNull = false;
                if (VersionedHibernateEntity.class.isAssignableFrom(entityType.getReturnedClass())) {
                    RevisionKey targetRevisionKey = (RevisionKey) values[i];
                    // Tells every other referenced key whether it was reached from a deleted row;
                    // a reference to this same key object is skipped.
                    if (targetRevisionKey != null && targetRevisionKey != revisionKey) {
                        targetRevisionKey.setFromDeletedEntity(deleted);
                    }
                    // This happens only on the hydrate path and only before a querying context
                    // exists. A one-to-one whose foreign key points to the parent is nulled and
                    // the key flagged, and reassociate later puts the entity's own key back into
                    // that slot.
                    if (allowRepair && entityType instanceof OneToOneType
                            && entityType.getForeignKeyDirection().equals(ForeignKeyDirection.FOREIGN_KEY_TO_PARENT)
                            && !revisionKey.hasQueryingBranchOrRevision()) {
                        values[i] = null;
                        revisionKey.setNeedsRepairing(true);
                        oneToOneToNull = true;
                    }
                    // Remove ID from the batch loadable queue and copy the session information to the target key
                    if (!oneToOneToNull && targetRevisionKey != null) {
                        // The target leaves the batch fetch queue, so it is not batch-loaded from
                        // there, and copySessionTo passes this key's session details on to the
                        // target key.
                        session.getPersistenceContext().getBatchFetchQueue().removeBatchLoadableEntityKey(new EntityKey(targetRevisionKey, this, session.getEntityMode()));
                        revisionKey.copySessionTo(targetRevisionKey);
                    }
                }
            } else if (types[i].isComponentType()) {
                // Components get the same queue removal and session copy for versioned entity
                // subtypes, but no deleted flag and no repair; a null component value is skipped.
                ComponentType componentType = (ComponentType) types[i];
                Type[] subTypes = componentType.getSubtypes();
                for (int j = 0; j < subTypes.length; j++) {
                    if (subTypes[j].isEntityType()) {
                        EntityType entityType = (EntityType) subTypes[j];
                        if (VersionedHibernateEntity.class.isAssignableFrom(entityType.getReturnedClass()) && values[i] != null) {
                            RevisionKey targetRevisionKey = (RevisionKey) ((Object[]) values[i])[j];
                            // Remove ID from the batch loadable queue and copy the session information to the target key
                            if (targetRevisionKey != null) {
                                session.getPersistenceContext().getBatchFetchQueue().removeBatchLoadableEntityKey(new EntityKey(targetRevisionKey, this, session.getEntityMode()));
                                revisionKey.copySessionTo(targetRevisionKey);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean update(Serializable id, Object[] fields, Object[] oldFields, Object rowId, boolean[] includeProperty, int j, Object oldVersion,
            Object object, String sql, SessionImplementor session) throws HibernateException {
        // Decides from the key's flags and pending actions whether this update is skipped, limited
        // to the previous revision row, or written in full. The old version is recorded as an
        // override first, and several paths below clear it again.
        RevisionKey revisionKey = (RevisionKey) id;
        VersionedHibernateEntity entity = (VersionedHibernateEntity) object;
        revisionKey.setOverriddenLockVersion((Integer) oldVersion);
        // An outstanding lock version means insert deferred some references. If no update action
        // is attached, the call is reported as successful without running SQL.
        if (revisionKey.getOutstandingUpdateLockVersion() != null && revisionKey.getUpdateAction() == null) {
            return true;
        }
        // A discrepancy change coming from another branch without its own update action writes
        // nothing. Its entries in the direct action queue are cancelled when the session is
        // versioned, and success is reported.
        if (revisionKey.isOtherBranchDiscrepancyChange() && revisionKey.getUpdateAction() == null) {
            if (revisionKey.getVersioningSession() != null && revisionKey.getVersioningSession().isVersioned()) {
                ((VersioningSessionImpl) revisionKey.getVersioningSession()).getDirectActionQueue().cancelQueue(revisionKey);
            }
            return true;
        }
        BranchEntity currentBranch = entity.getBranch();
        int versionProperty = getVersionProperty();
        Object newVersion = fields[versionProperty];
        
        // The key of a dynamic enumeration may not change while other entities still refer to it
        EntityMetamodel entityMetaModel = getEntityMetamodel();
		// Metamodel property names are matched by index against the type array below.
		String[] names = entityMetaModel.getPropertyNames();

        // For dynamic enumerations, a change of the property named by the name element of the name
        // unique key is looked for first. If it changed, every non-deleted entity in a mapped-by
        // collection of versioned entities is checked, and one that still points back at this
        // enumeration makes checkDynamicEnumReference throw.
        if (entity.getDomainObject().getClassMetaData().isDynamicEnum()) {
            boolean keyChanged = false;
            Type[] types = getPropertyTypes();
            for (int i = 0; i < types.length; i++) {
                if(names[i].equals(
                        entity.getDomainObject().getClassMetaData()
                                .getUniqueKeyMetaData().get(new UORParamString("name")).getUniqueKeyElements().get("name").getElementName())
                        && !oldFields[i].equals(fields[i])) {
                    // changed something in the name property of the dynamic enum
                    keyChanged = true;
                    break;
                }
            }
            if (keyChanged) {
                for (int i = 0; i < types.length; i++) {
                    if (types[i].isCollectionType() && mappedByProperties[i] != null) {
                        CollectionType collectionType = (CollectionType) types[i];
                        if (VersionedHibernateEntity.class.isAssignableFrom(collectionType.getElementType(getFactory()).getReturnedClass())) {
                            Collection<VersionedHibernateEntity> targetEntities = (Collection<VersionedHibernateEntity>) fields[i];
                            for (VersionedHibernateEntity targetEntity : targetEntities) {
                                if (!targetEntity.isDeleted()) {
                                    // throws exception
                                    checkDynamicEnumReference(object, mappedByProperties[i], targetEntity, session);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs first so the previous revision row gets its latestInBranch and lock version before
        // this row is written. When insert executes the key's update-previous-version action, it
        // clears the action only afterwards. That call lands here with the action still attached,
        // and stamping the previous row is all it does.
        boolean updated = updatePreviousVersion(id, oldFields, rowId, j, oldVersion, object, sql, session, currentBranch, newVersion);
        if (updated && !revisionKey.isOtherBranchDiscrepancyChange() && revisionKey.getUpdatePreviousVersionAction() != null) {
            return true;
        }
        Object oldVersionLock = oldVersion;
        // Example: insert deferred a reference while inserting lock version 3, so the outstanding
        // lock version is 3. When the queued update arrives here, the row is checked against
        // version 3 instead of the old version passed in.
        if (revisionKey.isNewVersion() && !revisionKey.isOtherBranchDiscrepancyChange() && !revisionKey.isExecutingUpdateToDeletedAction()) {
            if (revisionKey.getOutstandingUpdateLockVersion() == null) {
                // VersionEntity is new. i.e. updating an entity that has just been inserted
                // No need to pick the version from the old version so can set the flag to false now
                revisionKey.setNewVersion(false);
                // the row was just inserted with the entity's own lockVersion: no old version left to override it
                revisionKey.setOverriddenLockVersion(null);
                return true;
            } else {
                // a new object is re-persisted and its outstanding relationship update must be applied
                oldVersionLock = revisionKey.getOutstandingUpdateLockVersion();
            }
        }

        // The pending update action is running now, so it is detached from the key; the same
        // happens for another branch's discrepancy change below.
        if (revisionKey.getOutstandingUpdateLockVersion() != null) {
            revisionKey.setUpdateAction(null);
        }

        if (revisionKey.isOtherBranchDiscrepancyChange()) {
            revisionKey.setUpdateAction(null);
        }
        
        // Late amendments from the flush mop-up are applied to the field values before the
        // superclass builds its SQL.
        makeLateAmendments(revisionKey, fields);

        revisionKey.setOverriddenLockVersion(null);
        return super.update(id, fields, oldFields, rowId, includeProperty, j, oldVersionLock, object, sql, session);
    }

    private boolean updatePreviousVersion(Serializable id, Object[] oldFields, Object rowId, int j, Object oldVersion, Object object, String sql,
            SessionImplementor session, BranchEntity currentBranch, Object newVersion) {
        // Returns true when the previous row needs nothing more or was updated now. Returns false
        // only when no update-previous-version action is pending, and then the caller carries on
        // with a normal update. The done flag makes the work happen once per key unless an
        // outstanding update keeps the flag unset.
        RevisionKey revisionKey = (RevisionKey) id;
        
        if (revisionKey.hasUpdatedPreviousVersion()) {
            revisionKey.setOverriddenLockVersion(null);
            return true;
        } else if (revisionKey.getUpdatePreviousVersionAction() == null) {
            return false;
        }

        // When the branch in the old fields differs from the current branch, the previous row
        // belongs to another branch and is left untouched.
        BranchEntity oldBranch = getBranch(oldFields);
        if (currentBranch.getObjectId() != oldBranch.getObjectId()) {
            // NOOP
            return true;
        }

        // From here on a versioned session with an open revision is required; either one missing
        // is a hard error.
        if (revisionKey.getVersioningSession() == null || !revisionKey.getVersioningSession().isVersioned()) {
            throw new COSERuntimeException(MessageFormat.format("No versioning session found on entity {0}: {1}", getEntityName(), id));
        }

        VersioningSessionImpl versioningSession = (VersioningSessionImpl) revisionKey.getVersioningSession();
        if (versioningSession.getRevisionEntity() == null) {
            throw new COSERuntimeException("No open revision found - transaction not started?");
        }
        // Optimization - don't update previous version if the current revision is the same  
        // Revisions can also be new with an old revision key when a deleted object is being restored 
        if (revisionKey.getRevision() == versioningSession.getRevisionEntity() && !revisionKey.isNewVersion() &&
                !revisionKey.isBeingRestored()) {
            return true;
        }

        // The row to stamp is identified by the previous revision key, which must exist at this
        // point.
        RevisionKey previousRevisionKey = revisionKey.getPreviousRevisionKey();
        if (previousRevisionKey == null) {
            throw new COSERuntimeException(MessageFormat.format("No previous revision of {0} found to update: {1}", getEntityName(), id));
        }

        int versionProperty = getVersionProperty();
        
        // Only latestInBranch and the version are included: latestInBranch gets the id of this
        // key's revision and the version gets the new version, while all other properties stay out
        // of the SQL. Example: moving on from revision 5 to revision 8 sets latestInBranch on the
        // revision 5 row to 8.
        Object[] modifiedFields = Arrays.copyOf(oldFields, oldFields.length);
        boolean[] includeProperty = new boolean[oldFields.length]; // all properties excluded unless set below
        modifiedFields[latestInBranchPropertyIndex] = revisionKey.getRevision().getObjectId();
        includeProperty[latestInBranchPropertyIndex] = true;
        modifiedFields[versionProperty] = newVersion;
        includeProperty[versionProperty] = true;
        // The prebuilt SQL matches the previous row by its key and the old version; zero matched
        // rows, meaning the row is missing or its version differs, raises an error.
        boolean updated = super.update(previousRevisionKey, modifiedFields, oldFields, rowId, includeProperty, j, oldVersion, object,
                updatePreviousVersionSql, session);
        if (!updated) {
            throw new COSERuntimeException(MessageFormat.format("Update to {0} failed to match row: {1}", getEntityName(), id));
        } else {
            revisionKey.setOverriddenLockVersion(null);
            if (revisionKey.getOutstandingUpdateLockVersion() != null) {
                // don't set this up - means the post lock version increment will be called.
            } else {
                revisionKey.setHasUpdatedPreviousVersion(updated);
            }
        }
        return updated;
    }

    private BranchEntity getBranch(Object[] fields) {
        // Reads the branch from a state array by property name; the index lookup was cached in the
        // constructor.
        int branchPropertyIndex = getPropertyIndex("branch");
        return (BranchEntity) fields[branchPropertyIndex];
    }

    private void checkLock(VersionedHibernateEntity versionedHibernateEntity, SessionImplementor session) {
        // Applies only with object locking enabled and outside the main branch. A lock held by a
        // non-equivalent branch raises ObjectLockedException, whether it is an active lock on the
        // object itself or a lock on an ancestor found by LockUtils. The ancestor case reports a
        // logical lock.
        boolean isObjectLockingEnabled = versionedHibernateEntity.getRevisionKey().getVersioningSession().getSessionConfiguration()
                .isObjectLockingEnabled();
        if (isObjectLockingEnabled) {

            Branch branch = versionedHibernateEntity.getBranch().getDomainObject();
            if (!branch.isMainBranch()) {
                // Flush mode is set to COMMIT around each lock lookup, so any query the lookup
                // runs does not auto-flush during an insert, and it is restored straight after.
                FlushMode previousFlushMode = session.getFlushMode();
                session.setFlushMode(FlushMode.COMMIT);

                Lock lock = versionedHibernateEntity.getRevisionKey().getVersioningSession().getBranchManager()
                        .getLock(versionedHibernateEntity.getDomainObject());
                session.setFlushMode(previousFlushMode);
                if (lock != null && lock.getEntity().isActive() && !lock.getBranch().isEquivalent(branch)) {
                    DomainObjectReference lockingObjectReference = lock.getLockingObject();
                    throw new ObjectLockedException(MessageFormat.format("{0} : [id = {1}] is locked by {2}.",
                            lockingObjectReference.getDomainClassName(), lockingObjectReference.getDomainObjectId(), lock.getBranch().toString()));
                }

                previousFlushMode = session.getFlushMode();
                session.setFlushMode(FlushMode.COMMIT);

                LockUtils lockUtils = new LockUtils();
                Lock ancestorLock = lockUtils.findAncestorLock(versionedHibernateEntity.getDomainObject(), versionedHibernateEntity.getRevisionKey()
                        .getVersioningSession().getBranchManager());
                session.setFlushMode(previousFlushMode);

                if (ancestorLock != null && !ancestorLock.getBranch().isEquivalent(branch)) {
                    DomainObject domainObject = versionedHibernateEntity.getDomainObject();
                    throw new ObjectLockedException(MessageFormat.format("{0} : [id = {1}] is logically locked by {2}.", domainObject.getClass().getName(),
                            domainObject.getObjectId(), ancestorLock.getBranch().toString()));
                }
            }
        }
    }

    /**
     * Delegates to the flush mop-up of the key's versioning session, which must be a
     * VersioningSessionImpl; both update and insert call it on their final field arrays.
     */
    protected void makeLateAmendments(RevisionKey revisionKey, Object[] fields) {
        ((VersioningSessionImpl) revisionKey.getVersioningSession()).getFlushMopUp().makeLateAmendment(revisionKey, fields);
    }

    @Override
    protected void insert(Serializable id, Object[] fields, boolean[] notNull, int j, String sql, Object object, SessionImplementor session) throws HibernateException {
        // Order of work: a replacing insert action short-circuits; locks are checked and
        // references scanned, with some deferred; the previous revision row is stamped; and the
        // row is inserted unless its insert action has already run.
        RevisionKey revisionKey = (RevisionKey) id;
        VersionedHibernateEntity entity = (VersionedHibernateEntity) object;

        EntityInsertAction updatedInsertAction = revisionKey.getUpdatedInsertAction();
        if (!entity.isDeleted() && updatedInsertAction != null) {
            // A pending updated insert action for a non-deleted entity is executed in place of this insert
            revisionKey.setUpdatedInsertAction(null);
            updatedInsertAction.execute();
            return;
        }
        // Fails if the entity is locked by another branch
        checkLock(entity, session);

        // fieldValues may be replaced by a copy with deferred slots nulled, while originalFields
        // keeps the full values for the queued update.
        Object[] fieldValues = fields;
        Object[] originalFields = fields;
        // References to objects that are not yet inserted are left out of the insert and applied by a later update
        List<Integer> outstandingProperties = new ArrayList<Integer>();
        Type[] types = getPropertyTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i].isEntityType()) {
                EntityType entityType = (EntityType) types[i];
                if (VersionedHibernateEntity.class.isAssignableFrom(entityType.getReturnedClass())) {
                    VersionedHibernateEntity targetEntity = (VersionedHibernateEntity) fieldValues[i];
                    if (targetEntity != null) {
                        // A deleted entity may not be inserted while a live target still points
                        // back at it through the mapped-by property; checkBackReference throws in
                        // that case.
                        if (mappedByProperties[i] != null && entity.isDeleted() && !targetEntity.isDeleted()) {
                            // target entity is not deleted. check it's original references
                            checkBackReference(object, mappedByProperties[i], targetEntity, session);
                        }
                        // A proxy's revision key is taken from its lazy initializer
                        RevisionKey targetRevisionKey;
                        // The identifier is read from the lazy initializer, so an uninitialized
                        // proxy is not loaded just to find its key.
                        if (targetEntity instanceof HibernateProxy) {
                            targetRevisionKey = (RevisionKey) ((HibernateProxy) targetEntity).getHibernateLazyInitializer().getIdentifier();
                        } else {
                            targetRevisionKey = targetEntity.getRevisionKey();
                        }

                        // If the field has a reference to a dirty object mark it for update
                        if (revisionKey.isInsertingNewVersion() && (targetRevisionKey.getInsertAction() != null && targetRevisionKey.isInsertingNewVersion() || targetRevisionKey.isNewEntity())) {
                            // Don't update the row from this table if the row is currently being inserted
                            // I.e. if the target entity has just been persisted I do NOT want to execute the insert action
                            outstandingProperties.add(i);
                        } else if (targetRevisionKey.isNewVersion()) {
                            // The target is a new version with an insert still pending, and its
                            // row must exist before a foreign key pointing at it can be written.
                            LOGGER.debug("Insert with reference to new target key: {}", targetEntity);
                            EntityInsertAction insertAction = targetRevisionKey.getInsertAction();
                            if (insertAction != null) {
                                // Execute the insert action on the new object IF the property is a ManyToOne 
                                // or a oneToOne relationship where the foreignKey is from the parent
                                if (entityType instanceof ManyToOneType || entityType instanceof OneToOneType
                                        && entityType.getForeignKeyDirection().equals(ForeignKeyDirection.FOREIGN_KEY_FROM_PARENT)) {
                                    // While the flag is set, references from the target's own
                                    // insert to rows still being inserted are deferred. The
                                    // finally block resets it even when the insert fails. The
                                    // cleared insert action later lets the queued run of the same
                                    // insert be skipped.
                                    targetRevisionKey.setInsertingNewVersion(true);
                                    try {
                                        insertAction.execute();
                                        targetRevisionKey.setInsertAction(null);
                                    } finally {
                                        targetRevisionKey.setInsertingNewVersion(false);
                                    }
                                } else { // Otherwise update the row later
                                    // Other shapes, such as a one-to-one whose key points to the
                                    // parent, are not inserted eagerly; the reference joins the
                                    // deferred ones instead.
                                    outstandingProperties.add(i);
                                }
                            }
                        }
                    }
                }
            } else if (types[i].isCollectionType() && mappedByProperties[i] != null && !mappedByProperties[i].isEmpty()) {
                // A deleted parent must not have non-deleted children on insert
                if (entity.isDeleted()) {
                    CollectionType collectionType = (CollectionType) types[i];
                    if (VersionedHibernateEntity.class.isAssignableFrom(collectionType.getElementType(getFactory()).getReturnedClass())) {
                        // Each live child in the mapped-by collection is checked for a back
                        // reference to this deleted parent.
                        Collection<VersionedHibernateEntity> targetEntities = (Collection<VersionedHibernateEntity>) fieldValues[i];
                        for (VersionedHibernateEntity targetEntity : targetEntities) {
                            if (!targetEntity.isDeleted()) {
                                checkBackReference(object, mappedByProperties[i], targetEntity, session);
                            }
                        }
                    }
                }
            }
        }

        // Example: if property 4 is deferred while inserting lock version 3, the row is inserted
        // with property 4 null and version 3. An update from version 3 to 4 is queued that writes
        // the original value of property 4.
        if (!outstandingProperties.isEmpty()) {
            // clone the array so nulling out fields leaves the original values intact
            fieldValues = Arrays.copyOf(fieldValues, fieldValues.length);
            int[] dirtyProperties = new int[outstandingProperties.size()];

            for (int k = 0; k < dirtyProperties.length; k++) {
                int propertyNo = outstandingProperties.get(k).intValue();
                dirtyProperties[k] = propertyNo;
                fieldValues[propertyNo] = null;
            }
            // A deleted entity gets the nulled slots but no follow-up update, so its deferred
            // references are not written.
            if (!entity.isDeleted()) {
                // We want to queue an update under the current session containing the changed object references
                revisionKey.setOutstandingUpdateLockVersion(fieldValues[getVersionProperty()]);
                EntityUpdateAction updateAction = new EntityUpdateAction(revisionKey, Arrays.copyOf(originalFields,
                                originalFields.length), dirtyProperties, false, fieldValues, revisionKey.getOutstandingUpdateLockVersion(), ((Integer) revisionKey.getOutstandingUpdateLockVersion()) + 1,
                                entity, null, this, session);
                ((EventSource) session).getActionQueue().addAction(updateAction);
                // The action is recorded on the key so update can tell it apart from the first
                // update after insert and detach it when it runs.
                revisionKey.setUpdateAction(updateAction);
            }
        }

        // The previous revision row is stamped before this row is inserted. Executing the action
        // ends in update, which recognises it through the still attached action, and only then is
        // it cleared.
        EntityUpdateAction updatePreviousVersionAction = revisionKey.getUpdatePreviousVersionAction();
        if (updatePreviousVersionAction != null) {
            updatePreviousVersionAction.execute();
            revisionKey.setUpdatePreviousVersionAction(null);
        }

        // The insert is skipped for a new version whose insert action has already been cleared,
        // which happens when another entity's insert executed it eagerly above. Otherwise the
        // pending flags are reset, late amendments applied, and the row inserted with the lock
        // version from the full field array.
        if (!(revisionKey.isNewVersion() && revisionKey.getInsertAction() == null)) {
            revisionKey.setInsertAction(null);
            revisionKey.setNewEntity(false);
            makeLateAmendments(revisionKey, fieldValues);

            entity.setLockVersion((Integer) fields[getVersionProperty()]);
            super.insert(id, fieldValues, notNull, j, sql, object, session);
        }
    }

    /**
     * This method will check to see whether a deleted entity has a reference to any other component. If it does
     * an exception needs to be thrown.
     */
    private void checkBackReference(Object deletedObject, String mappedByProperty, Object targetEntity, SessionImplementor session) {
        // The proxy is unwrapped to its implementation, loading it if needed, and the target's own
        // persister then reads the mapped-by property. A match on object id raises
        // ConstraintViolationException whose constraint name is the target class name, a dot and
        // the property name.
        Object checkEntity = targetEntity;
        if (checkEntity instanceof HibernateProxy) {
            checkEntity = ((HibernateProxy) checkEntity).getHibernateLazyInitializer().getImplementation();
        }
        EntityPersister targetPersister = session.getEntityPersister(null, checkEntity);
        Object mappedReference = targetPersister.getPropertyValue(checkEntity, mappedByProperty, session.getEntityMode());
        if (deletedObject instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity searchEntity = (VersionedHibernateEntity) deletedObject;
            if (backReferenceContainsEntity(mappedReference, searchEntity)) { 
                    // then we need to throw an exception
                    String message = MessageFormat.format("{0} - {1} relation references deleted versioned object: {2}", 
                            checkEntity, mappedByProperty, deletedObject);
                    throw new ConstraintViolationException(message, null, 
                            checkEntity.getClass().getName() + "." + mappedByProperty);
                }
        } else {
            throw new COSERuntimeException("Unable to check back reference because the given deleted object is not an instance of VersionedHibernateEntity");
        }
    }

    /**
     * This method will check to see whether the back reference points to the deleted entity 
     */
    private boolean backReferenceContainsEntity(Object backReference, VersionedHibernateEntity searchEntity) {
        // Compares by object id, not identity. A single versioned entity matches when the ids are
        // equal. A Set matches when any versioned element does, and other elements are ignored.
        // null never matches, and any other kind of value, including a List, is rejected with an
        // exception.
        if (backReference != null) {
            if (backReference instanceof VersionedHibernateEntity) {
                VersionedHibernateEntity backReferenceEntity = (VersionedHibernateEntity) backReference;
                return backReferenceEntity.getObjectId() == searchEntity.getObjectId();
            } else if (backReference instanceof Set) {
                Set<?> entitySet = (Set<?>) backReference;
                for (Object object : entitySet) {
                    if (object instanceof VersionedHibernateEntity) {
                        VersionedHibernateEntity entity = (VersionedHibernateEntity) object;
                        if (entity.getObjectId() == searchEntity.getObjectId()) {
                            return true;
                        } 
                    }
                }
                return false;
            } else {
                throw new COSERuntimeException("Unable to check back reference because the given reference is not an entity or a set");
            }
        } else {
            return false;
        }
    }

    /**
     * This method will check to see whether a dynamic enumeration has a reference to any other component. 
     * If it does an exception needs to be thrown.
     */
    private void checkDynamicEnumReference(Object dynamicEnumEntity, String mappedByProperty, Object targetEntity, SessionImplementor session) {
        // Same lookup as checkBackReference, but a match means a live entity still refers to the
        // enumeration whose key is changing; the exception is named after the enumeration's class.
        Object checkEntity = targetEntity;
        if (checkEntity instanceof HibernateProxy) {
            checkEntity = ((HibernateProxy) checkEntity).getHibernateLazyInitializer().getImplementation();
        }
        EntityPersister targetPersister = session.getEntityPersister(null, checkEntity);
        Object mappedReference = targetPersister.getPropertyValue(checkEntity, mappedByProperty, session.getEntityMode());
        if (dynamicEnumEntity instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity searchEntity = (VersionedHibernateEntity) dynamicEnumEntity;
            if (backReferenceContainsEntity(mappedReference, searchEntity)) { 
                    // then we need to throw an exception
                    String message = MessageFormat.format("could not update: {0}. Cannot change the key field value when " +
                            "this instance of a dynamic enumeration is related to another object", dynamicEnumEntity);
                    throw new ConstraintViolationException(message, null, dynamicEnumEntity.getClass().getName());
                }
        } else {
            throw new COSERuntimeException("Unable to check back reference because the given dynamicEnumEntity is not an instance of VersionedHibernateEntity");
        }
    }
    
    @Override
    protected void delete(Serializable id, Object oldVersion, int j, Object object, String sql, SessionImplementor session, Object[] loadedState)
            throws HibernateException {
        // No DELETE is issued here. The previous revision row is stamped through
        // updatePreviousVersion using the open revision's branch and an incremented version, and
        // then a pending update-to-deleted action, if any, runs once.
        RevisionKey revisionKey = (RevisionKey) id;
        Object[] previousState = loadedState;
        // This is the version updatePreviousVersion writes to the previous row; for an integer
        // version 3 becomes 4.
        final Object newVersion = Versioning.increment(oldVersion, getVersionType(), session);
        String[] sqlUpdateStrings = getSQLUpdateStrings();
        // Exactly one update SQL string is required, in line with the single-table rule of
        // generateUpdatePreviousString.
        if (sqlUpdateStrings != null && sqlUpdateStrings.length == 1) {
            // Without loaded state, the entry's deleted state supplies the old field values.
            if (previousState == null) {
                EntityEntry entry = session.getPersistenceContext().getEntry(object);
                previousState = entry.getDeletedState();
            }
            boolean[] includeProperty = new boolean[previousState.length];
            Arrays.fill(includeProperty, true);
            Object rowId = null;
            // The current branch comes from the session's open revision rather than from the
            // entity, so a delete from another branch leaves the previous row alone.
            BranchEntity currentBranch = revisionKey.getVersioningSession().getOpenRevision().getBranch().getEntity();
            updatePreviousVersion(id, previousState, rowId, j, oldVersion, object, sqlUpdateStrings[0], session, currentBranch, newVersion);
            if (revisionKey.getUpdateToDeletedAction() != null) {
                EntityUpdateAction updateToDeleted = revisionKey.getUpdateToDeletedAction();
                // Set this to null before we run the side-effect scripts that will run the delete again
                revisionKey.setUpdateToDeletedAction(null);
                // The flag stops update from taking the just-inserted shortcut while this action
                // runs.
                revisionKey.setExecutingUpdateToDeletedAction(true);
                updateToDeleted.execute();
                revisionKey.setExecutingUpdateToDeletedAction(false);
            }
        } else {
            throw new COSERuntimeException(MessageFormat.format("Single SQL update string not found for {0}", getEntityName()));
        }
    }

    /**
     * Plain Hibernate dirty check without the versioning extensions below, for callers that need
     * the raw result.
     */
    public int[] hibernateFindDirty(Object[] currentState, Object[] previousState, Object entity,
            SessionImplementor session) {
        return super.findDirty(currentState, previousState, entity, session);
    }
    
    /**
     * Extends dirty checking of versioned entities with back references, discrepancy statuses and version hashes.
     */
    @Override
    public int[] findDirty(Object[] currentState, Object[] previousState, Object entity, SessionImplementor session) throws HibernateException {
        // Starts from Hibernate's dirty properties. For versioned entities in a session with
        // branching enabled, it adds dirty back references, version hash updates and recalculated
        // discrepancy statuses, checking delete and update permissions on the way. Values set here
        // are written into currentState, and sometimes previousState, so the following update
        // carries them.
        int[] dirtyProperties = super.findDirty(currentState, previousState, entity, session);
        List<Integer> dirtyBackReferences = new ArrayList<Integer>();
        
        // Index of lockVersion, used to spot a change of only the lock version and, at the end, to
        // report such a change as not dirty.
        int optLockIndex = COSEHibernateUtils.getPropertyIndex(currentState, "lockVersion", getPropertyNames());
            
        if (entity instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) entity;
            VersioningSession versioningSession = versionedHibernateEntity.getRevisionKey().getVersioningSession();
            if (versioningSession != null && versioningSession.getSessionConfiguration().getDiscrepancyMode().isBranchingEnabled()) {
                boolean justLockVersion = false;
                // A lone lockVersion change skips the hash and discrepancy work unless dirty back
                // references turn up.
                if (dirtyProperties != null && dirtyProperties.length == 1 && dirtyProperties[0] == optLockIndex) {
                    justLockVersion = true;
                }
                // When a deletion would indirectly update a related versioned entity that is not
                // deleted, the whole delete fails with a permission error asking for update
                // permission on that class.
                if (isUsingDataLevelSecurity() && versionedHibernateEntity.isDeleted()) {
                    // iterate the "updatedEntities" and throw exception if "isDeleted == false"
                    for (HibernateEntity deleteIssues : versionedHibernateEntity.getSecurityDeleteIssues().values()) {
                        if (deleteIssues instanceof VersionedHibernateEntity) {
                            VersionedHibernateEntity deleteIssueEntity = (VersionedHibernateEntity) deleteIssues;
                            if (!deleteIssueEntity.isDeleted()) {
                                // just fail - can't do partial deletes
                                throw new PermissionDeniedException(MessageFormat.format(
                                        "The current user cannot delete {0} because this will indirectly update a {1} "
                                                + "with a relation to this object which requires read and update permissions on this class",
                                        versionedHibernateEntity.getDomainObject().getClass().getSimpleName(), deleteIssues.getDomainObject().getClass()
                                                .getSimpleName()), new PermissionBuilder("object").addAction(PermissionAction.UPDATE).setInstance(
                                        deleteIssues.getDomainObject().getClass().getCanonicalName()));
                            }
                        }
                    }
                }
                boolean hasDirtyBackReferences = false;
                if (!versionedHibernateEntity.isDeleted()) {
                    // Back references are searched only on live entities; a non-empty result also
                    // means more than the lock version changed.
                    dirtyBackReferences = findDirtyBackReferences(currentState, previousState, versionedHibernateEntity, session);
                    hasDirtyBackReferences = dirtyBackReferences != null && !dirtyBackReferences.isEmpty();
                    if (hasDirtyBackReferences) {
                        justLockVersion = false;
                    }
                }
                if (dirtyProperties != null || hasDirtyBackReferences) {
                    // Runs whenever anything is dirty, even a lone lock version change.
                    COSEHibernateUtils.checkForDeletedVersions(versionedHibernateEntity);
                    if (!justLockVersion) {
                    // A change caused by another branch's discrepancy work writes nothing for this
                    // entity, so the dirty list is dropped.
                    if (versionedHibernateEntity.getRevisionKey().isOtherBranchDiscrepancyChange()) {
                        dirtyProperties = null;
                    } else {
                        String[] propertyNames = getPropertyNames();

                        // A discrepancy check is forced by the full-compare setting or by a
                        // restore, where deleted goes from a positive value to 0.
                        boolean needDiscrepancyCheck = versioningSession.getSessionConfiguration().isUseFullCompareDiscrepancies();
                        Long origDeleted = (Long) COSEHibernateUtils.getProperty(previousState, "deleted", propertyNames);
                        Long currentDeleted = (Long) COSEHibernateUtils.getProperty(currentState, "deleted", propertyNames);
                        needDiscrepancyCheck |= origDeleted > 0 && currentDeleted == 0;
                        int versionHashIndex = -1;

                        // The hashing, discrepancy and permission steps below need a revision on
                        // the entity; without one only the checks above apply.
                        if (versionedHibernateEntity.getRevision() != null) {
                            DiscrepancyVersionHashEvent hashEvent = calculateEntityHash((EventSource) session, versionedHibernateEntity, dirtyProperties,
                                    ArrayUtils.toPrimitive(dirtyBackReferences.toArray(new Integer[0])), currentState, previousState);
                            // On a hash change, the new hash and the open revision's id, plus any
                            // changed per-relation hashes and their revisions, are queued with
                            // their old values as a temporary direct update. The revision is
                            // persisted first so its id can be read. The temporary update is
                            // accepted or cancelled further down.
                            if (hashEvent.isHashChanged()) {
                                needDiscrepancyCheck = true;
                                versionedHibernateEntity.getRevisionKey().getVersioningSession().persistRevision();
                                long openRevision = versionedHibernateEntity.getRevisionKey().getVersioningSession().getOpenRevision().getEntity()
                                        .getObjectId();
                                PropertyUpdateAction updateAction = new PropertyUpdateAction(versionedHibernateEntity.getRevisionKey(),
                                        versionedHibernateEntity);
                                updateAction.update("versionHash", hashEvent.getHashResult(), hashEvent.getPreviousHash());
                                updateAction.update("versionHUR", openRevision, versionedHibernateEntity.getVersionHUR());
                                for (Map.Entry<String, Long> collectionChange : hashEvent.getCollectionHashChanges().entrySet()) {
                                    String hashProperty = versionedHibernateEntity.getEntityMetaData().getRelationHashProperties().get(collectionChange.getKey());
                                    String hurProperty = versionedHibernateEntity.getEntityMetaData().getRelationHURProperties().get(collectionChange.getKey());
                                    updateAction.update(hashProperty, collectionChange.getValue(), versionedHibernateEntity.getHashForRelation(collectionChange.getKey()));
                                    updateAction.update(hurProperty, openRevision, versionedHibernateEntity.getHURForRelation(collectionChange.getKey()));
                                }
                                ((VersioningSessionImpl) versioningSession).getDirectActionQueue().addTempUpdate(updateAction);
                            }

                            // Otherwise a property ignored by the hash still forces the check when
                            // it is dirty and is either not a version property or is a discrepancy
                            // property; a dirty stale property forces it, a dirty lockVersion does
                            // not.
                            if (!needDiscrepancyCheck) {
                                for (Integer property : hashEvent.getIgnoredProperties()) {
                                    String propertyName = propertyNames[property.intValue()];
                                    // a dirty property and is not a version only property or is a discrepancy property
                                    if (hashEvent.containsDirtyProperty(propertyName)
                                            && (!getVersionProperties().contains(propertyName) || getDiscrepancyProperties().contains(propertyName))) {
                                        needDiscrepancyCheck = true;
                                    }
                                }
                            }

                            boolean discrepancyChange = false;
                            Set<DomainObject> startingObjects = null;
                            if (needDiscrepancyCheck) {
                                // Recalculate the discrepancy statuses and mark the changed ones as dirty
                                DomainObjectDiscrepancyStatus originalLocalDiscrepancyStatus = versionedHibernateEntity.getLocalDiscrepancyStatus();
                                DomainObjectDiscrepancyStatus originalPlannedDiscrepancyStatus = versionedHibernateEntity.getPlannedDiscrepancyStatus();
                                String originalPlannedDiscrepancyStatusInString = versionedHibernateEntity.getPlannedDiscrepancyStatusAsString();
                                boolean originalClosedValue = versionedHibernateEntity.isClosed();
                                StaleStatus originalStaleStatus = versionedHibernateEntity.getStaleStatus();
                                startingObjects = HibernateVersioningFlushEntityListener.setParentDiscrepanciesAndAddStartingObjectsToBranch(
                                        versionedHibernateEntity, (EventSource) session, false);
                                if (!originalLocalDiscrepancyStatus.equals(versionedHibernateEntity.getLocalDiscrepancyStatus())) {
                                    int localDiscrepancyIndex = COSEHibernateUtils.setProperty(currentState, "localDiscrepancyStatus", propertyNames,
                                            versionedHibernateEntity.getLocalDiscrepancyStatus());
                                    dirtyProperties = addToDirtyProperties(dirtyProperties, localDiscrepancyIndex);
                                    discrepancyChange = true;
                                }
                                // The planned status is compared both as an object and as a
                                // string, and it is stored in its string form.
                                if (!originalPlannedDiscrepancyStatus.equals(versionedHibernateEntity.getPlannedDiscrepancyStatus())
                                        || !originalPlannedDiscrepancyStatusInString.equals(versionedHibernateEntity.getPlannedDiscrepancyStatusAsString())) {
                                    int plannedDiscrepancyIndex = COSEHibernateUtils.setProperty(currentState, "plannedDiscrepancyStatus", propertyNames,
                                            versionedHibernateEntity.getPlannedDiscrepancyStatusAsString());
                                    dirtyProperties = addToDirtyProperties(dirtyProperties, plannedDiscrepancyIndex);
                                    discrepancyChange = true;
                                }
                                if (originalClosedValue != versionedHibernateEntity.isClosed()) {
                                    // closed is stored as the entity's revision id when closed and
                                    // 0 when open; closing at revision 42 stores 42.
                                    int closedIndex = COSEHibernateUtils.setProperty(currentState, "closed", propertyNames,
                                            versionedHibernateEntity.isClosed() ? versionedHibernateEntity.getRevision().getObjectId() : 0L);
                                    dirtyProperties = addToDirtyProperties(dirtyProperties, closedIndex);
                                }
                                if (!originalStaleStatus.equals(versionedHibernateEntity.getStaleStatus())) {
                                    int staleIndex = COSEHibernateUtils.setProperty(currentState, "stale", propertyNames, versionedHibernateEntity
                                            .getStaleStatus());
                                    dirtyProperties = addToDirtyProperties(dirtyProperties, staleIndex);
                                }
                            }
                            if (isUsingDataLevelSecurity()) {
                                // if explicit change (not including version metadata) then requires update permission
                                boolean explicitChange = false;
                                // Relation hash and relation hash-update-revision properties count
                                // as metadata too, so dirtying only them or only version
                                // properties needs no update permission; a deleted entity is not
                                // checked here.
                                Collection<String> relHashProps = versionedHibernateEntity.getEntityMetaData().getRelationHashProperties().values();
                                Collection<String> relHURProps = versionedHibernateEntity.getEntityMetaData().getRelationHURProperties().values();
                                if (dirtyProperties != null) {
                                    for (int i : dirtyProperties) {
                                        if (!VERSION_PROPERTIES.contains(propertyNames[i]) && !relHashProps.contains(propertyNames[i])
                                                && !relHURProps.contains(propertyNames[i])) {
                                            explicitChange = true;
                                            break;
                                        }
                                    }
                                }
                                if ((explicitChange || hasDirtyBackReferences) && !versionedHibernateEntity.isDeleted()) {
                                    PermissionUtilities.checkUpdatePermitted(versionedHibernateEntity.getDomainObject());
                                }
                            }

                            // The condition holds only if a discrepancy check ran, so
                            // startingObjects has been assigned. The collected objects are handed
                            // on when statuses changed or when a check ran on a dirty entity.
                            if (discrepancyChange || (dirtyProperties != null && needDiscrepancyCheck)) {
                                HibernateVersioningFlushEntityListener.addStartingObjects(startingObjects, (EventSource) session);
                            }
                            
                            // Only the version hash is dirty: add the versioned, non-entity dirty back references to it
                            if (dirtyProperties != null && dirtyProperties.length == 1 && versionHashIndex != -1
                                    && dirtyProperties[0] == versionHashIndex && hasDirtyBackReferences) {
                                boolean[] propertyVersionability = getPropertyVersionability();
                                Type[] types = getPropertyTypes();
                                List<Integer> filteredDirtyBackReferences = new ArrayList<>(dirtyBackReferences.size());
                                for (int i = 0; i < dirtyBackReferences.size(); i++) {
                                    int property = dirtyBackReferences.get(i).intValue();
                                    // ensure only properties that are versioned are retained
                                    if (!propertyVersionability[property] || types[property].isEntityType()) {
                                        continue;
                                    } else {
                                        filteredDirtyBackReferences.add(property);
                                    }
                                }
                                if (!filteredDirtyBackReferences.isEmpty()) {
                                    List<Integer> combinedDirtyProperties = new ArrayList<Integer>(filteredDirtyBackReferences);
                                    combinedDirtyProperties.add(versionHashIndex);
                                    Collections.sort(combinedDirtyProperties);
                                    dirtyProperties = ArrayUtils.toPrimitive(combinedDirtyProperties.toArray(new Integer[0]));
                                }
                            }

                            if (hashEvent.isHashChanged()) {
                                if (dirtyProperties == null) {
                                    // no update of this entity follows, so apply the queued hash update
                                    ((VersioningSessionImpl) versioningSession).getDirectActionQueue().acceptTempUpdate(
                                            versionedHibernateEntity.getRevisionKey());
                                } else {
                                    // the hash values are written by the update of this entity instead
                                    ((VersioningSessionImpl) versioningSession).getDirectActionQueue()
                                            .cancelTempUpdate(versionedHibernateEntity.getRevisionKey());
                                }

                                // Whether the list was null is captured before any hash index is
                                // added. Every hash property below then gets the same treatment:
                                // either it is added to the dirty list, or it is copied into
                                // previousState so it does not show as dirty.
                                boolean isNullDirtyProperties = dirtyProperties == null;
                                long openRevision = versionedHibernateEntity.getRevisionKey().getVersioningSession().getOpenRevision().getEntity()
                                        .getObjectId();
                                int versionHurIndex = 0;
                                // The entity and currentState both get the new hash and the open
                                // revision as the hash-update revision; the loop below does the
                                // same for each relation whose hash changed.
                                versionedHibernateEntity.setVersionHash(hashEvent.getHashResult());
                                versionedHibernateEntity.setVersionHUR(openRevision);
                                versionHashIndex = COSEHibernateUtils.setProperty(currentState, "versionHash", propertyNames, hashEvent.getHashResult());
                                versionHurIndex = COSEHibernateUtils.setProperty(currentState, "versionHUR", propertyNames, openRevision);
                                if (!isNullDirtyProperties) {
                                    // include the hash properties in the update
                                    dirtyProperties = addToDirtyProperties(dirtyProperties, versionHashIndex);
                                    dirtyProperties = addToDirtyProperties(dirtyProperties, versionHurIndex);
                                } else {
                                    // keep the previous state in step so the hash properties are not seen as dirty
                                    COSEHibernateUtils.setProperty(previousState, "versionHash", propertyNames, hashEvent.getHashResult());
                                    COSEHibernateUtils.setProperty(previousState, "versionHUR", propertyNames, openRevision);
                                }
                                Map<String, Long> collectionHashChanges = hashEvent.getCollectionHashChanges();
                                for (Map.Entry<String, Long> change : collectionHashChanges.entrySet()) {
                                    int hashPropertyIndex = 0;
                                    int hurPropertyIndx = 0;
                                    versionedHibernateEntity.setHashForRelation(change.getKey(), change.getValue());
                                    versionedHibernateEntity.setHURForRelation(change.getKey(), openRevision);
                                    String hashPropertyName = versionedHibernateEntity.getEntityMetaData().getRelationHashProperties().get(change.getKey());
                                    String hurPropertyName = versionedHibernateEntity.getEntityMetaData().getRelationHURProperties().get(change.getKey());
                                    hashPropertyIndex = COSEHibernateUtils.setProperty(currentState, hashPropertyName, propertyNames, change.getValue());
                                    hurPropertyIndx = COSEHibernateUtils.setProperty(currentState, hurPropertyName, propertyNames, openRevision);
                                    if (!isNullDirtyProperties) {
                                        // include the hash properties in the update
                                        dirtyProperties = addToDirtyProperties(dirtyProperties, hashPropertyIndex);
                                        dirtyProperties = addToDirtyProperties(dirtyProperties, hurPropertyIndx);
                                    } else {
                                        // keep the previous state in step so the hash properties are not seen as dirty
                                        COSEHibernateUtils.setProperty(previousState, hashPropertyName, propertyNames, change.getValue());
                                        COSEHibernateUtils.setProperty(previousState, hurPropertyName, propertyNames, openRevision);
                                    }
                                }
                            }
                        }
                    }
                    }
                }
            }
        }
        
        // Applies to every entity, versioned or not: a change of only the lock version is reported
        // as not dirty.
        if (dirtyProperties != null && dirtyProperties.length == 1 && dirtyProperties[0] == optLockIndex) {
            dirtyProperties = null;
        }
        return dirtyProperties;
    }


    /**
     * Appends a property index unless it is already present, and null starts a one-element array.
     * For example, [2, 5] plus 7 gives a new array [2, 5, 7], while [2, 5] plus 5 returns the same
     * array. The result is not sorted.
     */
    protected int[] addToDirtyProperties(int[] dirtyProperties, int property) {
        int[] result = dirtyProperties;
        if (result == null) {
            result = new int[1];
            result[0] = property;
        } else { // avoids duplicates
            for (int i : result) {
                if (i == property) {
                    return result;
                }
            }
            result = Arrays.copyOf(result, result.length + 1);
            result[result.length - 1] = property;
        }
        return result;
    }

    protected DiscrepancyVersionHashEvent calculateEntityHash(EventSource session, VersionedHibernateEntity entity, int[] dirtyProperties, int[] dirtyBackReferences,
            Object[] currentState, Object[] previousState) {
        // Builds the entity's version hash event with flush mode COMMIT, restored in finally. The
        // event is either a full rehash of selected relations or an incremental update from the
        // previous hash and the dirty properties.
        FlushMode previousFlushMode = session.getFlushMode();
        try {
            session.setFlushMode(FlushMode.COMMIT);
            String[] propertyNames = getPropertyNames();
            DiscrepancyVersionHashEvent hashEvent = null;
            boolean rehashRequired = false;
            VersioningSessionImpl versioningSession = (VersioningSessionImpl) entity.getRevisionKey().getVersioningSession();
            Long previousHash = null;
            Long hashUpdateRevision = entity.getVersionHUR();
            // override from queue if applicable
            PropertyUpdateAction.Values updateToHUR = versioningSession.getDirectActionQueue().hasUpdate(entity.getRevisionKey(), "versionHUR");
            if (updateToHUR != null) {
                hashUpdateRevision = (Long) updateToHUR.getNewValue();
            }
            RevisionKey revisionKey = entity.getRevisionKey();
            // The loaded revision is that of the previous revision key when there is one,
            // otherwise that of this key.
            Long loadedRevision = domainObjectUtils.getIdFromObject(revisionKey.getRevision());
            if (revisionKey.getPreviousRevisionKey() != null) {
                loadedRevision = domainObjectUtils.getIdFromObject(revisionKey.getPreviousRevisionKey().getRevision());
            }
            BranchEntity persistenceBranch = versioningSession.getOpenRevision().getBranch().getEntity();
            BranchEntity loadedBranch = (BranchEntity) COSEHibernateUtils.getProperty(previousState, "branch", propertyNames);
            // a full rehash is needed when persisting to a child branch of the loaded branch
            // and the hash was updated after the loaded revision
            if (hashUpdateRevision != null
                    && persistenceBranch != loadedBranch && persistenceBranch.getParentBranch() != null 
                    && persistenceBranch.getParentBranch() == loadedBranch
                    && hashUpdateRevision > loadedRevision) {
                // Example: an entity loaded from the parent branch at revision 10, whose hash was
                // updated at revision 12, is now persisted in a direct child branch. Since 12 >
                // 10, a rehash is needed. Branches are compared by instance identity.
                rehashRequired = true;
            }
            if (rehashRequired) {
                // Only relations whose hash-update revision is later than the loaded revision are
                // rehashed, using the queued value first; the set keeps the metadata order.
                Set<String> collectionsInNeedOfRehash = new LinkedHashSet<String>();
                for (Map.Entry<String, String> relHashEntry : entity.getEntityMetaData().getRelationHURProperties().entrySet()) {
                    String relationshipName = relHashEntry.getKey();
                    Long relationHUR = entity.getHURForRelation(relationshipName);
                    // override from queue if applicable
                    PropertyUpdateAction.Values updateToRelHUR = versioningSession.getDirectActionQueue().hasUpdate(entity.getRevisionKey(),
                            relHashEntry.getValue());
                    if (updateToRelHUR != null) {
                        relationHUR = (Long) updateToRelHUR.getNewValue();
                    }
                    if (relationHUR != null && relationHUR > loadedRevision) {
                        collectionsInNeedOfRehash.add(relationshipName);
                    }
                }
                hashEvent = new DiscrepancyVersionHashEvent(entity.getDomainObject(), collectionsInNeedOfRehash);
            } else {
                // The previous hash is taken from a queued update first, then from previousState.
                if (previousHash == null) {
                    // override from queue if applicable
                    PropertyUpdateAction.Values updateToHash = versioningSession.getDirectActionQueue().hasUpdate(entity.getRevisionKey(), "versionHash");
                    if (updateToHash != null) {
                        previousHash = (Long) updateToHash.getNewValue();
                    }
                    if (previousHash == null) {
                        previousHash = (Long) COSEHibernateUtils.getProperty(previousState, "versionHash", propertyNames);
                    }
                }
                Set<DirtyHashProperty> hashDirtyProperties = new LinkedHashSet<DirtyHashProperty>();
                // Dirty properties and back references go into the event only when a previous hash
                // exists, each entry holding the property name with its old and new values;
                // without one the set stays empty.
                if (previousHash != null) {
                    if (dirtyProperties != null) {
                        for (int dirtyPropertyIndex : dirtyProperties) {
                            hashDirtyProperties.add(new DirtyHashProperty(propertyNames[dirtyPropertyIndex], previousState[dirtyPropertyIndex],
                                    currentState[dirtyPropertyIndex]));
                        }
                    }
                    if (dirtyBackReferences != null) {
                        for (int dirtyPropertyIndex : dirtyBackReferences) {
                            hashDirtyProperties.add(new DirtyHashProperty(propertyNames[dirtyPropertyIndex], previousState[dirtyPropertyIndex],
                                    currentState[dirtyPropertyIndex]));
                        }
                    }
                }
                hashEvent = new DiscrepancyVersionHashEvent(entity.getDomainObject(), previousHash, hashDirtyProperties);
            }
            // The calculator fills in the event, and the caller reads the result, the changed
            // flag, the ignored properties and the relation hash changes from it.
            HibernateVersionHashCalculator calculator = new HibernateVersionHashCalculator(session, entity.getRevisionKey().getVersioningSession()
                    .getSessionConfiguration());
            calculator.onCalculate(hashEvent);
            return hashEvent;
        } finally {
            session.setFlushMode(previousFlushMode);
        }
    }
    
    /**
     * Registers an entity hydrated without a querying context in the persistence context later,
     * when reassociate is called. It owns a copy of the hydrated values, which reassociate may
     * change.
     */
    private class VersionedPersistenceContextRefresher implements PersistenceContextRefresher {

        private final SessionImplementor session;
        private final VersionedHibernateEntity entity;
        private final Object[] values;
        private final boolean allProperties;

        /**
         * All three references are required, and the values array is copied, so later changes to
         * the caller's array do not reach it.
         */
        private VersionedPersistenceContextRefresher(SessionImplementor session, VersionedHibernateEntity entity, Object[] values, boolean allProperties) {
            if (session == null) {
                throw new IllegalArgumentException("VersionedDomainObjectTablePerClassPersister.VersionedPersistenceContextRefresher: missing session");
            }
            this.session = session;
            if (entity == null) {
                throw new IllegalArgumentException("VersionedDomainObjectTablePerClassPersister.VersionedPersistenceContextRefresher: missing entity");
            }
            this.entity = entity;
            if (values == null) {
                throw new IllegalArgumentException("VersionedDomainObjectTablePerClassPersister.VersionedPersistenceContextRefresher: missing values");
            }
            this.values = Arrays.copyOf(values, values.length);
            this.allProperties = allProperties;
        }

        @Override
        public VersionedHibernateEntity reassociate() {
            PersistenceContext persistenceContext = session.getPersistenceContext();
            // The querying branch or revision must be set on the key by now; referenced keys are
            // then relinked without repair.
            if (!entity.getRevisionKey().hasQueryingBranchOrRevision()) {
                throw new COSERuntimeException(MessageFormat.format("No querying branch or querying revision has been associated - {0}: {1}",
                        entity.getRevisionKey(), entity));
            }
            associateForeignKeysToVersioning(entity.getRevisionKey(), values, false, session);
            // One-to-one slots nulled at hydration are given the entity's own revision key, and
            // the flag is cleared so this happens only once.
            if (entity.getRevisionKey().needsRepairing()) {
                Type[] types = getPropertyTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].isEntityType()) {
                        EntityType entityType = (EntityType) types[i];
                        if (VersionedHibernateEntity.class.isAssignableFrom(entityType.getReturnedClass())
                                && entityType instanceof OneToOneType
                                && entityType.getForeignKeyDirection().equals(ForeignKeyDirection.FOREIGN_KEY_TO_PARENT)) {
                            values[i] = entity.getRevisionKey();
                        }
                    }
                }
                entity.getRevisionKey().setNeedsRepairing(false);
            }
            
            // The context is keyed by the revision key, which now carries the querying context.
            EntityKey entityKey = new EntityKey(entity.getRevisionKey(), VersionedDomainObjectTablePerClassPersister.this, EntityMode.POJO);
            Object existingEntity = persistenceContext.getEntity(entityKey);
            // An entity already in the context under this key is normally returned instead. The
            // exception is one from a child branch of this entity's branch that has no previous
            // revision and started at or after this entity's revision. It is re-registered under a
            // key whose querying branch is its own, keeping its entry's state, and this entity is
            // loaded instead.
            if (existingEntity != null) {
                try {
                    boolean canUseExisting = true;
                    if (existingEntity instanceof VersionedHibernateEntity) {
                        VersionedHibernateEntity versionedExisting = (VersionedHibernateEntity) existingEntity;
                        if (!versionedExisting.getBranch().isMainBranch() &&
                            !versionedExisting.getBranch().isEquivalent(entity.getBranch())) {

                            // the existing entity belongs to a child branch: re-key it under its own branch
                            if (versionedExisting.getBranch().getParentBranch().isEquivalent(entity.getBranch()) && 
                                entity.getRevision().getObjectId() <= versionedExisting.getBranch().getStartingRevision().getObjectId() && 
                                versionedExisting.getRevisionKey().getPreviousRevisionKey() == null) {
                                
                                EntityEntry entry = persistenceContext.getEntry(versionedExisting);
                                persistenceContext.removeEntity(entityKey);
                                versionedExisting.getRevisionKey().setQueryingBranch(versionedExisting.getBranch());
                                EntityKey newKey = new EntityKey(versionedExisting.getRevisionKey(), VersionedDomainObjectTablePerClassPersister.this, 
                                        EntityMode.POJO);
                                persistenceContext.addEntity(versionedExisting, entry.getStatus(), entry.getPersister().getPropertyValues(versionedExisting, session.getEntityMode()), 
                                        newKey, entry.getVersion(), entry.getLockMode(), entry.isExistsInDatabase(), 
                                        VersionedDomainObjectTablePerClassPersister.this, false, entry.isLoadedWithLazyPropertiesUnfetched());
                                canUseExisting = false;
                            } 
                        }           
                    }
                    
                    if (canUseExisting) {
                        return (VersionedHibernateEntity) existingEntity;
                    }
                } catch (ClassCastException ex) {
                    // A context entry that is not a versioned entity surfaces as a class cast and
                    // is reported with both entities.
                    throw new COSERuntimeException(MessageFormat.format("Mismatched entity found in persistence context - {0}: expected <{1}>, found <{2}>",
                            entity.getRevisionKey(), entity, existingEntity), ex);
                }
            }

            // Deleted rows are registered only when the key asks to include deleted ones;
            // otherwise the entity is returned without a context entry or initialisation.
            Long deletedValue = (Long) COSEHibernateUtils.getProperty(values, "deleted", getPropertyNames());
            if (deletedValue == null || deletedValue == 0L || entity.getRevisionKey().includeDeleted()) { // don't add any loaded data for deleted entities
                LockMode lockMode = LockMode.NONE;
                // The version is read from the hydrated values. The entity is added as LOADING,
                // with lazy properties marked unfetched when not all properties were read, and
                // then initialised in two phases, with load events only when the session is an
                // event source.
                Object version = Versioning.getVersion(values, VersionedDomainObjectTablePerClassPersister.this);
                // Add the relevant data to the persistence context and initialize the entity
                persistenceContext.addEntity(entity, Status.LOADING, values, entityKey, version, lockMode, true,
                        VersionedDomainObjectTablePerClassPersister.this, false, !allProperties);
                PreLoadEvent preLoadEvent;
                PostLoadEvent postLoadEvent;
                if (session.isEventSource()) {
                    preLoadEvent = new PreLoadEvent((EventSource) session);
                    postLoadEvent = new PostLoadEvent((EventSource) session);
                } else {
                    preLoadEvent = null;
                    postLoadEvent = null;
                }
                // never readonly
                boolean readOnly = false;
                TwoPhaseLoad.initializeEntity(entity, readOnly, session, preLoadEvent, postLoadEvent);
            }
            return entity;
        }
    }

    /**
     * Answers containsColumn from a set built on the first call from the columns present then. The
     * set is not refreshed, so it relies on the table's columns being complete by that first call
     * and on Column equality.
     */
    private static final class OptimizedTable extends WrappedTable {

        private static final long serialVersionUID = 1L;
        private Set<Column> columns = null;

        OptimizedTable(Table innerTable) {
            super(innerTable);
        }

        @Override
        public boolean containsColumn(Column column) {
            if (columns == null) {
                columns = new HashSet<Column>();
                Iterator<Column> columnIterator = (Iterator<Column>) getColumnIterator();
                while (columnIterator.hasNext()) {
                    columns.add(columnIterator.next());
                }
            }
            return columns.contains(column);
        }

    }

    /**
     * Returns the unmodifiable list that findDirty uses to tell versioning metadata from explicit
     * changes.
     */
    public static List<String> getVersionProperties() {
        return VERSION_PROPERTIES;
    }
    
    /**
     * Name of the first table, as opposed to getTableName(), which may hold the union query the
     * constructor splits.
     */
    public String getDirectTableName() {
        return getTableName(0);
    }

    /**
     * Returns the unmodifiable list of discrepancy properties that still force a discrepancy check
     * when dirty.
     */
    public static List<String> getDiscrepancyProperties() {
        return DISCREPANCY_PROPERTIES;
    }
}
