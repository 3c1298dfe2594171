/*
 * Detects unique-key clashes for a domain object, first with HQL queries against the database and
 * then by comparing it with entities already held in the Hibernate session's persistence context.
 * getQueryDetails turns each applicable unique key into a QueryDetails holding where-conditions,
 * named parameters and the key's elements split into attributes, mandatory relations and optional
 * relations. getUniqueKeyQueries joins those conditions into HQL, adds branch and revision
 * restrictions for versioned classes and binds the parameters. checkUniqueKeyViolations runs the
 * queries with auto-flush off and forced readability on, drops rows for the object itself or for
 * entities deleted in the session, then reuses the same QueryDetails to match in-memory entities.
 * Entity classes are found reflectively through a static ENTITY_CLASS field.
 */
package com.veldetia.cose.hibernate.utils;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.ConstraintViolationException;
import com.veldetia.cose.hibernate.HibernateEntity;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.versions.persistence.HibernateNamedParametersRevisionSubselect;
import com.veldetia.cose.hibernate.versions.persistence.HibernateRevisionSubselect;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.security.COSESecurityManager;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.Versioning;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.EntityKey;
import org.hibernate.event.EventSource;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.UnionSubclassEntityPersister;
import org.hibernate.util.IdentityMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to handle unique key related activity
 */
public class UniqueKeyUtilities {

	private final static Logger LOGGER = LoggerFactory.getLogger(UniqueKeyUtilities.class);
	/**
	 * Marks domain objects readable while their values are compared; every mark set during a check
	 * is undone by clearForcedReadable in the finally block.
	 */
	private COSESecurityManager security = new COSESecurityManager();

