/*
 * Implements the domain manager on top of one Hibernate Session. It finds domain objects by id,
 * name, unique key or UOR, persists, removes, detaches and attaches them, and drives branch and
 * revision versioning, including merge, revert, restore and object locking. A query on a versioned
 * class is built in two steps: addVersionQueryWhereClause appends a revision clause, then
 * addVersionQueryParameters binds branch and revision values in the same named or positional form,
 * walking from the queried branch up through each branch's starting revision. The versioning
 * session created in the constructor is the shared state behind all of this; it holds the open
 * revision, the batching flag and the querying context. Most public finders and write operations
 * run inside a profiling request that is ended in a finally block.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.LockEntity;
import com.veldetia.cose.exceptions.BranchException;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.ConstraintViolationException;
import com.veldetia.cose.exceptions.InvalidUORException;
import com.veldetia.cose.exceptions.LockException;
import com.veldetia.cose.exceptions.NonUniqueResultException;
import com.veldetia.cose.exceptions.ObjectLockedException;
import com.veldetia.cose.exceptions.ObjectNotFoundException;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.hibernate.profiling.ProfilingHibernateQuery;
import com.veldetia.cose.hibernate.queries.DrivingObjectUniqueKeyData;
import com.veldetia.cose.hibernate.queries.RevisionQueryHelper;
import com.veldetia.cose.hibernate.queries.UORUniqueKeyData;
import com.veldetia.cose.hibernate.queries.UniqueKeyData;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.utils.HibernateDomainObjectUtils;
import com.veldetia.cose.hibernate.utils.UniqueKeyUtilities;
import com.veldetia.cose.hibernate.versions.BranchHibernateEntity;
import com.veldetia.cose.hibernate.versions.LockHibernateEntity;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.UnversionedSession;
import com.veldetia.cose.hibernate.versions.VersioningSession;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;
import com.veldetia.cose.hibernate.versions.persistence.COSEDirectActionQueue;
import com.veldetia.cose.hibernate.versions.persistence.HibernateDiscrepancyCounterCalculator;
import com.veldetia.cose.hibernate.versions.persistence.HibernateNamedParametersRevisionSubselect;
import com.veldetia.cose.hibernate.versions.persistence.HibernatePositionalParametersRevisionSubselect;
import com.veldetia.cose.hibernate.versions.persistence.HibernateRevisionSubselect;
import com.veldetia.cose.hibernate.versions.persistence.HibernateVersionHashCalculator;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DiscrepancyCounterCalculator;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectList;
import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.model.VersionHashCalculator;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.security.PermissionUtilities;
import com.veldetia.cose.security.SecurityQueryMode;
import com.veldetia.cose.session.AbstractDomainManager;
import com.veldetia.cose.session.COSEFlushMode;
import com.veldetia.cose.session.DetachParameters;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.DomainObjectMerger;
import com.veldetia.cose.session.DomainObjectRestorer;
import com.veldetia.cose.session.DomainObjectReverter;
import com.veldetia.cose.session.DomainTransaction;
import com.veldetia.cose.session.MergeParameters;
import com.veldetia.cose.session.MergeResult;
import com.veldetia.cose.session.RestoreParameters;
import com.veldetia.cose.session.RevertResult;
import com.veldetia.cose.session.SessionConfiguration;
import com.veldetia.cose.utils.DomainObjectUtils;
import com.veldetia.cose.utils.UORObject;
import com.veldetia.cose.utils.UORParamString;
import com.veldetia.cose.utils.versions.VersionedObjectExistenceState;
import com.veldetia.cose.utils.versions.VersionedQueryRequest;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.QueryResult;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.Versioning;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.transaction.Synchronization;

import org.apache.commons.lang3.mutable.MutableInt;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.engine.DirectActionQueue;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.EventSource;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.transaction.CMTTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to the single Hibernate Session given to the package-private constructor,
 * and every read and write goes through that session.
 */
@SuppressWarnings("deprecation")
public class HibernateDomainManager extends AbstractDomainManager implements DomainManager {

	public static final String J2SE_PERSISTENCE_UNIT_NAME = "cose-j2se-persistence";
	public static final String J2EE_PERSISTENCE_UNIT_NAME = "cose-j2ee-persistence";
	
	// Size of chunks to use whilst querying within collections
	public static final int BATCH_SIZE = 200;
	/**
	 * Maximum number of names bound into one IN list by findByNames; a list of 450 names runs as
	 * three queries with 200, 200 and 50 placeholders.
	 */
	public static final int FIND_BY_NAMES_CHUNK_SIZE = 200;
	
	/**
	 * One instance is reused for every positional-parameter revision subselect, whereas the
	 * named-parameter path in addVersionQueryWhereClause builds a new
	 * HibernateNamedParametersRevisionSubselect each time.
	 */
	private static final HibernateRevisionSubselect HIBERNATE_POSITIONAL_PARAMETER_REVISION_SUBSELECT = new HibernatePositionalParametersRevisionSubselect();
	private static final Logger LOGGER = LoggerFactory.getLogger(HibernateDomainManager.class);

	/**
	 * All loads, queries, flushes and evictions go through this session; getHibernateSession
	 * unwraps EntityManager delegates from it when a plain Hibernate Session is needed.
	 */
	private final Session session;
	/**
	 * Created lazily by getTransaction and reused from then on; newInstance also treats a non-null
	 * value as a sign that a transaction is in use.
	 */
	private HibernateDomainTransaction currentTransaction = null;
	/**
	 * Set once in the constructor, to a versioning or an unversioned implementation depending on
	 * the cose.versioned session parameter, and never replaced afterwards.
	 */
	private VersioningSession versioningSession = null;
	/**
	 * Cache for the main branch found or created by getOrCreateDefaultBranch; clear resets it to
	 * null so the next lookup reads it again in this session.
	 */
	private Branch defaultBranch = null;
	private final DomainObjectUtils domainObjectUtils = new HibernateDomainObjectUtils();

	/**
	 * Taken from the session configuration in the constructor and changeable later through the
	 * setter; only the getter reads it in this class.
	 */
	private boolean isCascadeDeleteIgnoreOptionalParentOrphans;
	
	/**
	 * Session parameter key for allowing snapshots.
	 */
	public static final String ALLOW_SNAPSHOTS = "cose.versioning.allow_snapshots";
	
	/**
	 * A single attacher shared by attach, by the merger from newMergeParameters and by the
	 * reverter in createRevertBranch.
	 */
	private final DomainObjectAttributeAttacher objectAttacher = new DomainObjectAttributeAttacher();
	
	/**
	 * The order of steps matters: the direct action queue must exist on the session before the
	 * versioning session is built with it, and the versioning session must exist before
	 * checkOpenRevision can open a revision through it. If the session is not a
	 * SessionImplementor, the queue passed on stays null.
	 */
	HibernateDomainManager(COSERealm realm, Session session) {
		super(realm);
		this.session = session;
		
		COSEDirectActionQueue directActionQueue = null;
		
		// A queue already attached to this Hibernate session is reused, so several managers over
		// the same session share one queue instead of each installing its own.
		if (session instanceof SessionImplementor) {
			directActionQueue = COSEDirectActionQueue.getDirectActionQueue((SessionImplementor)session);
			
			if (directActionQueue == null) {
				directActionQueue = new COSEDirectActionQueue();
				COSEDirectActionQueue.setDirectActionQueue((SessionImplementor)session, directActionQueue);
			}
		}
		
		if (isVersioningEnabled()) {
			versioningSession = new VersioningSessionImpl(this, directActionQueue);
		} else {
			versioningSession = new UnversionedSession(this);
		}
		
		// Opens a revision at once when the session's transaction is already active or container
		// managed.
		checkOpenRevision();

		// When the batch mode enables it for transactions, relationship batching stays on for the
		// whole life of this manager, not just one operation.
		if (getSessionConfiguration().getBatchMode().isTransactionEnabled()) {
			getVersioningSession().setAllowBatching(true);

			LOGGER.info("Transaction using relationship batching");
		}

		// With data level security, the security session is closed once the transaction has
		// committed or rolled back; any other completion status leaves it open.
		if (realm.isUsingDataLevelSecurity()) {
			session.getTransaction().registerSynchronization(new Synchronization() {
				public void afterCompletion(int status) {
					if (javax.transaction.Status.STATUS_ROLLEDBACK == status || javax.transaction.Status.STATUS_COMMITTED == status) {
						closeSecuritySession();
					}
				}
				
				public void beforeCompletion() {}
			});
		}
		
		isCascadeDeleteIgnoreOptionalParentOrphans = getSessionConfiguration().isCascadeDeleteIgnoreOptionalParentOrphans();
	}
	
	@Override
	public <T extends DomainObject> T findById(Class<T> domainClass, String primaryKey) {
		// The public lookup never returns an object whose current version is marked deleted.
		return findById(domainClass, primaryKey, false);
	}