	/**
	 * Checks for unique key violations. It looks for any existing data in persistent store and also checks in the
	 * entity entries in the current Hibernate session (to see if other actions in this session have created unique
	 * key Violations).
	 *
	 * @param domainObject -The domain object that checks are being made on behalf of
	 * @param session - Hibernate session
	 * @param operation - the action named in the error message
	 * @throws ConstraintViolationException
	 */
	public void checkUniqueKeyViolations(DomainObject domainObject, EventSource session, String operation)
			throws ConstraintViolationException {
		// With copyId false, getQueryDetails keeps a key only if it is inherited or the entity has
		// subclasses, so when both flags are false no query would be built and returning here
		// gives the same result.
		boolean entityHasSubClasses = entityHasSubClasses(domainObject.getClass(), session);
		boolean inheritedUniqueKeys = entityHasInheritedUniqueKeys(domainObject);
		if (!inheritedUniqueKeys && !entityHasSubClasses) {
			return;
		}

		// Suppress auto-flushing while checking and restore when done
		FlushMode currentMode = session.getFlushMode();
		try {
			// Manual mode keeps the queries below from flushing pending session changes; unflushed
			// dirty entities are checked by the in-session pass instead.
			session.setFlushMode(FlushMode.MANUAL);
			security.forceReadable(domainObject);
			// The persister builds EntityKeys so that each id returned by a query can be looked up
			// in this session's persistence context.
			EntityPersister persister = session.getFactory().getEntityPersister(
					domainObject.getEntityClass().getCanonicalName());

			// Check the actual database for clashes
			Map<QueryDetails, Query> queries = getUniqueKeyQueries(domainObject, session, entityHasSubClasses, false);
			for (Entry<QueryDetails, Query> entry : queries.entrySet()) {
				// With copyId false each row is a single id column: a RevisionKey for versioned
				// classes, because the select is t.revisionKey, and a Long otherwise.
				List results = entry.getValue().list();
				Iterator<Serializable> it = results.iterator();
				while (it.hasNext()) {
					Serializable id = it.next();
					Long objectId = null;
					if (Versioning.isVersioned(domainObject.getClass())) {
						objectId = ((RevisionKey) id).getObjectId();
					} else {
						objectId = (Long) id;
					}

					// Discard the record if it is the current instance of the domain object or if it has been
					// deleted in this session.
					EntityKey key = new EntityKey(id, persister, session.getEntityMode());
					InventoryEntity entity = (InventoryEntity) session.getPersistenceContext().getEntity(key);

					if (objectId == domainObject.getEntity().getObjectId() || (entity != null && isDeleted(entity))) {
						it.remove();
					}
				}

				// Any row still in the list is a real clash; the message names the key by its
				// element names, e.g. "Unable to update X a matching unique key [code, owner]
				// already exists".
				if (!results.isEmpty()) {
					throw new ConstraintViolationException("Unable to " + operation + " "
							+ domainObject.getClass().getSimpleName() + " a matching unique key "
							+ entry.getKey().getUniqueKeyMetaData().getUniqueKeyElements().keySet().toString()
							+ " already exists");
				}
			}

			// Check through the current Hibernate session entities for clashes.
			Entry<Object, EntityEntry>[] entries = IdentityMap.concurrentEntries(session
					.getPersistenceContext().getEntityEntries());

			// check entities in Hibernate session
			for (Entry<Object, EntityEntry> mapEntry : entries) {
				EntityEntry entityEntry = mapEntry.getValue();
				if (!(mapEntry.getKey() instanceof HibernateEntity)) {
					continue;
				}
				HibernateEntity entity = (HibernateEntity) mapEntry.getKey();

				// Ignore the current existing instance of the domain object.
				if (entity.getObjectId() == domainObject.getEntity().getObjectId()) {
					continue;
				}

				// Check to see if the domain object associated with the entity matches
				DomainObject obj = entity.getDomainObject();
				// The session entity's domain object must be readable before its attributes and
				// relations are read in the comparisons below.
				security.forceReadable(obj);
				// A deleted entity cannot hold a unique key, so it never causes a violation.
				if (isDeleted(entity)) {
					continue;
				}

				boolean matches = false;
				// Each key is compared using the same rules as the WHERE clause built for it, so
				// clashes that only exist in the session are still found.
				for (QueryDetails details : queries.keySet()) {
					UniqueKeyMetaData metaData = details.getUniqueKeyMetaData();
					// Only compare unique keys whose defining class applies to the session entity
					if (metaData.getDefiningClass().isAssignableFrom(obj.getClass())) {

						// Stop comparing this entity if it is stored without pending changes, as the query covers it
						if (entityEntry.isExistsInDatabase() && !entity.isDirty()) {
							// The break leaves the loop over all keys for this entity; matches is
							// still false here, because an earlier true would already have thrown.
							break;
						}

						// Cumulative test, every mandatory and populated optional element must match
						matches = true;
						// Null matches only null; for example, code null on the checked object and
						// "A1" on the session object is not a match.
						for (UniqueKeyMetaDataElement element : details.getAttributeElements()) {
							Object obj1 = domainObject.getAttributeValue(element.getElementName());
							Object obj2 = obj.getAttributeValue(element.getElementName());
							if ((obj1 == null && obj2 != null) || (obj1 != null && !obj1.equals(obj2))) {
								matches = false;
								break;
							}
						}
						if (matches) {
							// Mandatory relations are compared by equals on the related objects,
							// while the query compares related entity ids.
							for (UniqueKeyMetaDataElement element : details.getMandatoryRelationElements()) {
								Object obj1 = domainObject.getRelation(element.getElementName());
								Object obj2 = obj.getRelation(element.getElementName());
								if ((obj1 == null && obj2 != null) || (obj1 != null && !obj1.equals(obj2))) {
									matches = false;
									break;
								}
							}
						}
						if (matches) {
							// Optional relations use OR semantics: if the checked object has any
							// optional relation set and the session object has at least one set,
							// one equal non-null pair is enough to match.
							matches = false;
							boolean compareOptionalPopulated = false;
							for (UniqueKeyMetaDataElement element : details.getOptionalRelationElements()) {
								if (obj.getRelation(element.getElementName()) != null) {
									compareOptionalPopulated = true;
									break;
								}
							}

							// Otherwise a match needs every optional relation null on both sides.
							// For example, optionals a and b, checked a=x, other a=null and
							// b=null: the else branch sees obj1 non-null, sets allOptionalNull
							// false, and there is no match.
							boolean allOptionalNull = !details.isOptionalRelationsPopulated()
									|| !compareOptionalPopulated;
							for (UniqueKeyMetaDataElement element : details.getOptionalRelationElements()) {
								Object obj1 = domainObject.getRelation(element.getElementName());
								Object obj2 = obj.getRelation(element.getElementName());
								if (details.isOptionalRelationsPopulated() && compareOptionalPopulated) {
									if (obj1 != null && obj2 != null && obj1.equals(obj2)) {
										matches = true;
										break;
									}
								} else if (obj1 != null || obj2 != null) {
									allOptionalNull = false;
									break;
								}
							}
							// A key with no optional relations leaves allOptionalNull true, so the
							// result depends only on the attribute and mandatory checks.
							if (allOptionalNull) {
								matches = true;
							}
						}
					}

					// The throw is inside the key loop, so the message names whichever key matched
					// first.
					if (matches) {
						throw new ConstraintViolationException("Unable to " + operation + " "
								+ domainObject.getClass().getSimpleName() + " a matching unique key "
								+ metaData.getUniqueKeyElements().keySet().toString() + " already exists");
					}
				}
			}
		} finally {
			// Runs on success and on a thrown violation alike, restoring readability and the
			// caller's flush mode.
			security.clearForcedReadable();
			session.setFlushMode(currentMode);
		}
	}

	/**
	 * Builds the unique key queries for the domain object.
	 * @param domainObject
	 * @param session
	 * @param entityHasSubClasses
	 * @param copyId
	 * @return the queries keyed by their query details
	 */
	public Map<QueryDetails, Query> getUniqueKeyQueries(DomainObject domainObject, EventSource session, boolean entityHasSubClasses, boolean copyId) {
		// idString is the path used to compare related objects by id; selectIdString is the
		// selected id column. Versioned classes use the composite revisionKey for both.
		String idString = null;
		String selectIdString = null;
		boolean versioned = Versioning.isVersioned(domainObject.getClass());
		VersionedDomainObject revisionDomainObject = null;
		Branch branch = null;
		if (versioned) {
			idString = "revisionKey.id";
			selectIdString = "revisionKey";
			revisionDomainObject = (VersionedDomainObject) domainObject;
			// The branch of the open revision in the entity's versioning session sets which branch
			// the version restrictions and copy parameters refer to.
			branch = ((VersionedHibernateEntity) revisionDomainObject.getEntity()).getRevisionKey().getVersioningSession().getOpenRevision().getBranch();
		} else {
			idString = "id";
			selectIdString = "id";
		}

		Map<QueryDetails, Query> queries = new HashMap<QueryDetails, Query>();
		for (QueryDetails qryDetails : getQueryDetails(domainObject, session,idString, entityHasSubClasses, copyId)) {
			StringBuilder hql = new StringBuilder("SELECT t.").append(selectIdString);
			// Also select branch and deleted flag when copying
			if( copyId ){
				// With copyId the rows become three-column arrays rather than single ids;
				// checkUniqueKeyViolations always passes false and casts each row to an id.
				hql.append(", t.branch, t.deleted");
			}
			hql.append(" FROM ").append(qryDetails.getFromTable()).append(" t");
			if(Branch.class.isAssignableFrom(domainObject.getClass())){
				// Closed branches are excluded when the object being checked is itself a Branch;
				// this adds to the QueryDetails' own condition list.
				qryDetails.getWhereConditions().add("t.closed = 0L");
			}

			// Add version and branch restrictions
			if (versioned) {
				addVersionQueryWhereClause(domainObject.getEntityClass(), qryDetails.getWhereConditions(), branch, copyId);
			}

			// The conditions are joined with AND, and only the first gets WHERE. For example,
			// ["t.code = :$code", "t.deleted = 0"] becomes " WHERE t.code = :$code AND t.deleted =
			// 0"; with no conditions there is no WHERE clause.
			StringBuilder whereClause = new StringBuilder();
			for(String cond : qryDetails.getWhereConditions()){
				if (whereClause.length()==0){
					whereClause.append(" WHERE ");
				}else{
					whereClause.append(" AND ");
				}
				whereClause.append(cond);
			}
			
			
			if (copyId && versioned){
				Branch pbranch = branch.getParentBranch() ;
				boolean levelup = false ;
				if(pbranch != null){
					levelup = true;
				}
				// This relies on the t.branch.closed condition that addVersionQueryWhereClause
				// adds in copy mode; that condition and every one after it are wrapped in
				// parentheses so the OR alternatives below apply to them as a group.
				int indexClosed = whereClause.indexOf("t.branch.closed");
				if( levelup){
					whereClause.insert(indexClosed, "((");
				}else{
					whereClause.insert(indexClosed, "(");
				}
				
				// The closing ")" appended after this string ends the NOT IN subselect, and " )"
				// then ends the group opened by the inserted parenthesis.
				StringBuilder firstOrNotIn = new StringBuilder(" AND t.revisionKey.id NOT IN (SELECT s.revisionKey.id FROM ")
				.append(qryDetails.getFromTable())
				.append(" s WHERE s.revisionKey.id = t.revisionKey.id AND s.branch = t.branch AND ");
				if( levelup){
					firstOrNotIn.append("(s.branch.id = :bid OR ( s.branch.id = :pid AND s.revisionKey.revision.id <= :srev ))");
					firstOrNotIn.append(")");
					whereClause.append(firstOrNotIn);
					whereClause.append(" )");

					// With a parent branch there are two more alternatives: parent-branch rows
					// that are not deleted and have the highest revision up to :srev, and deleted
					// rows of this branch; the final " )" closes the outer group opened by "((".
					StringBuilder secondOr = new StringBuilder(" OR (")	;
					secondOr.append(" t.branch.id = :pid AND t.deleted = 0 AND t.revisionKey.revision.id =");
					secondOr.append(" (SELECT MAX (a1.revisionKey.revision.id) as REVISION_ID FROM ").append(qryDetails.getFromTable())
					.append(" a1");
					secondOr.append(" WHERE a1.revisionKey.id = t.revisionKey.id AND (a1.branch.id = :bid OR (a1.branch.id = :pid AND a1.revisionKey.revision.id <= :srev))) )");
					whereClause.append(secondOr);
					
					StringBuilder thirdOr = new StringBuilder(" OR ( t.branch.id = :bid AND t.deleted > 0 )");
					whereClause.append(thirdOr);
				}else{
					firstOrNotIn.append("s.branch.id = :bid");
					firstOrNotIn.append(")");
					whereClause.append(firstOrNotIn);
				}
				whereClause.append(" )");
			}

			Query query = session.createQuery(new StringBuilder(hql).append(whereClause).toString());
			// Parameter names carry a "$" prefix, e.g. "$code" for ":$code"; DomainObject values
			// are bound as their entity.
			for (Entry<String, Object> parameter : qryDetails.getParameters().entrySet()) {
				Object obj = parameter.getValue();
				if (obj instanceof DomainObject) {
					obj = ((DomainObject) obj).getEntity();
				}
				query.setParameter(parameter.getKey(), obj);
			}

			if (versioned) {
				// Binds :branch and the per-level branch and revision names only when not copying,
				// which matches the conditions addVersionQueryWhereClause added for that mode.
				addVersionQueryParameters(query, branch, copyId);
			}
			
			if (copyId && versioned){
				Branch pbranch = branch.getParentBranch() ;
				boolean levelup = false ;
				if(pbranch != null){
					levelup = true;
				}
				Revision pref;
				
				// The revision bound to :srev is the branch's starting revision, or the object's
				// own revision when the branch has none.
				if(branch.getStartingRevision() != null){
				    pref = branch.getStartingRevision();
				}else{
					pref = revisionDomainObject.getRevision() ;
				}
				query.setLong("bid",branch.getEntity().getObjectId());

				// :pid and :srev occur only in the text built for a branch with a parent, so they
				// are bound only then.
				if(levelup){
					query.setLong("pid",pbranch.getEntity().getObjectId());
					query.setLong("srev",pref.getEntity().getObjectId());
				}
			}
			// QueryDetails defines no equals or hashCode, so the map is keyed by instance.
			queries.put(qryDetails, query);
		}
		return queries;
	}