	/**
	 * Converts the string id with COSEModel.getEntityPrimaryKey and loads through session.get,
	 * using a plain or a RevisionKey key from getKey. A deleted versioned row is hidden unless
	 * includeDeleted is set, and the querying branch or revision is stamped on the entity. The
	 * result, which may be null, always passes through the security manager before it is returned.
	 */
	private <T extends DomainObject> T findById(Class<T> domainClass, String primaryKey, boolean includeDeleted) {
		String requestName = null;
		
		// requestName stays null when profiling is off, and endRequest in the finally block is
		// still called with that null value.
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.findById(" + (domainClass != null ? domainClass.getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}
		
		try {
			Class<? extends InventoryEntity> entityClass = super.getOwningRealm().getModel().getEntityClass(domainClass);
			
			Serializable key = getKey(domainClass, COSEModel.getEntityPrimaryKey(primaryKey), includeDeleted);
			InventoryEntity entityObject = (InventoryEntity)session.get(entityClass, key);
			T result = null;
			
			// Only versioned entities carry a deleted flag; unversioned entities are returned
			// exactly as loaded.
			if (entityObject != null && entityObject instanceof VersionedHibernateEntity) {
				VersionedHibernateEntity versionedEntityObject = (VersionedHibernateEntity)entityObject;
				if (versionedEntityObject.isDeleted() && !includeDeleted) {
					entityObject = null;
				}
			}
			
			if (entityObject != null) {
				// addQueryingBranchOrRevision may return a different entity instance when the
				// revision key has a persistence context refresher, so the returned instance
				// supplies the domain object.
				entityObject = getVersioningSession().addQueryingBranchOrRevision(entityObject);
				result = (T)entityObject.getDomainObject();
			}
			
			return getSecurityManager().processQueryResults(result, this);
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	/**
	 * Unversioned classes are keyed by the bare long id. Versioned classes are keyed by a
	 * RevisionKey that also carries this versioning session, the branch and revision being queried
	 * (each may be null) and the includeDeleted flag, and session.get resolves the version through
	 * that key.
	 */
	private <T> Serializable getKey(Class<T> domainClass, long objectId, boolean includeDeleted) {
		boolean versioned = Versioning.isVersioned(domainClass);
		
		Serializable key;
		
		if (!versioned) {
			key = objectId;
		} else {
			RevisionKey revisionKey = new RevisionKey(objectId, null);
			
			revisionKey.setVersioningSession(getVersioningSession());
			revisionKey.setQueryingBranch((BranchHibernateEntity)(getBranchToQuery() != null ? getBranchToQuery().getEntity() : null));
			revisionKey.setQueryingRevision((RevisionHibernateEntity)(getQueryingRevision() != null ? getQueryingRevision().getEntity() : null));
			revisionKey.setIncludeDeleted(includeDeleted);
			
			key = revisionKey;
		}
		return key;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends DomainObject> List<T> findByIds(Class<T> domainClass, List<String> objectIds) {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.findByIds(" + (domainClass != null ? domainClass.getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}
		
		try {
			boolean versioned = Versioning.isVersioned(domainClass);
			
			List<T> result = new ArrayList<T>(objectIds.size());
			Map<String, T> objectMap = new HashMap<String, T>(objectIds.size());

			for (int listOffset = 0; listOffset < objectIds.size(); listOffset += BATCH_SIZE) {
				StringBuilder queryString = new StringBuilder();

				// Versioned entities keep their id inside the composite revisionKey, so the IN
				// test must name that path.
				String idField = (versioned ? "revisionKey.id" : "id");
				// The entity name is the domain class name with 'Entity' appended, and 'd' is the
				// alias the version clause is built for.
				queryString.append("SELECT d FROM ").append(domainClass.getName()).append("Entity d WHERE d.").append(idField).append(" IN (?");
				
				// count ends as the number of placeholders in this chunk, the smaller of
				// BATCH_SIZE and the ids remaining. With 450 ids and listOffset 400, i starts at
				// 401 and the loop stops when i reaches 450, leaving count at 50.
				int count = 1;
				int i = listOffset+1;
				while (count < BATCH_SIZE && i < objectIds.size()) {
					queryString.append(", ?");
					++count;
					++i;
				}
				queryString.append(")");

				if (versioned) {
					queryString.append(" AND ");
					
					// The revision clause uses positional parameters, so its values must be bound
					// after the id placeholders that come before it in the text.
					addVersionQueryWhereClause(domainClass, queryString, "d", false, null, null);
				}

				HibernateDomainQuery query = createQuery(queryString.toString());
				int index;
				// When this loop ends, index equals count, which is the first positional slot
				// after the ids and where the version parameters start.
				for (index = 0; index < count; ++index) {
					query.setQueryParameter(index, COSEModel.getEntityPrimaryKey(objectIds.get(listOffset + index)));
				}

				if (versioned) {
					addVersionQueryParameters(query.getHibernateQuery(), false, index);
				}

				for (T t : (List<T>) query.getResultList()) {
					// The map absorbs any overlap between chunks; results with ids not in the list
					// are never looked up.
					objectMap.put(t.getObjectId(), t);
				}
			}
			for (String id : objectIds) {
				result.add(objectMap.get(id));
			}
			return result;
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends DomainObject> List<T> findByName(Class<T> domainClass, String name) {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.findByName(" + (domainClass != null ? domainClass.getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}

		try {
			if (domainClass == null || name == null) {
				throw new COSERuntimeException(MessageFormat.format("findByName(): domainClass \"{0}\" or name \"{1}\" is not expected to be null", domainClass, name));
			}

			HibernateDomainQuery query = null;

			// createNamedQuery is called without an expected parameter map, so it does not return
			// null; query stays null only if the exception is caught here.
			try {
				query = createFindByNameQuery(domainClass, "findByExactName", name);
			} catch (UniqueKeyException e) {
				LOGGER.warn("UniqueKeyException not expected in findByName use of createFindByNameQuery", e);
			}
			if (query == null) {
				throw new COSERuntimeException("findByName(): Unable to generate a valid query");
			}
			return (List<T>) query.getResultList();
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}

	public DomainObject findByReference(DomainObjectReference domainObjectReference) {
		return findByReference(domainObjectReference, false);
	}

	/**
	 * Resolves the class by name through the model's class map and delegates to findById. An
	 * unknown name, or any failure during the lookup, becomes a COSERuntimeException.
	 */
	public DomainObject findByReference(DomainObjectReference domainObjectReference, boolean includeDeleted) {
		String domainClassName = domainObjectReference.getDomainClassName();
		
		Class<? extends DomainObject> domainClass;
		try {
            COSEModel model = getOwningRealm().getModel();
            domainClass = (Class<? extends DomainObject>) model.getAllClasses().get(domainClassName);
		} catch (Exception ex) {
			throw new COSERuntimeException(MessageFormat.format("findByReference(): Failed to resolve domainClassName - {0}", domainClassName), ex);
		}
		
		if (domainClass == null) {
			throw new COSERuntimeException(MessageFormat.format("findByReference(): domainClassName \"{0}\" not known to COSERealm \"{1}\"", domainClassName, getOwningRealm().getName()));
		}
		return findById(domainClass, domainObjectReference.getDomainObjectId(), includeDeleted);
	}

	@SuppressWarnings("unchecked")
	@Override
	public DomainObject findByUOR(String UOR) throws ClassNotFoundException, InvalidUORException, ObjectNotFoundException {
		// Unlike the other finders, the request name is built whether or not profiling is on,
		// because it includes the UOR itself.
		String requestName = "HibernateDomainManager.findByUOR(" + UOR + ")";
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			super.getProfilingSession().startRequest(requestName);
		}
		
		try {
			UORObject uorObject = new UORObject(super.getOwningRealm(), UOR);
		
			HibernateDomainQuery query = createFindByUniqueKeyQuery(new UORUniqueKeyData(uorObject), "SELECT t");
			
			if (query == null) {
	        	String exceptionParameters = getExceptionParameters(uorObject.getDomainClass());
	        	throw new InvalidUORException(MessageFormat.format("Missing or incorrect parameters in UOR. Please specify the missing parameter(s) [{0}] " +
	        			"(or those from an inherited unique key) in the UOR {1}", exceptionParameters, UOR));
			}
			
			DomainObject domainObject = query.getSingleResult();
			
			if (domainObject == null) {
				throw new ObjectNotFoundException(MessageFormat.format("{0} not found", UOR));
			} 
			
			return domainObject;
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	@Override
	public DomainObject findByUORs(List<String> UORs) throws ClassNotFoundException, InvalidUORException, ObjectNotFoundException, NonUniqueResultException {
		final String requestName = "HibernateDomainManager.findByUORs(" + UORs + ")";
		// The profiling request is started here without checking isProfilingEnabled first.
		super.getProfilingSession().startRequest(requestName);
		try {
			Set<HibernateDomainQuery> queries = convertUorsToQueries(UORs);
			Set<DomainObject> foundObjects = new HashSet<DomainObject>();
			for (HibernateDomainQuery query : queries) {
				DomainObject domainObject = query.getSingleResult();
				// A UOR that matches no object is skipped instead of failing, provided another UOR
				// finds the object.
				if (domainObject == null) {
					continue;
				}
				foundObjects.add(domainObject);
			}
			if (foundObjects.size() != 1) {
				if (foundObjects.size() > 1) {
					final StringBuilder sb = new StringBuilder(UORs.toString()).append(" not unique\n").append(foundObjects.size()).append(" objects found: ");
					int i = 0;
					for (DomainObject domainObject : foundObjects) {
						try {
							sb.append("\nObject ").append(++i).append(": ")
									.append(domainObject.getUORs().toString());
						} catch (UniqueKeyException e) {
							LOGGER.warn("findByUORS: failed to generate UORs for domain object when building NonUniqueResultException", e);
						}
					}
					throw new NonUniqueResultException(sb.toString());
				}
				throw new ObjectNotFoundException(MessageFormat.format("{0} not found", UORs));
			}
			return foundObjects.iterator().next();
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}

	@SuppressWarnings("unchecked")
	private Set<HibernateDomainQuery> convertUorsToQueries(List<String> UORs) throws InvalidUORException, ClassNotFoundException {
		if (UORs == null || UORs.isEmpty()) {
			return Collections.emptySet();
		}
		
		List<UORObject> uorObjects = new ArrayList<UORObject>();
		Class<? extends DomainObject> domainClass = null;
		for (String UOR : UORs) {
			UORObject uorObject = new UORObject(super.getOwningRealm(), UOR);
			uorObjects.add(uorObject);
			if (domainClass == null) {
				domainClass = uorObject.getDomainClass();
			} else if (!uorObject.getDomainClass().equals(domainClass)) {
				throw new InvalidUORException(MessageFormat.format("Multiple UORs referencing different classes, found {0} and {1}", 
						uorObject.getDomainClass().getName(), domainClass.getName()));
			}
		}

		Set<HibernateDomainQuery> queries = new HashSet<HibernateDomainQuery>();
		boolean queryFound = false;
		for (UORObject uorObject : uorObjects) {
			HibernateDomainQuery query = createFindByUniqueKeyQuery(new UORUniqueKeyData(uorObject), "SELECT t");
			if (query != null) {
				queryFound = true;
				queries.add(query);
			}
		}
		if (!queryFound) {
			String exceptionParameters = getExceptionParameters((Class<DomainObject>) domainClass);
			final StringBuilder uorSB = new StringBuilder();
			uorSB.append(System.getProperty("line.separator"));
			uorSB.append("Invalid UORs: ");
			for (UORObject uorObject : uorObjects) {
				uorSB.append(uorObject.getUOR());
				uorSB.append(System.getProperty("line.separator"));
			}
			final String invalidUors = uorSB.toString();
			throw new InvalidUORException(MessageFormat.format("Missing or incorrect parameters in UORs. Please specify the missing parameter(s) [{0}] "
					+ "(or those from an inherited unique key) in the UOR. " + invalidUors, exceptionParameters));
		}
		return queries;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends DomainObject> T findByUniqueName(Class<T> domainClass, String name) throws ObjectNotFoundException, NonUniqueResultException {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.findByUniqueName(" + (domainClass != null ? domainClass.getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}

		try {
			if (domainClass == null || name == null) {
				throw new COSERuntimeException(MessageFormat.format("findByUniqueName(): domainClass \"{0}\" or name \"{1}\" is not expected to be null", domainClass, name));
			}

			HibernateDomainQuery query = null;
			
			try {
				query = createFindByNameQuery(domainClass, "findByExactName", name);
			} catch (UniqueKeyException e1) {
				LOGGER.warn("UniqueKeyException not expected in findByUniqueName use of createFindByNameQuery", e1);
			}
			if (query == null) {
				throw new COSERuntimeException("findByUniqueName(): Unable to generate a valid query");
			}
			T domainObject = null;
			try {
				domainObject = (T)query.getSingleResult();
				if (domainObject == null) {
					throw new ObjectNotFoundException(MessageFormat.format("{0} ({1}) not found", domainClass.getName(), name));
				}
				return domainObject;
			} catch (org.hibernate.NonUniqueResultException e) {
				throw new NonUniqueResultException(MessageFormat.format("{0} ({1}) not unique", domainClass.getName(), name), e);
			}
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private <T extends DomainObject> HibernateDomainQuery createFindByNameQuery(Class<T> domainClass, String queryNameSuffix, String domainObjectName) throws UniqueKeyException {
		// Look up the named query for this domain class
		HibernateDomainQuery domainQuery = createNamedQuery(domainClass, queryNameSuffix, null);

		domainQuery.setQueryParameter("name", domainObjectName);
		
		// For versioned objects, add the branch/revision parameters as named parameters
		if (Versioning.isVersioned(domainClass)) {
			addVersionQueryParameters(domainQuery.getHibernateQuery(), true, -1);
		}

		return domainQuery;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends DomainObject> List<T> findByNames(Class<T> domainClass, List<String> objectNames) {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.findByNames(" + (domainClass != null ? domainClass.getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}
		
		try {
			boolean versioned = Versioning.isVersioned(domainClass);

			List<T> result = new ArrayList<T>();

			for (int listOffset = 0; listOffset < objectNames.size(); listOffset += FIND_BY_NAMES_CHUNK_SIZE) {
				StringBuilder queryString = new StringBuilder();

				queryString.append("SELECT d FROM ").append(domainClass.getName()).append("Entity d WHERE d.name IN (?");
				int count = 1;
				int i = listOffset+1;
				while (count < FIND_BY_NAMES_CHUNK_SIZE && i < objectNames.size()) {
					queryString.append(", ?");
					++count;
					++i;
				}
				queryString.append(")");

				if (versioned) {
					queryString.append(" AND ");
					
					addVersionQueryWhereClause(domainClass, queryString, "d", false, null, null);
				}

				HibernateDomainQuery query = createQuery(queryString.toString());
				int index;
				for (index = 0; index < count; ++index) {
					query.setQueryParameter(index, objectNames.get(listOffset + index));
				}

				if (versioned) {
					addVersionQueryParameters(query.getHibernateQuery(), false, index);
				}

				for (T t : (List<T>) query.getResultList()) {
					result.add(t);
				}
			}
			return result;
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}

	@Override
	public <T extends DomainObject> QueryResult<T> query(Class<T> domainClass, int startIndex, int length, QueryRequest queryRequest) {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.query(" + (domainClass != null ? domainClass.getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}
		
		try {
			return QueryHelper.query(this, domainClass, startIndex, length, queryRequest);
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	@Override
	public <T extends DomainObject> T querySingle(Class<T> domainClass, QueryRequest queryRequest) throws ObjectNotFoundException, NonUniqueResultException {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.querySingle(" + (domainClass != null ? domainClass.getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}
		
		try {
			// QueryHelper decides how zero or several matches are reported through the declared
			// exceptions.
			return QueryHelper.querySingle(this, domainClass, queryRequest);
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}

	@Override
	public QueryResult<?> queryRelatedObjects(DomainObject drivingObject, String relationshipName, int startIndex, int length, QueryRequest queryRequest) {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.queryRelatedObjects(" + (drivingObject != null ? drivingObject.getClass().getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}

		// Return unreadable records as well while querying related objects,
		// restoring the previous query mode afterwards
		SecurityQueryMode queryMode = getSecurityManager().getQueryMode();
		// The current mode is saved and switched before the try block, so the finally block always
		// has a saved mode to put back.
		getSecurityManager().setQueryMode(SecurityQueryMode.RETURN_UNREADABLE);		
		try {
			return QueryHelper.queryRelatedObjects(this, drivingObject, startIndex, length, queryRequest, relationshipName);
		} finally {
			getSecurityManager().setQueryMode(queryMode);
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T extends DomainObject> T findByUniqueKey(T drivingObject) throws ObjectNotFoundException, NonUniqueResultException, UniqueKeyException {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.findByUniqueKey(" + (drivingObject != null ? drivingObject.getClass().getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}
		
		try {
			if (drivingObject != null && session.contains(drivingObject.getEntity())) {
				return drivingObject;
			}
			
			HibernateDomainQuery query = createFindByUniqueKeyQuery(new DrivingObjectUniqueKeyData(drivingObject), "SELECT t");
			
			if (query == null) {
				// getExceptionParameters lists the element names of the nearest own unique key up
				// the class hierarchy, so the message names what must be filled in.
				String exceptionParameters = getExceptionParameters((Class<DomainObject>) drivingObject.getClass());
				throw new UniqueKeyException(MessageFormat.format("Missing parameters from unique key. If you are attempting to find an object based on the " + 
					"drivingObject''s own unique key on class {0}, then please specify the missing parameter(s) [{1}]. Otherwise, if you " +
					"are using an inherited unique key, ensure all its parameters are specified in the drivingObject", drivingObject.getClass().getName(), exceptionParameters));
			}
			
			T domainObject = (T)query.getSingleResult();
			
			if (domainObject == null) {
				throw new ObjectNotFoundException(MessageFormat.format("{0} not found", drivingObject.getName()));
			} 

			return domainObject;
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	@SuppressWarnings("unchecked")
	private Class<DomainObject> findClassWithKey(Class<DomainObject> classContainingKey) {
		// Find the class containing the key from which we are looking for an existing object, our logic will need to iterate up the heierarchy from the domain object passed in.
		Class<?> superClassToCheckForKey = classContainingKey.getSuperclass().getSuperclass(); //getSuperClass on itself is abstract DomainObject class.
	
    	if (superClassToCheckForKey != null && DomainObject.class.isAssignableFrom(superClassToCheckForKey)) { 
    		ClassMetaData classMetaData = getOwningRealm().getModel().getClassMetaData().get(superClassToCheckForKey);

    		if (classMetaData != null) {
    			if (classMetaData.isHasOwnKey()) { //Keep recursively moving up the class heierarchy until we find the class that has the unique key
    				return (Class<DomainObject>) superClassToCheckForKey;
    			} else {
    				if (superClassToCheckForKey.getSuperclass() != null) {
    					return findClassWithKey((Class<DomainObject>) superClassToCheckForKey);
    				} else {
    					return null;
    				}
    			}
    		}
    	}
		return null;
	}
	
	/**
	 * Builds 'selectClause FROM ... WHERE ...' from the unique key data. addToQuery adds one
	 * aliased table per object in the key chain and records the named parameter values on
	 * uniqueKeyData. Returns null when no unique key matches or when not every expected parameter
	 * was used. For versioned classes, revision clauses for the root alias and each joined alias
	 * are appended and bound by name before uniqueKeyData binds its own values.
	 */
	private HibernateDomainQuery createFindByUniqueKeyQuery(UniqueKeyData uniqueKeyData, String selectClause) {
		String idString = null;
		if(Versioning.isVersioned(uniqueKeyData.getDomainClass())){
			idString = "revisionKey.id";
		} else {
			idString = "id";
		}
		
		StringBuilder fromClause = new StringBuilder();
		StringBuilder whereClause = new StringBuilder();

		// Holds one Alias per table added, so that the version clause can be repeated for every
		// joined table.
		List<Alias> aliases = new ArrayList<HibernateDomainManager.Alias>();
		
		// tableIndex starts at 0, so the root table gets alias 't' and related tables get 't1',
		// 't2' and so on; param starts empty, so top-level parameters are bare element names.
		Boolean success = addToQuery(fromClause, whereClause, uniqueKeyData, uniqueKeyData.getDomainClass(), new MutableInt(), "", idString, uniqueKeyData, null, aliases);
		
		if (!success) {
			return null;
		}
		
		//Add condition that means query will only bring back Branches that haven't been merged/reverted
		if (Branch.class.isAssignableFrom(uniqueKeyData.getDomainClass())){
		    // Branch objects are matched only while their closed value is 0; the literal needs no
		    // bound parameter.
		    addQueryParameter(whereClause, "t.closed", "0L");
		}
		
		/*
		 * The uniqueKeyData remembers the parameters that it sees. If it hasn't seen them all, then this must
		 * mean that there weren't all the necessary parameters in the UOR or in the 'uniqueKeyData' param.
		 */
		if (!uniqueKeyData.expectedParametersIncluded()){
			return null;
		}
		
		// The query is created before versioning because addVersionQueryWhereClause reads back its
		// text and returns a new Query built from it.
		Query query = session.createQuery(selectClause + fromClause.toString() + whereClause.toString());
		
		// Add version query parameters
		if (Versioning.isVersioned(uniqueKeyData.getDomainClass())) {
			query = addVersionQueryWhereClause(uniqueKeyData.getDomainClass(), query, aliases);
		}
		
		if (Versioning.isVersioned(uniqueKeyData.getDomainClass())) {
			addVersionQueryParameters(query, true, -1);
		}
		
		// The text is read after versioning so the profiling label shows the full query.
		String queryString = query.getQueryString(); //Store query string for profiling
		HibernateDomainQuery hibernateDomainQuery = newHibernateQuery(query, queryString);
		uniqueKeyData.setParameters(hibernateDomainQuery);
		
		return hibernateDomainQuery;
	}

	/**
	 * Describes one table in a unique key query: base alias names plus an optional numeric suffix.
	 * uniqueValue suffixes this table's own aliases, and parentUniqueValue holds the suffix of the
	 * table that references it. For the root table both are null, giving 't' and 'br'; the first
	 * related table gets 't1', and its dependent table alias resolves to 't'.
	 */
	public static class Alias {
		
		final Class<? extends InventoryEntity> entityClass;
		final String tableAlias;
		final String branchAlias;
		final Integer uniqueValue;
		final Integer parentUniqueValue;
		
		public Alias(Class<? extends InventoryEntity> entityClass, String tableAlias, String branchAlias, Integer uniqueValue, Integer parentUniqueValue) {
			this.entityClass = entityClass;
			this.tableAlias = tableAlias;
			this.branchAlias = branchAlias;
			this.uniqueValue = uniqueValue;
			this.parentUniqueValue = parentUniqueValue;
		}
		
		/**
		 * Gets the alias for this table.
		 */
		public String getTableAlias() {
			String str = tableAlias;
			if (uniqueValue != null){
				str = str + uniqueValue;
			}
			return str;
		}
		
		/**
		 * Gets the branch alias for this table.
		 */
		public String getBranchAlias() {
			String str = branchAlias;
			if (uniqueValue != null){
				str = str + uniqueValue;
			}
			return str;
		}
		
		/**
		 * Gets the integer that is used as a unique value for the table/branch alias (only used 
		 * when an alias is used more than once).
		 */
		public Integer getUniqueValue() {
			return uniqueValue;
		}
		
		/**
		 * Gets the parentUniqueValue, the integer value that is used for any dependent tables in the WHERE 
		 * clause.
		 */
		public Integer getParentUniqueValue() {
			return parentUniqueValue;
		}
		
		/**
		 * Branch alias of the referencing table, built with parentUniqueValue; it has no suffix
		 * when the parent is the root.
		 */
		public String getDependentBranchAlias(){
			String str = branchAlias;
			if (parentUniqueValue != null){
				str = str + parentUniqueValue;
			}
			return str;
		}
		
		/**
		 * Table alias of the referencing table, so a joined table can be tied back to it in the
		 * WHERE clause.
		 */
		public String getDependentTableAlias(){
			String str = tableAlias;
			if (parentUniqueValue != null){
				str = str + parentUniqueValue;
			}
			return str;
		}
	}
	
	/**
	 * Adds the tables and unique key conditions for the given data to the query,
	 * recursing into related objects.
	 * 
	 * @return false if no matching unique key could be found
	 */
	private boolean addToQuery(StringBuilder fromClause, StringBuilder whereClause, UniqueKeyData data, Class<? extends DomainObject> domainClass, MutableInt tableIndex, String param, String idString, UniqueKeyData uniqueKeyData, Alias parentAlias, List<Alias> aliases){		
		/*
		 * uniqueAliasValue will remain null, unless the same table alias is to be used more than once.
		 * In which case, it is used to get extra unique aliases.
		 */
		Integer uniqueAliasValue = null;
		// A tableIndex of 0 means the root table; any larger value is the suffix the caller has
		// just incremented for this related table.
		if (tableIndex.intValue() > 0){
			uniqueAliasValue = tableIndex.intValue();
		}
		
		Integer parentUniqueAliasValue = null;
		if (parentAlias != null){
			parentUniqueAliasValue = parentAlias.getUniqueValue();
		}
		
		// The first table opens the FROM clause; later tables are added as comma-separated entries
		// whose link is stated in the WHERE clause.
		if(fromClause.length() == 0) {
			fromClause.append(" FROM ");
		} else {
			fromClause.append(", ");
		}
		//Check to see if domain class from UniqueKeyData has been set, if it has use this under all circumstances, if not then default to using the domain class parameter value.
		Class<? extends DomainObject> actualDomainClass = (data.getDomainClass()!=null?data.getDomainClass():domainClass);
		
		// The entity class's canonical name is used as the HQL entity name in the FROM clause.
		Class<? extends InventoryEntity> entityClass = getOwningRealm().getModel().getEntityClass(actualDomainClass);
		String tableName = entityClass.getCanonicalName();
		
		//Create alias has been put into its own object so it can be used to create different aliases for the same table but for different fields.
		Alias aliasData = new Alias(entityClass, "t", "br", uniqueAliasValue, parentUniqueAliasValue);
		aliases.add(aliasData);
		fromClause.append(tableName).append(" ").append(aliasData.getTableAlias());
		
		// Without a unique key that fits the supplied parameters, the whole query is abandoned and
		// the caller returns null.
		UniqueKeyMetaData uniqueKeyMetaData = findMatchingUniqueKey(data, actualDomainClass);
		
		// If we cannot find any matching unique constraint then this cannot be a valid UOR for this object.
		if (uniqueKeyMetaData == null) {
			return false;
		}
		
		// First pass: if any optional relation of this key is supplied, the 'not populated' filter
		// is left out for every missing relation in the second pass.
		boolean optionalRelationsPopulated = false;
		for (Entry<String, UniqueKeyMetaDataElement> uniqueKeyElement : uniqueKeyMetaData.getUniqueKeyElements().entrySet()) {
			UniqueKeyMetaDataElement keyElement = uniqueKeyElement.getValue();
			if (DomainObject.class.isAssignableFrom(keyElement.getElementType())) {
				if (keyElement.isOptional() && data.hasRelation(uniqueKeyElement.getKey())){
					optionalRelationsPopulated = true;
				}
			}
		}
		for (Entry<String, UniqueKeyMetaDataElement> uniqueKeyElement : uniqueKeyMetaData.getUniqueKeyElements().entrySet()) {
			UniqueKeyMetaDataElement keyElement = uniqueKeyElement.getValue();
			if (DomainObject.class.isAssignableFrom(keyElement.getElementType())) {
				if (data.hasRelation(uniqueKeyElement.getKey())) {
					StringBuilder paramEntry = new StringBuilder(param);
					if (param.length() > 0) {
						paramEntry.append("$");
					}
					paramEntry.append(keyElement.getElementName());
					// The counter is shared across the whole recursion and incremented before use,
					// so siblings and nested relations each get a distinct number. For a key with
					// relations A and B where A has its own relation C, in iteration order A
					// becomes t1, C becomes t2 and B becomes t3.
					tableIndex.increment();
					// Joins the child table by id to the relation field of the current alias.
					addQueryParameter(whereClause, "t" + tableIndex.intValue() + "." + idString, aliasData.getTableAlias() + "." + keyElement.getElementName() + "." + idString);
					// The recursion adds the child's table and its own key conditions; a failure
					// at any depth makes the whole query fail.
					if(!addToQuery(fromClause, whereClause, data.getRelation(uniqueKeyElement.getKey()), (Class<? extends DomainObject>) keyElement.getElementType(), tableIndex, paramEntry.toString(), idString, uniqueKeyData, aliasData, aliases)) {
						return false;
					}
				} else {
					// Relation not given, so only match rows where it is not populated in the database
					if(!optionalRelationsPopulated){
						// A relation that is not supplied only matches rows whose '<element>Uniq'
						// value begins with 'null:'.
						addQueryParameter(whereClause, aliasData.getTableAlias() + "." + keyElement.getElementName() + "Uniq", "LIKE", "'null:%'");
					}
				}
			} else {
				// Attributes become named parameters. Nested attributes are prefixed with the
				// relation path joined by '$', so attribute name under relation parent becomes
				// ':parent$name'.
				if (data.hasAttribute(uniqueKeyElement.getKey())) {
					StringBuilder paramEntry = new StringBuilder(param);
					if (param.length() > 0) {
						paramEntry.append("$");
					}
					paramEntry.append(keyElement.getElementName());
					addQueryParameter(whereClause, aliasData.getTableAlias() + "." + keyElement.getElementName(), ":" + paramEntry.toString());
					
					Object value = data.getAttribute(uniqueKeyElement.getKey());
					// Boolean key values, given either as Boolean or as a string such as 'true',
					// are converted to the dialect's boolean literal string before binding.
					if (keyElement.getElementType().isAssignableFrom(Boolean.class)) {
						if (value instanceof String){
							value = Boolean.valueOf((String)value);
						}
						value = ((SessionFactoryImplementor)session.getSessionFactory()).getDialect().toBooleanValueString((Boolean)value);
					} 
					// Values are recorded on the top-level uniqueKeyData, not on the nested data,
					// so one setParameters call binds the whole query.
					uniqueKeyData.addParameter(paramEntry.toString(), value);
				}
			}
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private UniqueKeyMetaData findMatchingUniqueKey(UniqueKeyData data, Class<? extends DomainObject> domainClass) {
		// Find the class containing the key from which we are looking
		// for an existing object, our logic will need to iterate up the
		// heierarchy from the domain object passed in.
		Class<? extends DomainObject> classContainingKey = domainClass;
		
		while (classContainingKey != null) {
			ClassMetaData classMetaData = getOwningRealm().getModel().getClassMetaData().get(classContainingKey);
			
			List<String> dataKeys;
			// A null parameter list skips the exact-match search and goes straight to the own-key
			// check.
			if ((dataKeys = data.getAllParametersFromKey()) != null) {
				
				// Go through each UniqueKeyMetaData for the class and try and find one that matches all parameters in the UOR and has no extra parameters. 
				int dataElementSize = dataKeys.size();
				boolean isAllMatch = true;
				List<String> keyList = null;
				// loop through all unique keys
				for (Entry<UORParamString, UniqueKeyMetaData> uniqueKeyEntry : classMetaData.getUniqueKeyMetaData().entrySet()) {
					
					// A key with fewer elements than supplied parameters cannot cover them all.
					// For example, with {name, parent} supplied, a key {name} is skipped, while a
					// key {name, parent, optional code} matches: name and parent are collected,
					// code is skipped as optional, and both lists contain the same names.
					if (uniqueKeyEntry.getValue().getUniqueKeyElements().entrySet().size() >= dataElementSize) {
						// Start iterating through all elements for the unique key
						isAllMatch = true;
						keyList = new ArrayList<String>();
						for (Entry<String, UniqueKeyMetaDataElement> uniqueKeyElement : uniqueKeyEntry.getValue().getUniqueKeyElements().entrySet()) {
							UniqueKeyMetaDataElement keyElement = uniqueKeyElement.getValue();
							if (DomainObject.class.isAssignableFrom(keyElement.getElementType())) {
								// This unique key has a relation, so is the relation specified in the UOR?
								if (data.hasRelation(keyElement.getElementName())){
									keyList.add(keyElement.getElementName());
								}
								else
								{
									// If the relation wasn't in the UOR and the relation is optional then continue to see if other elements match.
									if(keyElement.isOptional()){
										continue;
									}
									isAllMatch = false;
									break;
								}
							} else {
								// Need to see if the attribute was specified in the UOR.
								if (data.hasAttribute(keyElement.getElementName())){
									keyList.add(keyElement.getElementName());
								}
								else
								{
									// If the attribute wasn't in the UOR and the attribute is optional then continue to see if other elements match.
									if(keyElement.isOptional()){
										continue;
									}
									isAllMatch = false;
									break;
								}
							}
						}
						// Cannot be a match if unique key does not contain all fields otherwise ambiguous foreign keys will be resolved as any existing object
						if (isAllMatch && keyList.containsAll(dataKeys) && dataKeys.containsAll(keyList)) {
							return uniqueKeyEntry.getValue();
						}
					}
				}
			}
			// Otherwise use the class's own key if all its mandatory elements are present, else move up the class hierarchy
			if (classMetaData.isHasOwnKey()) {
				for (Entry<UORParamString, UniqueKeyMetaData> uniqueKeyMetaData : classMetaData.getUniqueKeyMetaData().entrySet()) {
					if (!uniqueKeyMetaData.getValue().isInherited()) {
						boolean hasAllNonOptionals = true;
						for (Entry<String, UniqueKeyMetaDataElement> uniqueKeyElements : uniqueKeyMetaData.getValue().getUniqueKeyElements().entrySet()) {
							UniqueKeyMetaDataElement keyElements = uniqueKeyElements.getValue();
							if(!keyElements.isOptional()){
								if (DomainObject.class.isAssignableFrom(keyElements.getElementType())) {
										if(!data.hasRelation(keyElements.getElementName())){
											hasAllNonOptionals = false;
											break;
										}
									} else {
										if(!data.hasAttribute(keyElements.getElementName())){
											hasAllNonOptionals = false;
											break;
										}
									}
							}							
						}
						if (hasAllNonOptionals){
							return uniqueKeyMetaData.getValue();
						}
						// Only the first non-inherited key in iteration order is tried; if it
						// lacks a mandatory element, the search moves up the hierarchy instead of
						// trying the class's other own keys.
						break;
					}
				}
			}
			// findClassWithKey returns null at the top of the chain, which ends the loop.
			classContainingKey = findClassWithKey((Class<DomainObject>) classContainingKey);
		}
		return null;
	}
	
	/**
	 * Shorthand for an equality condition.
	 */
	private void addQueryParameter(StringBuilder whereClause, String lhs, String rhs) {
		addQueryParameter(whereClause, lhs, "=", rhs);
	}
	
	/**
	 * Appends 'lhs operator rhs', opening the WHERE clause on first use and joining later
	 * conditions with AND. Operands are inserted as given, so callers supply aliases, literals or
	 * ':name' placeholders themselves.
	 */
	private void addQueryParameter(StringBuilder whereClause, String lhs, String operator, String rhs) {
		if(whereClause.length() == 0) {
			whereClause.append(" WHERE ");
		} else {
			whereClause.append(" AND ");
		}
		whereClause.append(lhs).append(" ").append(operator).append(" ").append(rhs);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean exists(DomainObject drivingObject) throws UniqueKeyException {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.exists(" + (drivingObject != null ? drivingObject.getClass().getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}
		
		try {
			if (drivingObject != null && session.contains(drivingObject.getEntity())) {
				return true;
			}
			
			HibernateDomainQuery query = createFindByUniqueKeyQuery(new DrivingObjectUniqueKeyData(drivingObject), "SELECT COUNT(*)");
			
			if (query == null) {
				String exceptionParameters = getExceptionParameters((Class<DomainObject>) drivingObject.getClass());
				throw new UniqueKeyException(MessageFormat.format("Missing parameters from unique key. If you are attempting to check existence of an object based on the " + 
					"drivingObject''s own unique key on class {0}, then please specify the missing parameter(s) [{1}]. Otherwise, if you " +
					"are using an inherited unique key, ensure all its parameters are specified in the drivingObject", drivingObject.getClass().getName(), exceptionParameters));
			}
			
			// The raw Hibernate query is used because the result is a Long count, not a domain
			// object.
			long count = (Long)query.getHibernateQuery().uniqueResult();
			
			return (count > 0);
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	/**
	 * For a multi-valued relation that is already loaded, returns the set's size; otherwise it
	 * runs a count-only related-object query instead of loading the collection. A single-valued
	 * relation counts as 0 or 1.
	 */
	public int getRelationCount(DomainObject domainObject, String relationName) {
		RelationMetaData relationMetaData = domainObject.getClassMetaData().getRelationMetaData().get(relationName);
		Object relationObject = domainObject.getEntity().getRelation(relationName);
		
		if (relationMetaData.isMultiple()) {
			if(Hibernate.isInitialized(relationObject)) {
				return ((Set<?>)relationObject).size();
			} else {
				QueryRequest queryRequest = new QueryRequest();
				queryRequest.setQueryMode(QueryRequest.QueryMode.COUNT_ONLY);
				
				// Only getTotalCount is read from the result, so no rows need to be fetched.
				return queryRelatedObjects(domainObject, relationName, 0, -1, queryRequest).getTotalCount();
			}
		} else {
			return (relationObject == null ? 0 : 1);
		}
	}
    
    /**
     * Walks up from classContainingKey through findClassWithKey to the first class with its own
     * key, then joins the element names of its non-inherited keys. For elements name and code, the
     * builder holds ' name, code,', and the substring drops the first and last characters to give
     * 'name, code'.
     */
    private String getExceptionParameters(Class<DomainObject> classContainingKey){
    	boolean keyFound = false;	
    	StringBuilder sb = new StringBuilder(); 
    	Class<DomainObject> tempClassContainingKey = classContainingKey;
    	while (keyFound == false) {
    		ClassMetaData classMetaData = getOwningRealm().getModel().getClassMetaData().get(tempClassContainingKey);	
	    	if (classMetaData.isHasOwnKey()) {
	    		for (Entry<UORParamString, UniqueKeyMetaData> uniqueKeyMetaData : classMetaData.getUniqueKeyMetaData().entrySet()) {
					if (!uniqueKeyMetaData.getValue().isInherited()) {
						for (Entry<String, UniqueKeyMetaDataElement> uniqueKeyElements : uniqueKeyMetaData.getValue().getUniqueKeyElements().entrySet()) {
			    			UniqueKeyMetaDataElement keyElements = uniqueKeyElements.getValue();
			    			sb.append(" ").append(keyElements.getElementName());
			    			sb.append(",");
						}
		    		}
				}
				keyFound = true;
			} else { //If we haven't found the class containing the key then continue moving up the class heierarchy to get it
				tempClassContainingKey = findClassWithKey(tempClassContainingKey);
			}
    	}
    	String exceptionParameters = sb.substring(1, sb.length()-1); //remove the leading space and the trailing comma
		return exceptionParameters;
    }

	@Override
	public <T extends DomainObject> T newInstance(Class<T> domainClass) {
		String requestName = null;
		
		if (super.getProfilingSession().isProfilingEnabled()) {
			requestName = "HibernateDomainManager.newInstance(" + (domainClass != null ? domainClass.getName() : "") + ")";
			super.getProfilingSession().startRequest(requestName);
		}
		
		try {
			Class<T> overridenClass = getOwningRealm().getModel().getOverridingClass(domainClass);

	        if (getOwningRealm().isUsingDataLevelSecurity()) {
	        	if (overridenClass != null) {
					PermissionUtilities.checkCreateMightBePermitted(overridenClass);
				} else {
					PermissionUtilities.checkCreateMightBePermitted(domainClass);
				}
			}
	        
			T newInstance = null;
			if (overridenClass != null) {
				LOGGER.trace("Overriding requested class {} with {}", domainClass, overridenClass);
				
				try {
					newInstance = overridenClass.newInstance();
				} catch (Exception e) {
					throw new COSERuntimeException("Exception instantiating overriden domain class " + overridenClass.getName() +
							" (requested class was " + domainClass.getName() + "): " + e.getMessage(), e);
				}
			} else {
				try {
					newInstance = domainClass.newInstance();
				} catch (Exception e) {
					throw new COSERuntimeException("Exception instantiating domain class " + domainClass.getName() + ": " + e.getMessage(), e);
				}
			}
			// Association happens for every new instance, before any discrepancy handling that
			// relies on the versioning session.
			getVersioningSession().associateVersioningSession(newInstance.getEntity());
			
			if (currentTransaction != null || 
					(session != null && 
					session instanceof SessionImplementor &&  
					((SessionImplementor)session).isTransactionInProgress())) {
				getVersioningSession().initializeDiscrepancyStatus(newInstance.getEntity());
			}
			
			return newInstance;
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}

	@Override
	public void persist(DomainObject domainObject) {
		String requestName = "HibernateDomainManager.persist()";
		
		super.getProfilingSession().startRequest(requestName);
		try {
			if (getOwningRealm().isUsingDataLevelSecurity()) {
				PermissionUtilities.checkCreatePermitted(domainObject);
			}
			
			// The antiRecursion set stops a cycle among composition children from recursing
			// forever.
			cascadePersist(domainObject, new HashSet<DomainObject>());
			
			objectAllowedByRealm(domainObject);
			
			session.persist(domainObject.getEntity());
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	/**
	 * Branch creation is rejected when the configured discrepancy mode does not enable branching;
	 * all other objects pass.
	 */
	private void objectAllowedByRealm(DomainObject domainObject) {
		if (domainObject instanceof Branch && !getSessionConfiguration().getDiscrepancyMode().isBranchingEnabled()) {

			throw new COSERuntimeException("It is not possible to create a new Branch when the Realm is configured to "
				+ "use discrepancy mode: " + getSessionConfiguration().getDiscrepancyMode());
		}
	}
	
	/**
	 * Each object is handled once per call, tracked by antiRecursion. An object not yet in the
	 * persistence context is tied to this versioning session and given a revision, and may take
	 * the object id of an existing version with the same unique key. An object already in the
	 * context gets a new revision only when its branch differs from the persistence branch.
	 */
	private void cascadePersist(DomainObject domainObject, Set<DomainObject> antiRecursion) {
		if (antiRecursion.add(domainObject)) {
			try {
				// Fails before any version bookkeeping if a unique key field is unset.
				domainObject.getEntity().verifyKeyFieldsPopulated();
			} catch (UniqueKeyException e) {
				throw new COSERuntimeException(MessageFormat.format("Cannot persist an object with missing unique key values: {0}. "
					+ e.getMessage(), domainObject.getClass().getCanonicalName()), e);
			}
			
			if (isTransient(domainObject)) {
				boolean checkForIds = false;
				if (Versioning.isVersioned(domainObject.getClass())) {
						   
					// If the object id is 0 then we can't be updating an existing record (so no attempt to merge/revert the data. 
					// Also if the object is attached to a different session to the current one, then we should assume we don't already 
					// have the object on the branch (important for copy or import data).
					if (domainObject.getEntity().getObjectId() == 0) {
						checkForIds = true;
					} else {
						// Checking to see if we are moving an object between Realms/Sessions.  If we are assume that we need to copy the object.
						VersionedHibernateEntity versionedEntity = (VersionedHibernateEntity) domainObject.getEntity();
						VersioningSession currentVersioningSession = versionedEntity.getRevisionKey().getVersioningSession(); 
						if (currentVersioningSession == null || (currentVersioningSession != getVersioningSession())) {
							checkForIds = true;
						}
					}
				}
				// checkForIds has to be worked out before this line, because it compares the
				// entity's previous versioning session with this one, and associating overwrites
				// that.
				getVersioningSession().associateVersioningSession(domainObject.getEntity());
				getVersioningSession().ensureRevision(domainObject.getEntity());
				if (checkForIds) {
					updateObjectIdFromExistingVersion(domainObject);
				}
			} else {
				if (Versioning.isVersioned(domainObject.getClass())) {
					VersionedHibernateEntity entity = (VersionedHibernateEntity)domainObject.getEntity();	
					
					// Branch entities are compared by identity.
					if (entity.getBranch() != getPersistenceBranch().getEntity()) {
						getVersioningSession().ensureRevision(domainObject.getEntity());
					}
				}
			}
			
			for (DomainObject child : domainObject.getCompositionChildren()) {
				if (Versioning.isVersioned(domainObject.getClass())) {
					VersionedHibernateEntity entity = (VersionedHibernateEntity)domainObject.getEntity();	
					// When the parent is being undeleted, each child's queried-version-of-deleted
					// flag is cleared before recursing into that child.
					if (entity.getRevisionKey().isUndeleting()) {	
						VersionedHibernateEntity childEntity = (VersionedHibernateEntity)child.getEntity();	
						childEntity.getRevisionKey().setQueriedVersionOfDeleted(false);
					}
				}	
				
				cascadePersist(child, antiRecursion);
			}
		}
	}
	
	public boolean isTransient(DomainObject domainObject) {
		EntityEntry entry = ((EventSource) session).getPersistenceContext().getEntry(domainObject.getEntity());
		return (entry == null);
	}

	/**
	 * Each unique key query row is read as [RevisionKey, BranchHibernateEntity, deleted Long].
	 * Selection order: a suitable version on the parent branch after this branch's starting
	 * revision; otherwise the only suitable row; otherwise, when several are suitable, an id
	 * shared by every row the queries returned. If none applies, the object keeps its current id.
	 */
	@SuppressWarnings("unchecked")
	private void updateObjectIdFromExistingVersion(DomainObject domainObject) {
		// Reuse the object id of an existing version with the same unique key, if a suitable one exists
		if (getSessionConfiguration().getDiscrepancyMode().isBranchingEnabled()) {
			List<Object[]> domainResults = new ArrayList<Object[]>();
			// The caller's flush mode is saved so the finally block can restore it whatever
			// happens.
			COSEFlushMode flushMode = getFlushMode();

			try {
				setFlushMode(COSEFlushMode.MANUAL); // Avoid flushing while the unique key queries run

				Branch parentBranch = null;
				Branch persistenceBranch = findPersistenceBranch();
				boolean parentBranchFound = false;
				if (persistenceBranch.getParentBranch() != null) {
					parentBranch = persistenceBranch.getParentBranch();
					parentBranchFound = true;
				}
				
				// Without a starting revision, as on the main branch, the open revision is used as
				// the cut-off.
				Revision startingRevision;
				if (persistenceBranch.getStartingRevision() != null) {
					startingRevision = persistenceBranch.getStartingRevision();
				} else {
					startingRevision = getVersioningSession().getOpenRevision();
				}
				
				for (Query query : new UniqueKeyUtilities().getUniqueKeyQueries(domainObject, (EventSource) session, false, true).values()) {
					domainResults.addAll((List<Object[]>) query.list());
				}
				
				if (!domainResults.isEmpty()) {
					// Check unique constraint violations against versions visible from the parent branch
					if (parentBranchFound) {
						// May throw ConstraintViolationException when a parent-branch version with
						// this key is already visible.
						checkConstraintViolations(domainObject, domainResults);
					}

					// Only use an Id that:
					//	* is not deleted and 
					//	* if it is on the parent Branch, has a Revision after the Branch's starting Revision.
					List<Object[]> suitableIds = checkSuitableIds(domainResults);
					
					if (!suitableIds.isEmpty()) {
						long selectedId = 0;
						
						// Prefer a version on the parent branch made after this branch's starting revision.
						if (parentBranchFound) {
							for (Object[] result : suitableIds) {
								BranchHibernateEntity resultBranch = (BranchHibernateEntity)result[1];
								RevisionKey resultRevision = (RevisionKey)result[0];

								// For example, with parent branch id 5 and starting revision 40, a
								// row on branch 5 at revision 52 is chosen, while one on another
								// branch is not.
								if (resultBranch.getObjectId() == parentBranch.getEntity().getObjectId()
										&& resultRevision.getRevision().getObjectId() > startingRevision.getEntity().getObjectId()) {
									selectedId = resultRevision.getObjectId();
									break;
								}
							}
						}
						
						if (selectedId != 0) {
							domainObject.getEntity().setObjectId(selectedId);
						} else if (suitableIds.size() == 1) {
							RevisionKey resultRevision = (RevisionKey)suitableIds.get(0)[0];
							domainObject.getEntity().setObjectId(resultRevision.getObjectId());
						} else if (suitableIds.size() > 1) { 
							// Only use the id if all results share the same one
							boolean objectIdDiffers = false;
							RevisionKey revision = null;
							Object[] firstResult = domainResults.get(0);
							RevisionKey selectedRevision = (RevisionKey)firstResult[0];
							long objectId = selectedRevision.getObjectId();
							for (Object[] result : domainResults) {
								revision = (RevisionKey)result[0];
								if (revision.getObjectId() != objectId) {
									objectIdDiffers = true;
								}
							}
							
							if(!objectIdDiffers) {
								domainObject.getEntity().setObjectId(objectId);
							}
						}
					}
				}
			} finally {
				setFlushMode(flushMode);
			}
		}
	}

	/**
	 * Works on a copy, so the input list is left unchanged. It drops parent-branch versions at or
	 * before the starting revision when a parent branch exists, then drops rows whose deleted
	 * value is non-zero.
	 */
	private List<Object[]> checkSuitableIds(List<Object[]> domainResults) {
		List<Object[]> possibleIds = new ArrayList<Object[]>();
		possibleIds.addAll(domainResults);
		
		Branch persistenceBranch = findPersistenceBranch();
		Branch parentBranch = null;
		if (persistenceBranch.getParentBranch() != null) {
			parentBranch = persistenceBranch.getParentBranch();
		}
		
		if (parentBranch != null) {
			filterVisibleIds(possibleIds);
		}
		
		if (!possibleIds.isEmpty()) {
			filterDeletedIds(possibleIds);
		}
		
		return possibleIds;
	}

	/**
	 * Rows on other branches, including the persistence branch itself, are kept. Only called when
	 * a parent branch exists, since the parent is dereferenced for every row.
	 */
	private void filterVisibleIds(List<Object[]> possibleIds) {
		Branch persistenceBranch = findPersistenceBranch();
		Branch parentBranch = null;
		if (persistenceBranch.getParentBranch() != null) {
			parentBranch = persistenceBranch.getParentBranch();
		}

		Iterator<Object[]> itr = possibleIds.iterator();
		while (itr.hasNext()) {
			Object[] result = itr.next();
			
			BranchHibernateEntity resultBranch = (BranchHibernateEntity)result[1];
			RevisionKey revisionKey = (RevisionKey)result[0];
			
			// Drop versions on the parent branch made at or before this branch's starting revision.
			if (parentBranch.getEntity().getObjectId() == resultBranch.getObjectId()
					&& revisionKey.getRevision().getObjectId() <= persistenceBranch.getStartingRevision().getEntity().getObjectId()) {
				itr.remove();
			}
		}
	}

	/**
	 * Index 2 of each row is the deleted value as a Long; any non-zero value removes the row.
	 */
	private void filterDeletedIds(List<Object[]> possibleIds) {
		long deleted = 0;
		
		Iterator<Object[]> itr = possibleIds.iterator();
		while (itr.hasNext()) {
			Object[] result = itr.next();
			deleted = (Long)result[2];
			if (deleted != 0) {
				itr.remove();
			}
		}		
	}

	/**
	 * If the persistence branch already holds a deleted version of the key, the check stops at
	 * once. Otherwise it throws when the parent branch holds a version at or before the starting
	 * revision (or the open revision when there is none). The message names the shared UORs when
	 * retrieveFailingUors can work them out.
	 */
	private void checkConstraintViolations(DomainObject domainObject, List<Object[]> domainResults) {
		Branch persistenceBranch = findPersistenceBranch();
		
		for (Object[] result : domainResults) {
			BranchHibernateEntity resultBranch = (BranchHibernateEntity)result[1];
			
			if (persistenceBranch.getEntity().getObjectId() == resultBranch.getObjectId()) {
				long deleted = (Long)result[2];
				if (deleted > 0) {
					// The object was already deleted on this branch, so recreating it is not a violation.
					return;
				}
			}
		}
			
		Branch parentBranch = persistenceBranch.getParentBranch();
		
		for (Object[] result : domainResults) {
			BranchHibernateEntity resultBranch = (BranchHibernateEntity)result[1];

			if (resultBranch.getObjectId() == parentBranch.getEntity().getObjectId()) {
				RevisionKey revisionKey = (RevisionKey)result[0];

				// A parent branch version at or before the starting revision is visible on this branch.
				long startingRevision = 0;
				if (persistenceBranch.getStartingRevision() != null) {
					startingRevision = persistenceBranch.getStartingRevision().getEntity().getObjectId();
				} else {
					startingRevision = getVersioningSession().getOpenRevision().getEntity().getObjectId();
				}
				
				// With a starting revision of 40, a parent row at revision 40 or 37 throws, while
				// one at revision 41 does not.
				if (revisionKey.getRevision().getObjectId() <= startingRevision) {
					String failingUors = retrieveFailingUors(domainObject, result);
					if (failingUors != null) 
					{
						throw new ConstraintViolationException(MessageFormat.format("could not insert [{0}]. Violation of unique constraint. Object(s) already visible on this branch with the same UOR(s) [{1}].", domainObject.getEntityClass(), failingUors));
					}
					throw new ConstraintViolationException(MessageFormat.format("could not insert [{0}]. Violation of unique constraint.", domainObject.getEntityClass()));
				}
			}
		}
	}

	/**
	 * Reloads the exact conflicting version by object id, revision id and branch id, and sets its
	 * querying branch to its own branch so its UORs can be computed. Returns the UORs it shares
	 * with the object being persisted, compared ignoring case and joined with commas, or null when
	 * the row is gone, nothing matches, or UORs cannot be built.
	 */
	private String retrieveFailingUors(DomainObject domainObject, Object[] result) {
		final String queryString = "SELECT t FROM " + domainObject.getEntityClass().getName() + " t WHERE t.revisionKey.id = :id AND t.revisionKey.revision.id = :rid AND t.branch.id = :bid";
		final org.hibernate.Query query = getHibernateSession().createQuery(queryString);
		
		final RevisionKey revisionKey = (RevisionKey) result[0];
		final BranchHibernateEntity queryBranch = (BranchHibernateEntity) result[1];
		query.setLong("id", revisionKey.getObjectId());
		query.setLong("rid", revisionKey.getRevision().getObjectId());
		query.setLong("bid", queryBranch.getObjectId());
		
		final HibernateEntity queryResult = (HibernateEntity)query.uniqueResult();
		if (queryResult == null) {
			return null;
		}
		try {
			final DomainObject queryObj = queryResult.getDomainObject();
			final VersionedHibernateEntity versionedEntity = (VersionedHibernateEntity) queryObj.getEntity();
			getVersioningSession().associateVersioningSession(versionedEntity);
			addQueryingBranchOrRevision(versionedEntity, versionedEntity.getBranch().getDomainObject(), null);

			List<String> queryObjectUors = queryObj.getUORs();
			List<String> persistObjectUors = domainObject.getUORs();

			StringBuilder uorSB = new StringBuilder();
			for (String queryUor : queryObjectUors) {
				for (String persistUor : persistObjectUors) {
					if (queryUor.equalsIgnoreCase(persistUor)) {
						if (uorSB.length() > 0) {
							uorSB.append(", ");
						}
						uorSB.append(queryUor);
					}
				}
			}
			final String uors = uorSB.toString();
			if (uors.isEmpty()) {
				return null;
			}
			return uors;
		} catch (UniqueKeyException e) {
			LOGGER.warn("UniqueKeyException whilst retrieve failing uors", e);
			return null;
		}
	}

	/**
	 * Uses the persistence branch when there is one; otherwise it does a fresh database lookup of
	 * the main branch without using or filling the defaultBranch cache.
	 */
	private Branch findPersistenceBranch() {
		Branch persistenceBranch;
		if (getPersistenceBranch() != null) {
			persistenceBranch = getPersistenceBranch();
		} else {
			persistenceBranch = findDefaultBranch();
		}
		return persistenceBranch;
	}

	@Override
	public void remove(DomainObject domainObject) {
		String requestName = "HibernateDomainManager.remove()";
		
		super.getProfilingSession().startRequest(requestName);
		try {
			if (getOwningRealm().isUsingDataLevelSecurity()) {
				PermissionUtilities.checkDeletePermitted(domainObject);
			}
			
			session.delete(domainObject.getEntity());
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	@Override
	public DomainObjectDetacher newDetachParameters() {
		return new DomainObjectDetacher(super.getOwningRealm(), this);
	}
	
	@Override
	public <T extends DomainObject> T detach(T domainObject, DetachParameters detachParameters) {
		String requestName = "HibernateDomainManager.detach()";
		super.getProfilingSession().startRequest(requestName);
		
		// Ensure that the entities we are detaching have had their changes flushed
		if (!getFlushMode().equals(COSEFlushMode.MANUAL)) {
			flush();
		}
		
		try {
			return getDomainObjectDetacher(detachParameters).detach(domainObject);
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	@Override
	public <T extends DomainObject> List<T> detachAll(Collection<T> domainObjects, DetachParameters detachParameters) {
		String requestName = "HibernateDomainManager.detachAll()";
		super.getProfilingSession().startRequest(requestName);
		
		// Ensure that the entities we are detaching have had their changes flushed
		if (!getFlushMode().equals(COSEFlushMode.MANUAL)) {
			flush();
		}

		try {
			return getDomainObjectDetacher(detachParameters).detachAll(domainObjects);
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}

	/**
	 * The cast is the only check on where the parameters came from; any other implementation is
	 * reported as IllegalArgumentException.
	 */
	private DomainObjectDetacher getDomainObjectDetacher(DetachParameters detachParameters) {
		DomainObjectDetacher domainObjectDetacher;
		if (detachParameters != null) {
			try {
				domainObjectDetacher = (DomainObjectDetacher)detachParameters;
			} catch (ClassCastException ex) {
				throw new IllegalArgumentException("detachParameters not obtained from newDetachParameters(): " + detachParameters, ex);
			}
		} else {
			domainObjectDetacher = newDetachParameters();
		}
		return domainObjectDetacher;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends DomainObject> T attach(T domainObject, boolean attributesOnly) {
		if (attributesOnly) {
			// findById hides deleted objects, so a deleted target reaches the attacher as null.
			T targetObject = (T)findById(domainObject.getClass(), domainObject.getObjectId());
			return objectAttacher.attach(this, domainObject, targetObject);
		} else {
			return (T)((InventoryEntity)session.merge(domainObject.getEntity())).getDomainObject();
		}
	}
	
	@Override
	public <T extends DomainObject> List<T> attachAll(Collection<T> domainObjects, boolean attributesOnly) {
		List<T> returnObjects = new ArrayList<T>();
		for (T t : domainObjects) {
			returnObjects.add(attach(t, attributesOnly));
		}
		return returnObjects;
	}

	@Override
	public DomainTransaction getTransaction() throws UnsupportedOperationException {
		if (currentTransaction == null) {
			currentTransaction = new HibernateDomainTransaction(this, session.getTransaction());
		} 

		return currentTransaction;
	}
	
	@Override
	public void setFlushMode(COSEFlushMode flushMode) {
		switch (flushMode) {
		case MANUAL:
			session.setFlushMode(org.hibernate.FlushMode.MANUAL);
			break;
		case COMMIT:
			session.setFlushMode(org.hibernate.FlushMode.COMMIT);
			break;
		case ALWAYS:
			session.setFlushMode(org.hibernate.FlushMode.ALWAYS);
			break;
		default:
			session.setFlushMode(org.hibernate.FlushMode.AUTO);
			break;
		}
	}
	
	@Override
	public COSEFlushMode getFlushMode() {
		org.hibernate.FlushMode flushMode = session.getFlushMode();
		
		if (flushMode.lessThan(org.hibernate.FlushMode.COMMIT)) {
			return COSEFlushMode.MANUAL;
		} else if (flushMode.lessThan(org.hibernate.FlushMode.AUTO)) {
			return COSEFlushMode.COMMIT;
		} else if (flushMode.lessThan(org.hibernate.FlushMode.ALWAYS)) {
			return COSEFlushMode.AUTO;
		} else {
			return COSEFlushMode.ALWAYS;
		}
	}

	@Override
	public Object getDelegate() {
		return this;
	}
	
	@Override
	public void flush() {
		String requestName = "HibernateDomainManager.flush()";
		super.getProfilingSession().startRequest(requestName);
		
		try {
			session.flush();
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	@Override
	public void clear() {
		String requestName = "HibernateDomainManager.clear()";
		super.getProfilingSession().startRequest(requestName);
		
		try {
			DirectActionQueue directActionQueue = COSEDirectActionQueue.getDirectActionQueue((EventSource)session);
			if (directActionQueue != null) {
				// Queued actions are executed before the session is cleared, and the queue itself
				// is emptied only afterwards.
				directActionQueue.execute((EventSource)session, true);
			}
			session.clear();
			// stock SessionImpl.clear() knows nothing of COSE's per-session queue, queued removals and batch exclusions
			if (directActionQueue != null) {
				((COSEDirectActionQueue)directActionQueue).clear();
			}
			COSEHibernateUtils.clearQueuedRemovalOperationEntities(((EventSource)session).getPersistenceContext());
			HibernateMergeUtilities.clearExcludedBatchCollections(((EventSource)session).getPersistenceContext());
			
			if (versioningSession != null) {
				versioningSession.clear();
			}
			
			// Forces getOrCreateDefaultBranch to look the branch up again, since the cached
			// object's entity was detached by the clear.
			defaultBranch = null;
			
			// The versioning session was cleared just above, so a revision is reopened here when
			// the transaction is still active.
			checkOpenRevision();
		} finally {
			super.getProfilingSession().endRequest(requestName);
		}
	}
	
	@Override
	public boolean isOpen() {
		return session.isOpen();
	}
	
	@Override
	public void close() {
		super.close();
	}
	
	@Override
	public COSERealm getOwningRealm() {
		return super.getOwningRealm();
	}
	
	/**
	 * Throws if the manager is closed. Otherwise it unwraps nested EntityManager delegates until
	 * it reaches an object that is not an EntityManager, and requires that object to be a
	 * Hibernate Session.
	 */
	public Session getHibernateSession() {
		if (!this.isOpen()) {
			throw new COSERuntimeException("HibernateDomainManager is not open");
		}
		
		Object delegate;
		for (delegate = session; delegate != null && (delegate instanceof EntityManager); delegate = ((EntityManager)delegate).getDelegate()) {
			LOGGER.trace("Attempting to get delegate of class {}", delegate.getClass().getName());
		}
		
		if (!(delegate instanceof Session)) {
			throw new COSERuntimeException("EntityManager.getDelegate() did not return a org.hibernate.Session object, returned " + delegate.getClass().getName());
		}
		return (Session)delegate;
	}
	
	@Override
	public SessionConfiguration getSessionConfiguration() {
		return getOwningRealm().getSessionConfiguration();
	}
	
	/**
	 * Decides which branch's versions are visible to getKey, the revision clauses and their
	 * parameters. An explicit querying branch always takes precedence.
	 */
	private Branch getBranchToQuery() {
        if (getQueryingBranch() != null) {
            return getQueryingBranch();
        }
		Branch branchToQuery = getPersistenceBranch();
		
		// If the branchToQuery is not in the session and is not the Main
		// Branch, query the branch it was started from instead.
		if (!session.contains(branchToQuery.getEntity()) && (!branchToQuery.isMainBranch())) {
			branchToQuery = branchToQuery.getStartingRevision().getBranch();
		}
		
		return branchToQuery;
	}
	
	@Override
	public Revision getOpenRevision() {
		return getVersioningSession().getOpenRevision();
	}
	
	@Override
	public Branch getPersistenceBranch() {
		if (super.getPersistenceBranch() == null) {
			return getOrCreateDefaultBranch();
		}
		return super.getPersistenceBranch();
	}
	
	@Override
	public void setPersistenceBranch(Branch persistenceBranch) throws BranchException {
		if (persistenceBranch != getPersistenceBranch()) {
			getVersioningSession().persistenceBranchChanging(persistenceBranch);
		}
		super.setPersistenceBranch(persistenceBranch);
	}
	
	@Override
	public BranchManager getBranchManager() {
		return getVersioningSession().getBranchManager();
	}
	
	/**
	 * Looks up the main branch once and caches it. If there is none, it creates one in a separate
	 * session and transaction, named by the cose.default_branch_name session parameter or 'Main'
	 * when that is blank. The creation failure is reported only if a second lookup still finds
	 * nothing.
	 */
	private Branch getOrCreateDefaultBranch() {
		if (defaultBranch == null) {
			try {
				defaultBranch = findDefaultBranch();
			} catch (SQLGrammarException ex) { //Catch exception where Branch table is missing
				throw new COSERuntimeException(MessageFormat.format("Branch table not found in database.  Either set {0}=false in the {1}, or enable versioning in the cose-generator", 
						"cose.versioned", "cose-configuration.xml"), ex);
			}
			
			if (defaultBranch == null) {
				// No open 'Main' Branch was found, so create one.

				String branchName = (String) getSessionParameter("cose.default_branch_name");
				if ((branchName == null) || (branchName.trim().length() == 0)) {
					branchName = "Main";
				}
				
				Throwable branchCreationFailure = null;
				try {
					final Session tempSession = getHibernateSession().getSessionFactory().openSession();
					try {
						// Make sure the Branch is persisted
						
						tempSession.getTransaction().begin();
		
						final BranchHibernateEntity newBranch = new BranchHibernateEntity(branchName);
						tempSession.persist(newBranch);
						tempSession.flush();
						tempSession.getTransaction().commit();
		
						LOGGER.info("Initial Branch created id = {}, name = {}", newBranch.getObjectId(), newBranch.getName());
					} finally {
						tempSession.close();
					}
				} catch (Exception ex) {
					branchCreationFailure = ex;
				}

				// Looks the branch up again in this session, so the cached branch belongs to it
				// and not to the closed temporary session.
				try {
					defaultBranch = findDefaultBranch();
				} catch (Exception ex) {
					if (branchCreationFailure == null) {
						branchCreationFailure = ex;						
					} else {
						LOGGER.warn("Suppressed exception after failing to create initial Branch", ex);
					}
				}
				
				if (defaultBranch == null) {
					throw new COSERuntimeException(MessageFormat.format("Failed to create initial Branch ({0}) in database: {1}", branchName, branchCreationFailure), branchCreationFailure);
				}
			}
		}
		return defaultBranch;
	}

	@SuppressWarnings("unchecked")
	private Branch findDefaultBranch() {
		Query query = session.getNamedQuery("com.veldetia.cose.versions.Branch.findMainBranch");
		
		BranchHibernateEntity branchEntity;
		try {
			branchEntity = (BranchHibernateEntity)query.uniqueResult();
		} catch (org.hibernate.NonUniqueResultException ex) {
			throw new COSERuntimeException("Duplicate 'Main' branches found in database.  Expecting to find a single Branch object with a null startingRevision", ex);
		}
		
		if (branchEntity != null) {
			return branchEntity.getDomainObject();
		}
		return null;
	}

	public Branch newBranch() {
		return getVersioningSession().createBranch();
	}
	
	/**
	 * Uses the current querying branch and revision.
	 */
	public VersionedHibernateEntity addQueryingBranchOrRevision(VersionedHibernateEntity entity) {
		return addQueryingBranchOrRevision(entity, getBranchToQuery(), getQueryingRevision());
	}
	
	/**
	 * With allOpenBranches, the entity's own branch becomes its querying branch, so each result
	 * keeps the branch it was found on.
	 */
	public VersionedHibernateEntity addQueryingBranchOrRevision(VersionedHibernateEntity entity, boolean allOpenBranches) {
		Branch branch = null;
		if (allOpenBranches) {
			branch = entity.getBranch().getDomainObject();
		} else {
			branch = getBranchToQuery();
		}

		return addQueryingBranchOrRevision(entity, branch, getQueryingRevision());
	}
	
	/**
	 * Records the revision and branch on the entity's RevisionKey, each only when non-null, so
	 * otherwise any earlier value stays. When the key carries a persistence context refresher, the
	 * entity is evicted first and the refresher's reassociate result is returned instead of the
	 * argument. The refresher is then cleared, so this happens only once per key.
	 */
	public VersionedHibernateEntity addQueryingBranchOrRevision(VersionedHibernateEntity entity, Branch queryingBranch, Revision queryingRevision) {
        VersionedHibernateEntity replacedEntity = entity;
		if (entity != null) {
			RevisionKey revisionKey = entity.getRevisionKey();
			
			if(revisionKey.getPersistenceContextRefresher() != null) {
				// Evict entity from session as cached entity is no good
				session.evict(entity);
			}
			
			// Record the querying revision/branch on the revisionKey
			if (queryingRevision != null) {
				RevisionHibernateEntity queryingRevisionEntity = (RevisionHibernateEntity)queryingRevision.getEntity();
	
				revisionKey.setQueryingRevision(queryingRevisionEntity);
			}
	
			if (queryingBranch != null) {
				BranchHibernateEntity branchToQueryEntity = (BranchHibernateEntity)queryingBranch.getEntity();
				
				revisionKey.setQueryingBranch(branchToQueryEntity);
			}
			
			if(revisionKey.getPersistenceContextRefresher() != null) {
				replacedEntity = revisionKey.getPersistenceContextRefresher().reassociate();
			}
			
			// The refresher is no longer needed
			revisionKey.setPersistenceContextRefresher(null);
		}
		return replacedEntity;
	}
	
	@SuppressWarnings("unchecked")
	private <T extends DomainObject> Query addVersionQueryWhereClause(Class<T> domainClass, Query query, List<Alias> aliases) {
		String basicQueryString = query.getQueryString();
		StringBuilder completedQueryString = new StringBuilder();
		
		completedQueryString.append(basicQueryString);
		completedQueryString.append(" AND ");
		
		// Joined tables get a default VersionedQueryRequest while the root table gets null, so
		// their deleted predicates come from different branches of
		// generateDeletedPredicateForWhereClause.
		VersionedQueryRequest versionedQueryRequest = new VersionedQueryRequest();				

		// Add a revision clause
		addVersionQueryWhereClause(domainClass, completedQueryString, "t", true, null, null);
		for (Alias alias : aliases){
			if (alias.getUniqueValue() != null){
				completedQueryString.append(" AND ");

				// Add a revision clause
				addVersionQueryWhereClause(getOwningRealm().getModel().getDomainClass(alias.entityClass), completedQueryString, alias.getTableAlias(), 
						true, versionedQueryRequest, alias);
			}
		}
		
		return session.createQuery(completedQueryString.toString());
	}

	<T extends DomainObject> void addVersionQueryWhereClause(Class<T> domainClass, StringBuilder query, String entityAlias, boolean useNamedParameters, QueryRequest queryRequest, Alias aliasData) {
		addVersionQueryWhereClause(domainClass, query, entityAlias, useNamedParameters, queryRequest, aliasData, false);
	}
	
	<T extends DomainObject> void addVersionQueryWhereClause(Class<T> domainClass, StringBuilder query, String entityAlias, boolean useNamedParameters, QueryRequest queryRequest, Alias aliasData, boolean drivingObjectQuery) {
		boolean queryAllOpenBranches = false;
		
		if (queryRequest instanceof VersionedQueryRequest) {
			VersionedQueryRequest versionedQueryRequest = (VersionedQueryRequest)queryRequest;
			queryAllOpenBranches = versionedQueryRequest.isQueryAllOpenBranches();
		}
		
		// If we're not querying against any particular revision, and we're
		// using main then just query for the latest version of the object
		// in the branch.
		if (getQueryingRevision() == null && getBranchToQuery().isMainBranch()) {
			// Named mode uses ':branch'; positional mode leaves a '?' that
			// addVersionQueryParameters fills right after the caller's own parameters.
			String branchParameterName = (useNamedParameters ? ":branch" : "?");
			
			if (queryAllOpenBranches) {
				// No branch parameter is declared in this form, so the named binding in
				// addVersionQueryParameters finds no 'branch' and skips it.
				query.append(entityAlias + ".branch.closed = 0 AND " + entityAlias + ".latestInBranch = 0");
			} else {
				query.append(entityAlias + ".branch = " + branchParameterName + " AND " + entityAlias + ".latestInBranch = 0");
			}
		} else {
			if (queryAllOpenBranches) {
				// Querying across all open branches is only supported by the simple main-branch
				// clause.
				throw new COSERuntimeException(MessageFormat.format("Cannot query across all open branches, when a querying branch is set ({0}).", getBranchToQuery().getName()));
			}
			
			Class<?> entityClass = getOwningRealm().getModel().getEntityClass(domainClass);
			
			// The depth of the branch whose versions are visible is passed to the subselect
			// builder, together with whether a revision bound applies.
			int levels;
			if (getQueryingRevision() != null) {
				levels = getQueryingRevision().getBranch().getDepth();
			} else {
				levels = getBranchToQuery().getDepth();
			}
			
			if (useNamedParameters) {
				// Stock HQL has no subquery in the FROM clause (RevisionQueryHelper's form, parsed only by the patched Hibernate): the same revision subselect goes into the WHERE clause
				String revisionSubselectString = new HibernateNamedParametersRevisionSubselect().revisionSubselect(entityClass.getName(), entityAlias, entityAlias + "Sub", levels, (getQueryingRevision() != null));
				query.append(entityAlias + ".revisionKey.revision.id = (" + revisionSubselectString + ")");
			} else {
                HibernateRevisionSubselect revisionSubselect = HIBERNATE_POSITIONAL_PARAMETER_REVISION_SUBSELECT;
				
                String revisionSubselectString = revisionSubselect.revisionSubselect(entityClass.getName(), entityAlias, entityAlias + "Sub", levels, (getQueryingRevision() != null));
                query.append(entityAlias + "." + revisionSubselect.revisionId() + " = (" + revisionSubselectString + ")");
			}
		}
		
		query.append(generateDeletedPredicateForWhereClause(domainClass, entityAlias, queryRequest, drivingObjectQuery));		
	}
	
	<T extends DomainObject> String generateDeletedPredicateForWhereClause(Class<T> domainClass, String entityAlias, QueryRequest queryRequest, boolean drivingObjectQuery) {
		StringBuilder sb = new StringBuilder();

		/*
		 * Check that there is to be a deleted predicate added to the where
		 * clause.
		 */
		if (queryRequest instanceof VersionedQueryRequest) {
			VersionedQueryRequest versionedQueryRequest = (VersionedQueryRequest) queryRequest;
			
			// If the query should only return existing (non-deleted) objects,
			// then require '<alias>.deleted = 0'
			if (versionedQueryRequest.getObjectExistenceState().equals(VersionedObjectExistenceState.EXISTING_ONLY)) {
				sb.append(" AND ").append(entityAlias).append(".deleted = 0");
			}
			// If the query may return deleted objects, then compare against the
			// deleted state of the latest version in the branch
			else if (versionedQueryRequest.getObjectExistenceState().equals(VersionedObjectExistenceState.DELETED_ONLY) || versionedQueryRequest.getObjectExistenceState().equals(VersionedObjectExistenceState.EXISTING_OR_DELETED)) {
				sb.append(" AND ").append("(");
				
				if (versionedQueryRequest.getObjectExistenceState().equals(VersionedObjectExistenceState.DELETED_ONLY)) {
					// When a specific object (identifying attributes provided in the driving object) is queried for, then we have to fall back to the basic check that the object is deleted.
					if (!drivingObjectQuery) {
						sb.append(entityAlias).append(".deleted > 0").append(" AND ");
					}
				}
				
				sb.append(entityAlias).append(".deleted in");
				
				// correlating subquery "select t.deleted from test_table t where t.version = (select max(v.versions) from test_table v where v.id=t.id)"
				StringBuilder subSelect = new StringBuilder();
				// Aliases are derived from the entity alias, so for 't' the subqueries use 'tDel'
				// and 'tDel2' and cannot clash with the outer query.
				subSelect.append("select ").append(entityAlias).append("Del").append(".deleted");
				subSelect.append(" from ").append(domainClass.getName() + "Entity ").append(entityAlias).append("Del");
				subSelect.append(" where ").append(entityAlias).append("Del").append(".revisionKey.revision=");
				
				// max(v.versions)
				StringBuilder innerSubSelect = new StringBuilder();
				innerSubSelect.append("select max(").append(entityAlias).append("Del2").append(".revisionKey.revision").append(")");
				innerSubSelect.append(" from ").append(domainClass.getName() + "Entity ").append(entityAlias).append("Del2");
				innerSubSelect.append(" where ").append(entityAlias).append("Del2").append(".revisionKey.id=").append(entityAlias).append(".revisionKey.id");
				innerSubSelect.append(" and ").append(entityAlias).append("Del2").append(".branch=").append(entityAlias).append(".branch)");
				
				subSelect.append("(").append(innerSubSelect).append(")");
				sb.append("(").append(subSelect).append(")");
			}
					
		} else {
			// If the query request is not a VersionedQueryRequest then ensure
			// only non-deleted records are included.
			sb.append(" AND ").append(entityAlias).append(".deleted = 0");
		}
		return sb.toString();
	}
	
	/**
	 * Adds version query parameters to the hibernate query. 
	 * 
	 * @return Returns the next free positional parameter index
	 */
	int addVersionQueryParameters(Query query, boolean useNamedParameters, int index) {
		// Only set the named branch parameters if the query declares them
		
		int nextIndex = index;
		// Named branch parameters are bound only when the query text declared ':branch'; the
		// all-open-branches clause does not.
		boolean useNamedBranchParameter = false;
		if (useNamedParameters) {
			useNamedBranchParameter = Arrays.asList(query.getNamedParameters()).contains("branch");
		}

		// Positional binding order: the revision id (only with a querying revision), the visible
		// branch, then for each ancestor its branch and starting revision id. For branch B started
		// from revision 30 on Main, with no querying revision, it binds B at index, Main at
		// index+1 and 30 at index+2, and returns index+3. Named mode sets branch=B, branch2=Main
		// and revision2=30.
		Branch parentBranch = null;
		int levelNo = 1;
		if (getQueryingRevision() != null) {
			long revisionId = getQueryingRevision().getEntity().getObjectId();
			
			if (useNamedParameters) {
				query.setParameter("revision", revisionId);
			} else {
				query.setParameter(nextIndex++, revisionId);
			}
			
			parentBranch = getQueryingRevision().getBranch();
		} else if (getBranchToQuery() != null) {
			parentBranch = getBranchToQuery();
		}

		if (useNamedParameters) {
			if (useNamedBranchParameter) {
				query.setParameter("branch", parentBranch.getEntity());
			}
		} else {
			query.setParameter(nextIndex++, parentBranch.getEntity());
		}
		
		// The walk ends at the first branch without a starting revision, which is the main branch.
		while (parentBranch != null) {
			Revision startingRevision = parentBranch.getStartingRevision(); 
			if (startingRevision == null) {
				break;
			}
			
			levelNo ++;
			parentBranch = startingRevision.getBranch();

			if (useNamedParameters) {
				if (useNamedBranchParameter) {
					query.setParameter("branch" + levelNo, parentBranch.getEntity());
				}
			} else {
				query.setParameter(nextIndex++, parentBranch.getEntity());
			}
			
			long revisionId = startingRevision.getEntity().getObjectId();

			if (useNamedParameters) {
				query.setParameter("revision" + levelNo, revisionId);
			} else {
				query.setParameter(nextIndex++, revisionId);
			}
		}
		
		return nextIndex;
	}
	
	@SuppressWarnings("unchecked")
	public InventoryEntity reassociateModifiedRevisionKey(InventoryEntity entity) {
		session.evict(entity);
			
		Serializable key = getKey(((HibernateEntity)entity).getDomainClass(), entity.getObjectId(), false);
			
		return (InventoryEntity)session.get(entity.getClass(), key);
	}

	/**
	 * Wraps the query in a HibernateDomainQuery, with profiling when it is enabled.
	 */
	public HibernateDomainQuery createQuery(String qlString) {
		return newHibernateQuery(session.createQuery(qlString), qlString);
	}

	/**
	 * Returns the raw Hibernate query, without the domain wrapper or profiling.
	 */
	public Query createEntityQuery(String qlString) {
		return session.createQuery(qlString);
	}
	
	@SuppressWarnings("unchecked")
	private <T extends DomainObject> HibernateDomainQuery createNamedQuery(Class<T> domainClass, String queryNameSuffix, Map<String, String> expectedParamMap) throws UniqueKeyException {
		String queryName = domainClass.getName() + "." + queryNameSuffix;
		Query query = session.getNamedQuery(queryName);

		boolean matchFound = true;
		String unexpectedParam = null;

		//If a list of expected parameters have been passed, check against those in the query
		if(expectedParamMap != null){
			List<String> namedParameters = Arrays.asList(query.getNamedParameters());
			
			if(expectedParamMap.size() != query.getNamedParameters().length) {
				return null;
			}
			
			matchFound = true;
			for (String keys : expectedParamMap.keySet()) {
				if (!namedParameters.contains(keys)) {		
					matchFound = false;
					unexpectedParam = keys;
					break;
				}
			}
			if (matchFound) {
				// Add version query parameters
				if (Versioning.isVersioned(domainClass)) {
					List<Alias> emptyList = Collections.emptyList();
					query = addVersionQueryWhereClause(domainClass, query, emptyList);
				}
			} else {
				return null;
			}
		} else { //Otherwise use the named query as it is
			// Add version query parameters
			if (Versioning.isVersioned(domainClass)) {
				List<Alias> emptyList = Collections.emptyList();
				query = addVersionQueryWhereClause(domainClass, query, emptyList);
			}
		}

		// The query name, not its text, is used as the profiling label.
		return newHibernateQuery(query, queryName);
	}

	public HibernateDomainQuery createNativeQuery(String sqlString) {
		return newHibernateQuery(session.createSQLQuery(sqlString), sqlString);
	}

	/**
	 * Every wrapped query shares this manager's versioning session; profiling wraps the query once
	 * more before that.
	 */
	private HibernateDomainQuery newHibernateQuery(Query query, String queryString) {
		if (super.getProfilingSession().isProfilingEnabled()) {
			return new HibernateDomainQuery(new ProfilingHibernateQuery(query, queryString, super.getProfilingSession()), getVersioningSession(), this);
		} else {
			return new HibernateDomainQuery(query, getVersioningSession(), this);
		}
	}
	
	/**
	 * Read once in the constructor to choose the versioning session; defaults to false when the
	 * parameter is absent.
	 */
	private boolean isVersioningEnabled() {
		return getBooleanSessionParameter("cose.versioned", false);
	}
	
	public VersioningSession getVersioningSession() {
		return versioningSession;
	}
	
	/**
	 * Creates a revision only when none is open, so repeated calls create at most one.
	 */
	void openRevision() {
		if (!getVersioningSession().hasOpenRevision()) {
			getVersioningSession().createRevision();
		}		
	}

	@Override
	public MergeParameters newMergeParameters() {
		boolean useRelationHash = getSessionConfiguration().useRelationHashInMerge();
		HibernateMergeUtilities mergerHelper = new HibernateMergeUtilities(this);
		
		return new DomainObjectMerger(this, objectAttacher, mergerHelper, useRelationHash);
	}

	@Override
	public MergeResult merge(Branch sourceBranch, Branch targetBranch, MergeParameters mergeParameters) {
		if (sourceBranch == null) {
			throw new IllegalArgumentException("sourceBranch must be specified");
		}
		if (!sourceBranch.isOpen()) {
			throw new COSERuntimeException(MessageFormat.format("Source branch ({0}) is closed and so cannot be used in a merge.", sourceBranch.getName()));
		}
		if (targetBranch == null) {
			LOGGER.trace("Target branch in merge was null, using default");
			targetBranch = getOrCreateDefaultBranch();
		}
		if (!targetBranch.isOpen()) {
			throw new COSERuntimeException(MessageFormat.format("Target branch ({0}) is closed and so cannot be used in a merge.", targetBranch.getName()));
		}
		if (mergeParameters == null) {
			throw new IllegalArgumentException("mergeParameters must be specified");
		}

		LOGGER.info("About to merge source branch name = {} with target branch name = {}", sourceBranch.getName(), targetBranch.getName());
		
		DomainObjectMerger merger;
		try {
			merger = (DomainObjectMerger)mergeParameters;
		} catch (ClassCastException ex) {
			throw new IllegalArgumentException("mergeParameters not obtained using newMergeParameters(): " + mergeParameters, ex);
		}

		// The current flag is saved first, so a manager that already batches keeps batching after
		// the merge.
		boolean batchingAllowed = getVersioningSession().isAllowBatching();
		if (getSessionConfiguration().getBatchMode().isMergeEnabled()) {
			getVersioningSession().setAllowBatching(true);

			LOGGER.info("Merge using relationship batching");
		}
		try {
			return merger.merge(sourceBranch, targetBranch);
		} finally {
			getVersioningSession().setAllowBatching(batchingAllowed);
		}
	}
	
	@Override
	public MergeResult merge(Revision sourceRevision, Branch targetBranch, MergeParameters mergeParameters) {
		if (sourceRevision == null) {
			throw new IllegalArgumentException("sourceRevision must be specified");
		}
		if (!sourceRevision.getBranch().isOpen()) {
			throw new COSERuntimeException(MessageFormat.format("Source revision's branch ({0}) is closed and so cannot be used in a merge.", sourceRevision.getBranch().getName()));
		}
		if (targetBranch == null) {
			LOGGER.trace("Target branch in merge was null, using default");
			targetBranch = getOrCreateDefaultBranch();
		}
		if (!targetBranch.isOpen()) {
			throw new COSERuntimeException(MessageFormat.format("Target branch ({0}) is closed and so cannot be used in a merge.", targetBranch.getName()));
		}
		if (mergeParameters == null) {
			throw new IllegalArgumentException("mergeParameters must be specified");
		}

		LOGGER.info("About to merge source revision = {} with target branch name = {}", sourceRevision.getObjectId(), targetBranch.getName());
		
		DomainObjectMerger merger;
		try {
			merger = (DomainObjectMerger)mergeParameters;
		} catch (ClassCastException ex) {
			throw new IllegalArgumentException("mergeParameters not obtained using newMergeParameters(): " + mergeParameters, ex);
		}

		boolean batchingAllowed = getVersioningSession().isAllowBatching();
		if (getSessionConfiguration().getBatchMode().isMergeEnabled()) {
			getVersioningSession().setAllowBatching(true);

			LOGGER.info("Merge using relationship batching");
		}
		try {
			return merger.merge(sourceRevision, targetBranch);
		} finally {
			getVersioningSession().setAllowBatching(batchingAllowed);
		}
	}

	@Override
	public RevertResult createRevertBranch(Branch sourceBranch, Branch targetBranch, String revertBranchName) {
		if (sourceBranch == null) {
			throw new IllegalArgumentException("source branch must be specified");
		}

		if (targetBranch == null) {
			 targetBranch = getOrCreateDefaultBranch();
		}
		
		LOGGER.info("About to revert source branch name = {} to revisions found on target branch name = {}", sourceBranch.getName(), targetBranch.getName());
		
		DomainObjectReverter domainObjectReverter = new DomainObjectReverter(this, objectAttacher, new HibernateMergeUtilities(this));
		return domainObjectReverter.revert(sourceBranch, targetBranch, revertBranchName);
	}

	@Override
	public int recalculateDiscrepancyStatus(VersionedDomainObject domainObject) {
		
		return 0;
	}
	
	/**
	 * Opens a revision when the session's transaction is active, or when it is a container-managed
	 * CMTTransaction even if it is not yet active; called from the constructor and from clear.
	 */
	private void checkOpenRevision() {
		if (session.getTransaction() != null && (
			session.getTransaction().isActive() || (session.getTransaction() instanceof CMTTransaction))
		) {
			openRevision();
		}
	}

	@SuppressWarnings("unchecked")
	public<T extends VersionedDomainObject> void lock(Collection<T> domainObjects, Branch lockBranch) throws LockException {
		if (getSessionConfiguration().isObjectLockingEnabled()) {
			LOGGER.info("Object lock is enabled.");
			if (lockBranch.isMainBranch()) {
				throw new LockException(MessageFormat.format("Lock branch ({0}) is Main branch and cannot be used in Lock.", lockBranch.getName()));
			}

			final Session tempSession = getHibernateSession().getSessionFactory().openSession();
			try {
				// Make sure the locks are persisted
				tempSession.getTransaction().begin();

				final LockUtils lockUtils = new LockUtils();
				for (VersionedDomainObject domainObject : domainObjects) {
					
					Lock lock = getLock(domainObject);

					if (lock == null) {
						// Find if there is a logical lock on an ancestor of this domainObject.
						Lock ancestorLock = lockUtils.findAncestorLock(domainObject, getBranchManager());
						if (ancestorLock != null && !ancestorLock.getBranch().isEquivalent(lockBranch)) {
							throw new ObjectLockedException(MessageFormat.format("{0} : [id = {1}] is logically locked by {2}.", domainObject.getClass().getName(), domainObject.getObjectId(), ancestorLock.getBranch().toString()));
						}
						
						// Find descendant locks if any.
						Map<Branch, List<Lock>> descendantLocks = lockUtils.findDescendantLocks(domainObject, this);
						if (!descendantLocks.isEmpty()) {
							final StringBuilder sb = new StringBuilder();
							for (Entry<Branch, List<Lock>> entry : descendantLocks.entrySet()) {
								if (!entry.getKey().isEquivalent(lockBranch)) {
									for (Lock descendantLock : entry.getValue()) {
										sb.append(MessageFormat.format("{0} : [id = {1}] is locked by {2}", descendantLock.getLockingObject().getDomainClassName(), descendantLock.getLockingObject().getDomainObjectId(), descendantLock.getBranch().toString())).append(", ");
									}
								}
							}
							if (sb.length() > 0) {
								sb.insert(0, "Unable to lock object, the following composite descendant objects are locked: ");
								// Removes the trailing ', ' left by the last entry.
								sb.setLength(sb.length() - 2);
								throw new ObjectLockedException(sb.toString());
							}
						}

						lock = getVersioningSession().createLock(lockBranch);
						lock.addLockingObject(domainObject);
					}

					// An existing lock held by an equivalent branch passes and is reassigned to
					// lockBranch below.
					if (!lock.getBranch().isEquivalent(lockBranch)) {
						throw new ObjectLockedException(MessageFormat.format("{0} : [id = {1}] is locked by {2}.", domainObject.getClass().getName(), domainObject.getObjectId(), lock.getBranch().toString()));
					}
					
					lock.setBranch(lockBranch);
				}
				
				tempSession.flush();
				tempSession.getTransaction().commit();
			} finally {
				tempSession.close();
			}
		} else {
			LOGGER.warn("Object lock is disabled.");
			throw new LockException("Object locking is currently disable by the system.");
		}
	}

	@Override
	public <T extends VersionedDomainObject> void unlock(Collection<T> domainObjects) {
		if (getSessionConfiguration().isObjectLockingEnabled()) {
			LOGGER.info("Object unlock is enabled.");

			final Session tempSession = getHibernateSession().getSessionFactory().openSession();
			try {
				// Make sure all the locks are removed.
				tempSession.getTransaction().begin();
			
				for (VersionedDomainObject domainObject : domainObjects) {
					final Lock lock = getLock(domainObject);
					if (lock != null) {
						lock.getEntity().disableLock();
						remove(lock);
					}
				}

				tempSession.flush();
				tempSession.getTransaction().commit();
			} finally {
				tempSession.close();
			}
		} else {
			LOGGER.warn("Object lock is disabled.");
			throw new LockException("Object locking is currently disable by the system.");
		}
	}
	
	@Override
	@SuppressWarnings({"deprecation", "unchecked"})
	public List<Lock> getEnabledLocks() {
		org.hibernate.Query query = session.getNamedQuery("com.veldetia.cose.versions.Lock.findEnabledObjectLocks");

		List<?> lockEntities = query.list();
		List<?> temp = new ArrayList<Object>(lockEntities);
		
		for (Object lock : temp) {
			if (lock instanceof LockEntity) {
				LockEntity lockEntity = (LockEntity)lock;
				if (!lockEntity.isActive()) {
					lockEntities.remove(lock);
				}
			}
		}
		return new DomainObjectList<Lock, LockEntity>((List<LockEntity>) lockEntities);
	}
	
	/**
	 * Looks up the lock by object id and the object's concrete class name; an inactive lock counts
	 * as no lock. More than one matching row makes uniqueResult throw.
	 */
	public Lock getLock(VersionedDomainObject versionedDomainObject) throws LockException {
		Lock lock = null;
		
		if (versionedDomainObject == null) {
			throw new IllegalArgumentException("DomainManager.getLock(): missing versionedDomainObject");
		}
		
		org.hibernate.Query domainObjectLockedQuery = session.getNamedQuery("com.veldetia.cose.versions.Lock.findObjectLock");
		domainObjectLockedQuery.setLong("domainobjectid", versionedDomainObject.getEntity().getObjectId());	
		String className = versionedDomainObject.getClass().getName();
		domainObjectLockedQuery.setString("domainclassname", className);
	
		LockHibernateEntity lockHibernateEntity = (LockHibernateEntity)domainObjectLockedQuery.uniqueResult();
		
		if (lockHibernateEntity != null && lockHibernateEntity.isActive()) {
	    	lock = lockHibernateEntity.getDomainObject();
		} 
		return lock;
	}
	
	@Override
	public DomainObjectUtils getDomainObjectUtils() {
		return domainObjectUtils;
	}

	@Deprecated
	public Collection<VersionedDomainObject> orderPersists(Collection<VersionedDomainObject> collection) {
		return new PersistSorter(this).orderPersists(collection);
	}
	
	@Override
	public VersionHashCalculator newVersionHashCalculator() {
		// Both calculators receive the unwrapped Hibernate session as an EventSource, so
		// getHibernateSession's open check applies here.
		return new HibernateVersionHashCalculator((EventSource)getHibernateSession(), getSessionConfiguration());
	}
	
	@Override
	public DiscrepancyCounterCalculator newDiscrepancyCounterCalculator() {
		return new HibernateDiscrepancyCounterCalculator((EventSource)getHibernateSession(), getSessionConfiguration(), this);
	}
	
	@Override
	public boolean isCascadeDeleteIgnoreOptionalParentOrphans() {
		return isCascadeDeleteIgnoreOptionalParentOrphans;
	}

	public void setCascadeDeleteIgnoreOptionalParentOrphans(boolean isCascadeDeleteIgnoreOptionalParentOrphans) {
		this.isCascadeDeleteIgnoreOptionalParentOrphans = isCascadeDeleteIgnoreOptionalParentOrphans;
	}
	
	public RestoreParameters newRestoreParameters() {
		return new DomainObjectRestorer(this);
	}
	
	@Override
	public void restore(DomainObject domainObject, RestoreParameters restoreParameters) {
		if (domainObject == null) {
			throw new IllegalArgumentException("domainObject must be specified");
		}
		if (!(domainObject instanceof VersionedDomainObject)) {
			throw new IllegalArgumentException("Unversioned object cannot be restored");
		}
		if (!((VersionedDomainObject)domainObject).isDeleted()) {
			throw new IllegalArgumentException("Undeleted (or existing) object cannot be restored");
		}

		if (restoreParameters == null) {
			restoreParameters = newRestoreParameters();
		}

		LOGGER.info("About to restore domain object {}", domainObject);
		
		DomainObjectRestorer restorer;
		try {
			restorer = (DomainObjectRestorer)restoreParameters;
		} catch (ClassCastException ex) {
			throw new IllegalArgumentException("restoreParameters not obtained using newRestoreParameters(): " + restoreParameters, ex);
		}

		restorer.restore((VersionedDomainObject)domainObject);
	}
}