	/**
	 * Sets up fetch details into {@link QueryDetails} object.
	 * @param domainObject
	 * @param session
	 * @param idString
	 * @param entityHasSubClasses
	 * @param copyId
	 * @return the query details for each applicable unique key
	 */
	private List<QueryDetails> getQueryDetails(DomainObject domainObject, EventSource session, String idString, boolean entityHasSubClasses, boolean copyId) {
		// Builds one QueryDetails per qualifying key; a key is dropped when the checked object
		// lacks a value that the key requires.
		List<QueryDetails> l = new ArrayList<QueryDetails>();

		ClassMetaData classMetaData = domainObject.getClassMetaData();
		for (UniqueKeyMetaData metaData : classMetaData.getUniqueKeyMetaData().values()) {
			// only consider inherited unique keys, unless the entity has subclasses or a branch is being copied
			if (copyId || metaData.isInherited() || entityHasSubClasses) {
			QueryDetails details = new QueryDetails();
			details.setUniqueKeyMetaData(metaData);
			// The query targets the entity class of the class that defines the key, not the
			// object's own entity class.
			details.setFromTable(getEntityClass(
					metaData.getDefiningClass()).getCanonicalName());
			for (UniqueKeyMetaDataElement element : metaData.getUniqueKeyElements().values()) {
				// Elements whose type is a DomainObject are relations and are compared by id; all
				// other elements are plain attributes.
				if (DomainObject.class.isAssignableFrom(element.getElementType())) {
					if (element.isOptional()) {
						details.getOptionalRelationElements().add(element);
						if (domainObject.getRelation(element.getElementName()) != null) {
							// Set when the checked object has at least one optional relation
							// filled in; this decides between "is null" conditions and an OR of id
							// matches.
							details.setOptionalRelationsPopulated(true);
						}
					} else {
						details.getMandatoryRelationElements().add(element);
					}
				} else {
					details.getAttributeElements().add(element);
				}
			}

			for (UniqueKeyMetaDataElement element : details.getAttributeElements()) {
				// For element code this adds "t.code = :$code" and parameter "$code"; a null
				// optional attribute adds nothing and leaves the column unconstrained, while a
				// null mandatory attribute discards the whole key.
				StringBuilder parameter = new StringBuilder("$").append(element.getElementName());
				Object obj = domainObject.getAttributeValue(element.getElementName());
				if (obj != null) {
					details.getWhereConditions().add(
							new StringBuilder("t.").append(element.getElementName()).append(" = ").append(":").append(
									parameter.toString()).toString());
					details.getParameters().put(parameter.toString(), obj);
				} else if (!element.isOptional()) {
					details = null;
					break;
				}
			}
			if (details == null) {
				continue;
			}

			for (UniqueKeyMetaDataElement element : details.getMandatoryRelationElements()) {
				StringBuilder parameter = new StringBuilder("$").append(element.getElementName());
				// For element owner this adds "t.owner.revisionKey.id = :$owner" when versioned,
				// or "t.owner.id = :$owner" otherwise, bound to the related object's id; a null
				// relation discards the key.
				DomainObject obj = (DomainObject) domainObject.getRelation(element.getElementName());
				if (obj != null) {
					details.getWhereConditions().add(
							new StringBuilder("t.").append(element.getElementName()).append(".").append(idString)
									.append(" = ").append(":").append(parameter.toString()).toString());
					details.getParameters().put(parameter.toString(), obj.getEntity().getObjectId());
				} else {
					details = null;
					break;
				}
			}
			if (details == null) {
				continue;
			}

			StringBuilder relations = new StringBuilder();
			for (UniqueKeyMetaDataElement element : details.getOptionalRelationElements()) {
				// When no optional relation is populated, each one becomes its own "t.x is null"
				// condition and relations stays empty.
				if (!details.isOptionalRelationsPopulated()) {
					if (relations.length() > 0) {
						relations.append(" AND ");
					}
					details.getWhereConditions().add(
							new StringBuilder("t.").append(element.getElementName()).append(" is null").toString());
				} else {
					DomainObject obj = (DomainObject) domainObject.getRelation(element.getElementName());
					// Populated relations are ORed into one condition and null ones are skipped;
					// with a and b both set this gives "t.a.id = :$a OR t.b.id = :$b".
					if (obj != null) {
						StringBuilder parameter = new StringBuilder("$").append(element.getElementName());
						if (relations.length() > 0) {
							relations.append(" OR ");
						}
						relations.append("t.").append(element.getElementName()).append(".").append(idString).append(
								" = ").append(":").append(parameter.toString());
						details.getParameters().put(parameter.toString(), obj.getEntity().getObjectId());
					}
				}
			}
			// The parentheses depend on how many optional elements exist, not how many are
			// populated, so with only a set out of a and b the result is " ( t.a.id = :$a ) ".
			if (details.isOptionalRelationsPopulated() && details.getOptionalRelationElements().size() > 1) {
				relations.insert(0, " ( ").append(" ) ");
			}
			if (relations.length() > 0) {
				details.getWhereConditions().add(relations.toString());
			}

			l.add(details);
			}
		}

		return l;
	}	
	/**
	 * Adds restrictions for versioned entities
	 * @param entityClass
	 * @param whereConditions
	 * @param branch
	 * @param copyId
	 */
	private void addVersionQueryWhereClause(Class<? extends InventoryEntity> entityClass, List<String> whereConditions, Branch branch, boolean copyId){
		// Copy mode restricts rows to open branches across all branches, the main branch restricts
		// to :branch, and any other branch gets a revision subselect as deep as the branch, whose
		// named parameters are bound by addVersionQueryParameters.
		if(copyId){
			whereConditions.add("t.branch.closed = 0");
			whereConditions.add("t.latestInBranch = 0");
		}else if(branch.isMainBranch()){
			whereConditions.add("t.branch = :branch");
			whereConditions.add("t.latestInBranch = 0");
		}
		else{
			int levels = branch.getDepth();
			HibernateRevisionSubselect revisionSubselect = new HibernateNamedParametersRevisionSubselect();
			String revisionSubselectString = revisionSubselect.revisionSubselect(entityClass.getName(), "t", "tSub", levels, false);
			whereConditions.add("t." + revisionSubselect.revisionId() + " = (" + revisionSubselectString + ")");
		}
		// Appended last in every mode, so in copy mode it falls inside the group that
		// getUniqueKeyQueries wraps from t.branch.closed onward.
		whereConditions.add("t.deleted = 0");
	}
	
	/**
	 * Sets the branch and revision parameters for versioned entities
	 * @param query
	 * @param branch
	 * @param copyId
	 */
	private void addVersionQueryParameters(Query query, Branch branch, boolean copyId){
		Branch parentBranch = null;
		Revision revision;
			// Binds "branch" and then walks up through starting revisions. For example, branch B
			// started from revision r in P, and P has no starting revision: this binds branch=B,
			// branch2=P and revision2=r's object id.
			if(!copyId){
					int levelNo = 1;
					parentBranch = branch;
					query.setParameter("branch", parentBranch.getEntity()); 
	
					while((revision = parentBranch.getStartingRevision()) != null){
						levelNo++;
						parentBranch = revision.getBranch();
						query.setParameter("branch"+levelNo, parentBranch.getEntity());
						query.setParameter("revision"+levelNo, revision.getEntity().getObjectId());
					}
			}
	}
	
	/**
	 * @param entity
	 * @return true if deleted
	 */
	private boolean isDeleted(InventoryEntity entity) {
		// Entity types other than the two hibernate entity kinds count as not deleted.
		boolean deleted = false;
		if (entity instanceof VersionedHibernateEntity) {
			deleted = ((VersionedHibernateEntity) entity).isDeleted();
		} else if (entity instanceof UnversionedHibernateEntity) {
			deleted = ((UnversionedHibernateEntity) entity).isDeleted();
		}
		return deleted;
	}
	
	/**
	 * Fetches entity class from domain object.
	 * @param domainClass
	 * @return the entity class, or null if it cannot be read
	 */
	private Class<? extends InventoryEntity> getEntityClass(Class<? extends DomainObject> domainClass) {
		// ENTITY_CLASS is read as a static field, hence get(null); the result is null when the
		// field is missing or cannot be read, and accessibility is reset in every case.
		Class<? extends InventoryEntity> entityClass = null;

		Field entityClassField = getEntityClassDeclaredField(domainClass);
		if (entityClassField == null) {
			return null;
		}
		try {
		entityClassField.setAccessible(true);
		entityClass = (Class<? extends InventoryEntity>) entityClassField.get(null);
		} catch (IllegalArgumentException e) {
			entityClass = null;
		} catch (IllegalAccessException e) {
			entityClass = null;
		} finally {
			entityClassField.setAccessible(false);
		}

		return entityClass;
	}
	/**
	 * Checks if entity is subclassed.
	 * @param domainClass
	 * @param session
	 * @return true if the entity has subclasses
	 */
	private boolean entityHasSubClasses(Class<? extends DomainObject> domainClass, EventSource session) {
		Class<? extends InventoryEntity> entityClass = getEntityClass(domainClass);
		EntityPersister persister = session.getFactory().getEntityPersister(entityClass.getCanonicalName());
		// This requires the persister to be a UnionSubclassEntityPersister; any other persister
		// type raises ClassCastException.
		return ((UnionSubclassEntityPersister)persister).getEntityMetamodel().hasSubclasses();
	}

	/**
	 * Checks if entity has inherited unique keys
	 * @param domainObject
	 * @return true if any unique key is inherited
	 */
	private boolean entityHasInheritedUniqueKeys(DomainObject domainObject){
		ClassMetaData classMetaData = domainObject.getClassMetaData();
		for( UniqueKeyMetaData uniqueKeyMetaData : classMetaData.getUniqueKeyMetaData().values()){
			// True when at least one key is inherited; an empty key map gives false.
			if(uniqueKeyMetaData.isInherited()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Field class for ENTITY_CLASS constant.
	 * @param domainClass
	 * @return the ENTITY_CLASS field, or null if not found
	 */
	private Field getEntityClassDeclaredField(Class<?> domainClass){
		Field entityClassField = null;
		try {
			// The direct superclass is tried first and then the class itself; no other ancestors
			// are searched, and a SecurityException on the first attempt is not caught here.
			entityClassField = domainClass.getSuperclass().getDeclaredField("ENTITY_CLASS");
		} catch (NoSuchFieldException ex) {
			try {
				entityClassField = domainClass.getDeclaredField("ENTITY_CLASS");
			} catch (NoSuchFieldException e) {
				LOGGER.warn("Failed second attempt to find entity class for domain class", e);
			} catch (SecurityException e) {
				LOGGER.warn("Failed second attempt to find entity class for domain class", e);
			}
		}
		return entityClassField;
	}

	/**
	 * helper class to keep the details built up to perform query.
	 *
	 */
	private static class QueryDetails {
		/**
		 * The metadata of the key that this query checks; its element names are used in the
		 * violation message.
		 */
		private UniqueKeyMetaData uniqueKeyMetaData;
		private String fromTable;
		/**
		 * Keeps growing after getQueryDetails, since getUniqueKeyQueries adds branch-closed and
		 * version conditions to this same list.
		 */
		private List<String> whereConditions;
		/**
		 * Keys are "$" plus the element name, without the leading colon used in the HQL text.
		 */
		private Map<String, Object> parameters;
		/**
		 * True when the checked object has any optional relation set; both the query and the
		 * in-session match use it to choose between OR matching and all-null matching.
		 */
		private boolean optionalRelationsPopulated;
		private List<UniqueKeyMetaDataElement> attributeElements;
		private List<UniqueKeyMetaDataElement> mandatoryRelationElements;
		private List<UniqueKeyMetaDataElement> optionalRelationElements;

		public QueryDetails() {
			whereConditions = new ArrayList<String>();
			parameters = new HashMap<String, Object>();
			optionalRelationsPopulated = false;
			attributeElements = new ArrayList<UniqueKeyMetaDataElement>();
			mandatoryRelationElements = new ArrayList<UniqueKeyMetaDataElement>();
			optionalRelationElements = new ArrayList<UniqueKeyMetaDataElement>();
		}

		/**
		 * @return the uniqueKeyMetaData
		 */
		public UniqueKeyMetaData getUniqueKeyMetaData() {
			return uniqueKeyMetaData;
		}

		/**
		 * @param uniqueKeyMetaData the uniqueKeyMetaData to set
		 */
		public void setUniqueKeyMetaData(UniqueKeyMetaData uniqueKeyMetaData) {
			this.uniqueKeyMetaData = uniqueKeyMetaData;
		}

		/**
		 * @return the fromTable
		 */
		public String getFromTable() {
			return fromTable;
		}

		/**
		 * @param fromTable the fromTable to set
		 */
		public void setFromTable(String fromTable) {
			this.fromTable = fromTable;
		}

		/**
		 * @return the whereConditions
		 */
		public List<String> getWhereConditions() {
			return whereConditions;
		}

		/**
		 * @return the parameters
		 */
		public Map<String, Object> getParameters() {
			return parameters;
		}

		/**
		 * @return the optionalRelationsPopulated
		 */
		public boolean isOptionalRelationsPopulated() {
			return optionalRelationsPopulated;
		}

		/**
		 * @param optionalRelationsPopulated the optionalRelationsPopulated to set
		 */
		public void setOptionalRelationsPopulated(boolean optionalRelationsPopulated) {
			this.optionalRelationsPopulated = optionalRelationsPopulated;
		}

		/**
		 * @return the attributeElements
		 */
		public List<UniqueKeyMetaDataElement> getAttributeElements() {
			return attributeElements;
		}

		/**
		 * @return the mandatoryRelationElements
		 */
		public List<UniqueKeyMetaDataElement> getMandatoryRelationElements() {
			return mandatoryRelationElements;
		}

		/**
		 * @return the optionalRelationElements
		 */
		public List<UniqueKeyMetaDataElement> getOptionalRelationElements() {
			return optionalRelationElements;
		}		
	}
}
