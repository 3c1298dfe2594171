/*
 * Turns a QueryRequest into HQL count and data queries over the Hibernate entity of a domain
 * class. It can list objects of a class, fetch a single object, or list the objects reached from
 * one driving object through a named relationship. Each static entry point builds a fresh
 * QueryHelper, whose constructor normalises the request's filters once in parseCriteria.
 * buildQueryBase then fills the instance's join and where builders, alias map and parameter maps,
 * and setQueryParameters binds values from those maps to every Query built from the same base.
 * Relationship filters become id IN or EXISTS subselects, and versioned classes get per-alias
 * version clauses through HibernateDomainManager.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.NonUniqueResultException;
import com.veldetia.cose.exceptions.ObjectNotFoundException;
import com.veldetia.cose.hibernate.versions.BranchHibernateEntity;
import com.veldetia.cose.hibernate.versions.persistence.HibernateNamedParametersRevisionSubselect;
import com.veldetia.cose.hibernate.versions.persistence.HibernateRevisionSubselect;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.session.RelationshipHopType;
import com.veldetia.cose.utils.RelationshipTraverseUtils;
import com.veldetia.cose.utils.versions.VersionedObjectExistenceState;
import com.veldetia.cose.utils.versions.VersionedQueryRequest;
import com.veldetia.cose.utils.vo.BigIntegerFieldFilter;
import com.veldetia.cose.utils.vo.BooleanFieldFilter;
import com.veldetia.cose.utils.vo.ByteFieldFilter;
import com.veldetia.cose.utils.vo.CharFieldFilter;
import com.veldetia.cose.utils.vo.ClassFieldFilter;
import com.veldetia.cose.utils.vo.ComparisonType;
import com.veldetia.cose.utils.vo.DateFieldFilter;
import com.veldetia.cose.utils.vo.DateFieldType;
import com.veldetia.cose.utils.vo.DoubleFieldFilter;
import com.veldetia.cose.utils.vo.EnumeratedFieldFilter;
import com.veldetia.cose.utils.vo.FieldFilter;
import com.veldetia.cose.utils.vo.FloatFieldFilter;
import com.veldetia.cose.utils.vo.GroupFilter;
import com.veldetia.cose.utils.vo.IntegerFieldFilter;
import com.veldetia.cose.utils.vo.LongFieldFilter;
import com.veldetia.cose.utils.vo.ModifiedByUserFieldFilter;
import com.veldetia.cose.utils.vo.ModifiedOnDateFieldFilter;
import com.veldetia.cose.utils.vo.NHopRelationshipFilter;
import com.veldetia.cose.utils.vo.NumericFieldFilter;
import com.veldetia.cose.utils.vo.QueryFilter;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.QueryResult;
import com.veldetia.cose.utils.vo.RelatedObject;
import com.veldetia.cose.utils.vo.RelationshipFilter;
import com.veldetia.cose.utils.vo.ShortFieldFilter;
import com.veldetia.cose.utils.vo.SpecifiedRelationshipFilter;
import com.veldetia.cose.utils.vo.StringComparisonType;
import com.veldetia.cose.utils.vo.StringFieldFilter;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.Versioning;
import com.veldetia.ria.server.util.SortRule;
import com.veldetia.ria.server.util.SortUtils;
import com.google.common.collect.LinkedHashMultimap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.TimestampType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private helper whose constructors are private, so only the static entry points create
 * instances, and each instance serves exactly one query build. Its fields fall into three groups.
 * The inputs are set in a constructor. The related-query inputs stay null for plain class queries.
 * The query components are filled as buildQueryBase, the filter methods and getNextParameterName
 * generate HQL. Nothing is ever reset, so building twice on one instance would append clauses and
 * parameters a second time.
 */
class QueryHelper {
    //used by sub selects (relation traverser types)
    private static final HibernateRevisionSubselect HIBERNATE_NAMED_PARAMETER_REVISION_SUBSELECT = new HibernateNamedParametersRevisionSubselect();
    /**
     * The count prefixes pair with the data prefixes below. The class queries select alias a, the
     * first alias buildQueryBase takes. The related queries select b, the second alias, taken for
     * the related target. These letters and buildSortQuery's 'a'/'b' choice therefore have to stay
     * in step with the order in which aliases are drawn from aliasCounter.
     */
    private static final String SQL_GET_COUNT_PREFIX = "SELECT COUNT(DISTINCT a.id) FROM ";
    /**
     * Versioned entities are identified by revisionKey.id, so counting distinct values of it
     * counts rows sharing one object id only once.
     */
    private static final String SQL_GET_VERSIONED_COUNT_PREFIX = "SELECT COUNT(DISTINCT a.revisionKey.id) FROM ";
    /**
     * For all-open-branches requests, the base query is wrapped as a derived table grouped by
     * object id and branch id, and COUNT(*) then counts one row per object per branch. For
     * example, an object present on two open branches adds 2 to the total.
     */
    private static final String SQL_GET_VERSIONED_ALL_BRANCHES_COUNT_PREFIX = "SELECT COUNT(*) FROM (SELECT a.revisionKey.id FROM ";
    private static final String SQL_GET_VERSIONED_ALL_BRANCHES_COUNT_SUFFIX = " GROUP BY a.revisionKey.id, a.branch.id) as objs";
    /**
     * DISTINCT matters because relationship joins and related-object joins can repeat a row of the
     * selected alias once for each matching joined row.
     */
    private static final String SQL_GET_DATA_PREFIX = "SELECT DISTINCT a FROM ";
    private static final String SQL_GET_RELATED_COUNT_PREFIX = "SELECT COUNT(DISTINCT b.id) FROM ";
    private static final String SQL_GET_RELATED_DATA_PREFIX = "SELECT DISTINCT b FROM ";

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryHelper.class);

    private final AliasCounter aliasCounter = new AliasCounter();  //Assign an alias to every table to avoid names clashing

    //Initialised in constructor
    private final HibernateDomainManager hibernateDomainManager;
    /**
     * May be null; every method here that reads it treats null as no filters, no sort, no related
     * objects and query-and-count mode.
     */
    private final QueryRequest queryRequest;
    /**
     * Normalised filter list built once by parseCriteria: deprecated filters are folded into
     * groups, NHop filters are replaced by SpecifiedRelationshipFilters, and planned-discrepancy
     * enum filters are expanded. It is never null, and it is empty for a null request.
     */
    private final List<QueryFilter> parsedCriteria;
    /**
     * Class whose entity is the FROM source of the main query. For related queries it comes from
     * the driving object's metadata, and the related class reached through
     * relatedQueryRelationship is what gets selected and filtered.
     */
    private final Class<? extends DomainObject> drivingDomainClass;
    /**
     * Taken from the driving class only, yet it also decides the id property and the version
     * clauses for every joined entity and every subselected entity.
     */
    private final boolean versioned;
    /**
     * Paging inputs handed to buildFinalDataQuery. A length of 0 or less sets no maximum, which
     * the single-object constructor relies on by storing 0.
     */
    private final int startIndex;
    private final int length;

    //Only initialised for related queries
    private final DomainObject relatedQueryDrivingObject;
    /**
     * When non-null, buildQueryBase switches to the two-alias form. parseCriteria and
     * buildSortQuery then target the relation's related class and alias b instead of the driving
     * class.
     */
    private final String relatedQueryRelationship;

    //Query components (only populated as method is called)
    private final Map<String, Class<? extends DomainObject>> aliasMap = new HashMap<String, Class<? extends DomainObject>>();
    private String drivingParamName = null; // Name of the parameter that gives the object_id of the "driving" domain class being queried
    /**
     * Parameter names per RelatedObject, in the order its objects were listed. setQueryParameters
     * walks names and objects in step and throws if their counts differ.
     */
    private final LinkedHashMultimap<RelatedObject<?>, String> mandatoryRelatedObjectParameterMultiMap = LinkedHashMultimap.create();
    /**
     * Every field filter that produced named parameters maps to its names in creation order. A
     * filter object rendered in several places, as happens when one NHop filter expands into
     * several paths, collects one name per rendering, and each of those names is bound to the same
     * value.
     */
    private final LinkedHashMultimap<QueryFilter, String> filterParameterMap = LinkedHashMultimap.create();
    
    /**
     * Filled by buildQueryBase and the filter methods, then copied once into the query text. Join
     * text is comma-separated entities plus JOIN fragments, and where text starts with the first '
     * WHERE '.
     */
    private final StringBuilder joinClause = new StringBuilder();
    private final StringBuilder whereClause = new StringBuilder();

    //A counter to ensure unique names for parameterised SQL query fields
    private int parameterCounter = 0;

    /**
     * Pairs the count query with the data query built from the same base text and the same
     * parameter names. The count query is null for single-object queries, and
     * processMultiResultQuery only rejects a null member when the mode needs it.
     */
    static class Queries {
        private final Query countQuery;
        private final HibernateDomainQuery dataQuery;
        
        public Queries(Query countQuery, HibernateDomainQuery dataQuery) {
            this.countQuery = countQuery;
            this.dataQuery = dataQuery;
        }
        
        public Query getCountQuery() {
            return countQuery;
        }
        
        public HibernateDomainQuery getDataQuery() {
            return dataQuery;
        }
    }

    /**
     * Class-query constructor. parseCriteria runs before the two related fields are assigned, so
     * while it runs they read as Java's default null and NHop filters resolve against domainClass.
     */
    private <T extends DomainObject> QueryHelper(HibernateDomainManager hibernateDomainManager, 
                                                 Class<T> domainClass, 
                                                 int startIndex, 
                                                 int length, 
                                                 QueryRequest queryRequest) { 
        this.hibernateDomainManager = hibernateDomainManager;
        this.drivingDomainClass = domainClass;
        this.versioned = Versioning.isVersioned(domainClass);
        this.startIndex = startIndex;
        this.length = length;
        this.queryRequest = queryRequest;
        this.parsedCriteria = parseCriteria(queryRequest);      
        this.relatedQueryDrivingObject = null; 
        this.relatedQueryRelationship = null;
    }

    /**
     * Main query method.  Create an instance of QueryHelper that initialises query metadata
     * and builds SQL count and data queries from this metadata.
     * In addition, process result count and list, appropriately
     */
    static <T extends DomainObject> QueryResult<T> query(HibernateDomainManager hibernateDomainManager, Class<T> domainClass, int startIndex, int length, QueryRequest queryRequest) {
        // Both queries are built, and their parameters bound, inside buildMultiResultQueries
        // before either query is executed by processMultiResultQuery.
        QueryHelper helper = new QueryHelper(hibernateDomainManager, domainClass, startIndex, length, queryRequest);
        Queries queries = null;
        
        if (Versioning.isVersioned(domainClass)) {
            String countPrefix = SQL_GET_VERSIONED_COUNT_PREFIX;
            String countSuffix = "";
            // Only a VersionedQueryRequest can ask for all open branches; any other request,
            // including null, keeps the distinct-id count with no suffix.
            if (helper.isQueryAllOpenBranches(queryRequest)) {
                countPrefix = SQL_GET_VERSIONED_ALL_BRANCHES_COUNT_PREFIX;
                countSuffix = SQL_GET_VERSIONED_ALL_BRANCHES_COUNT_SUFFIX;
            } 
            queries = helper.buildMultiResultQueries(countPrefix, countSuffix, SQL_GET_DATA_PREFIX);
        }
        else {
            queries = helper.buildMultiResultQueries(SQL_GET_COUNT_PREFIX, "", SQL_GET_DATA_PREFIX);
        }
        
        return helper.processMultiResultQuery(queries);
    }
    
    /**
     * Just builds the COSE query, without executing it
     */
    static <T extends DomainObject> Queries buildQuery(HibernateDomainManager hibernateDomainManager, Class<T> domainClass, int startIndex, int length, QueryRequest queryRequest) {
        // Same construction as query, but it returns the unexecuted pair, so both count and data
        // queries are always built whatever the request's query mode.
        QueryHelper helper = new QueryHelper(hibernateDomainManager, domainClass, startIndex, length, queryRequest);
        Queries queries = null;
        
        if (Versioning.isVersioned(domainClass)) {
            String countPrefix = SQL_GET_VERSIONED_COUNT_PREFIX;
            String countSuffix = "";
            if (helper.isQueryAllOpenBranches(queryRequest)) {
                countPrefix = SQL_GET_VERSIONED_ALL_BRANCHES_COUNT_PREFIX;
                countSuffix = SQL_GET_VERSIONED_ALL_BRANCHES_COUNT_SUFFIX;
            } 
            queries = helper.buildMultiResultQueries(countPrefix, countSuffix, SQL_GET_DATA_PREFIX);
        }
        else {
            queries = helper.buildMultiResultQueries(SQL_GET_COUNT_PREFIX, "", SQL_GET_DATA_PREFIX);
        }
        
        return queries;
    }
    

    /**
     * Build a version of the query helper to enable a query of related objects to be built on the specified driving object.
     * @param hibernateDomainManager 
     * @param drivingObject
     * @param startIndex
     * @param length
     * @param queryRequest
     * @param relationshipName
     */
    private QueryHelper(HibernateDomainManager hibernateDomainManager, 
            DomainObject drivingObject,String relationshipName, int startIndex, int length, QueryRequest queryRequest) {
        this.hibernateDomainManager = hibernateDomainManager;
        this.relatedQueryDrivingObject = drivingObject;
        // the class the metadata describes, not getClass(): an overriding class has no "<class>Entity" of its own
        this.drivingDomainClass = drivingObject.getClassMetaData().getConcreteClass();
        // Versioning is judged on the driving class even though the selected objects belong to the
        // related class.
        this.versioned = Versioning.isVersioned(drivingDomainClass);
        // Assigned before parseCriteria below because parseCriteria reads relatedQueryRelationship
        // and drivingDomainClass to choose the related class that NHop filters start from.
        this.relatedQueryRelationship = relationshipName;
        this.startIndex = startIndex;
        this.length = length;
        this.queryRequest = queryRequest;
        this.parsedCriteria = parseCriteria(queryRequest);
    }
    

    /**
     * Method to query related objects to a specified driving object
     */
    static QueryResult<? extends DomainObject> queryRelatedObjects(HibernateDomainManager hibernateDomainManager,
                                                                   DomainObject drivingObject,
                                                                   int startIndex, 
                                                                   int length, 
                                                                   QueryRequest queryRequest,
                                                                   String relationshipName) {
        // The guards come before construction because the constructor dereferences drivingObject
        // and parseCriteria looks up relation metadata by relationshipName.
        if (drivingObject == null) {
            throw new IllegalArgumentException("Cannot query for related objects on a null drivingObject");
        }
        if (relationshipName == null) {
            throw new IllegalArgumentException("Cannot query for related objects on a null relationshipName");
        }
        QueryHelper helper = new QueryHelper(hibernateDomainManager, drivingObject, relationshipName, startIndex, length, queryRequest);
        
        // Count and data select alias b, the related target. The driving object's id is bound to
        // drivingParamName, which buildQueryBase creates inside this call before parameters are
        // set.
        Queries queries = helper.buildMultiResultQueries(SQL_GET_RELATED_COUNT_PREFIX, "", SQL_GET_RELATED_DATA_PREFIX);
        return helper.processMultiResultQuery(queries);
        
    }
    
    /**
     * Build the queries for a related objects query, without actually executing it.
     */
    static Queries buildQueryRelatedObjects(HibernateDomainManager hibernateDomainManager,
                                            DomainObject drivingObject,
                                            int startIndex, 
                                            int length, 
                                            QueryRequest queryRequest,
                                            String relationshipName) {
        // Same guards and construction as queryRelatedObjects, returning the unexecuted pair.
        if (drivingObject == null) {
            throw new IllegalArgumentException("Cannot query for related objects on a null drivingObject");
        }
        if (relationshipName == null) {
            throw new IllegalArgumentException("Cannot query for related objects on a null relationshipName");
        }
        QueryHelper helper = new QueryHelper(hibernateDomainManager, drivingObject, relationshipName, startIndex, length, queryRequest);
        
        return helper.buildMultiResultQueries(SQL_GET_RELATED_COUNT_PREFIX, "", SQL_GET_RELATED_DATA_PREFIX);
    }
    
//
//  querySingle style queries below
//
    private <T extends DomainObject> QueryHelper(HibernateDomainManager hibernateDomainManager, 
                                                 Class<T> domainClass, 
                                                 QueryRequest queryRequest) {
        // startIndex 0 and length 0 mean no row limit. buildQuerySingle passes null paging anyway,
        // so neither value reaches the query.
        this.hibernateDomainManager = hibernateDomainManager;
        this.drivingDomainClass = domainClass;
        this.versioned = Versioning.isVersioned(domainClass);
        this.queryRequest = queryRequest;
        this.parsedCriteria = parseCriteria(queryRequest);
        this.startIndex = 0;
        this.length = 0;
        this.relatedQueryDrivingObject = null; 
        this.relatedQueryRelationship = null;
}

    /**
     * Method to query for a single object
     */
    static <T extends DomainObject> T querySingle(HibernateDomainManager hibernateDomainManager,
                                                           Class<T> domainClass,
                                                           QueryRequest queryRequest)
                                                   throws ObjectNotFoundException, NonUniqueResultException {
        // Throws ObjectNotFoundException when nothing matches and the COSE
        // NonUniqueResultException when more than one row comes back.
        QueryHelper helper = new QueryHelper(hibernateDomainManager, domainClass, queryRequest);
        Queries queries = helper.buildQuerySingle();
        return helper.processSingleResultQuery(queries);
        
    }
    
    /**
     * Just build the query, without performing it
     */
    Queries buildQuerySingle() {
        // No sort and no count query here. Because the base is built in this call, it must be the
        // only build on the instance, and it must come before buildFinalDataQuery binds
        // parameters.
        String queryBase = buildQueryBase();
        String sqlGetQueryData = SQL_GET_DATA_PREFIX + queryBase;
        HibernateDomainQuery hibernateDomainQuery = buildFinalDataQuery(sqlGetQueryData, null, null);
        return new Queries(null, hibernateDomainQuery);
    }

    
    @SuppressWarnings({ "unchecked"})
    private <T extends DomainObject> T processSingleResultQuery(Queries queries)
                                                   throws ObjectNotFoundException, NonUniqueResultException {
        // A null result from getSingleResult becomes ObjectNotFoundException, and Hibernate's
        // NonUniqueResultException is wrapped in the COSE exception of the same name, so callers
        // only deal with COSE exceptions.
        if (queries == null || queries.getDataQuery() == null) {
            throw new COSERuntimeException("Data Query for querySingle not constructed");
        }
        
        HibernateDomainQuery hibernateDomainQuery = queries.getDataQuery();
        LOGGER.trace("Query data SQL: {}", hibernateDomainQuery.getHibernateQuery().getQueryString());
        try {
            LOGGER.trace("Getting single result");
            T singleResult = (T) hibernateDomainQuery.getSingleResult();
            if (singleResult == null) {
                throw new ObjectNotFoundException("Query returned no matches");
            }
            return singleResult;
        } catch (org.hibernate.NonUniqueResultException ex) {
            throw new NonUniqueResultException(ex);
        }
    }

    
//
// These methods are common to all query types
//

    /**
     * Nuts and bolts of building the query string and query objects 
     * (including the count query).
     */
    private Queries buildMultiResultQueries(String sqlCountPrefix, String sqlCountSuffix, String sqlDataPrefix) {
        // sortXML stays null for a null request, which buildSortQuery turns into an empty ORDER BY
        // part.
        String sortXML = null;

        if ((queryRequest != null)) {
            sortXML = queryRequest.getSortXml();
        }

        // buildQueryBase must run before setQueryParameters below, because it creates
        // drivingParamName and fills both parameter maps that the binding step reads.
        String queryBase = buildQueryBase();
        String sort = buildSortQuery(sortXML);

        // Count and data share queryBase, so the same param names appear in both and each Query
        // gets its own binding pass. The sort applies to the data query only. Example for a plain
        // non-versioned class: 'SELECT COUNT(DISTINCT a.id) FROM FooEntity a WHERE ...' and
        // 'SELECT DISTINCT a FROM FooEntity a WHERE ... ORDER BY a.name ASC'.
        String sqlGetRowCount = sqlCountPrefix + queryBase + sqlCountSuffix;
        String sqlGetQueryData = sqlDataPrefix + queryBase + sort;

        Query countQuery = hibernateDomainManager.createEntityQuery(sqlGetRowCount);
        try {
            setQueryParameters(countQuery, this.parsedCriteria);
        } catch (ClassNotFoundException e) {
            throw new COSERuntimeException("Class not found when constructing COSE query", e);
        }

        HibernateDomainQuery getDataQuery = buildFinalDataQuery(sqlGetQueryData, startIndex, length);        
        return new Queries(countQuery, getDataQuery);
    }


    /**
     * The mode decides which halves run. A null request or QUERY_AND_COUNT runs both, COUNT_ONLY
     * runs only the count, and QUERY_ONLY runs only the data query. A skipped count leaves
     * totalCount at -1, and a skipped data query leaves the list unset.
     */
    private <T extends DomainObject> QueryResult<T> processMultiResultQuery(Queries queries) {
        if (queries == null) {
            throw new COSERuntimeException("Queries not constructed");
        }
        
        QueryResult<T> queryResult = new QueryResult<T>();
        queryResult.setTotalCount(-1);
        queryResult.setStartIndex(startIndex);

        if ((this.queryRequest == null) || (queryRequest.getQueryMode() == QueryRequest.QueryMode.COUNT_ONLY) ||
                (queryRequest.getQueryMode() == QueryRequest.QueryMode.QUERY_AND_COUNT)) {
            
            Query query = queries.getCountQuery();
            if (query == null) {
                throw new COSERuntimeException("Count Query not constructed");
            }
            LOGGER.trace("Row count SQL: {}", query.getQueryString());
            LOGGER.trace("Getting result count");
            // The HQL COUNT yields a Long, and intValue narrows it to the int total.
            int objectCount = ((Long) (query.uniqueResult())).intValue();
            queryResult.setTotalCount(objectCount);
        }

        if ((this.queryRequest == null) || (queryRequest.getQueryMode() == QueryRequest.QueryMode.QUERY_ONLY) ||
                (queryRequest.getQueryMode() == QueryRequest.QueryMode.QUERY_AND_COUNT)) {
            
            HibernateDomainQuery hibernateDomainQuery = queries.getDataQuery();
            if (hibernateDomainQuery == null) {
                throw new COSERuntimeException("Data Query not constructed");
            }

            LOGGER.trace("Query data SQL: {}", hibernateDomainQuery.getHibernateQuery().getQueryString());
            LOGGER.trace("Getting result list");
            // Both flags come from the request and are false unless it is a VersionedQueryRequest.
            List<T> rangeList = hibernateDomainQuery.getResultList(isQueryAllOpenBranches(queryRequest), isQueryForDeleted(queryRequest));
            queryResult.setList(rangeList);
        }

        return queryResult;
    }

    /*
     * Set up data query parameters
     */
    private HibernateDomainQuery buildFinalDataQuery(String queryStr, Integer startPosition, Integer length) {
        // Parameters are bound before paging is applied. A null start position is left unset, and
        // a null or non-positive length sets no maximum, so querySingle's nulls fetch without a
        // limit. Example: startIndex 40 with length 20 sets start position 40 and maximum results
        // 20.
        HibernateDomainQuery query = this.hibernateDomainManager.createQuery(queryStr);
        try {
            setQueryParameters(query.getHibernateQuery(), this.parsedCriteria);
        } catch (ClassNotFoundException e) {
            throw new COSERuntimeException("Class not found when performing COSE query", e);
        }

        if (startPosition != null) {
            query.setStartPosition(startPosition);
        }
        if ((length != null) && (length > 0)) {
            query.setMaximumResults(length);
        }

        return query;
    }


    /**
     * Any existence state other than EXISTING_ONLY counts as including deleted objects. A
     * non-versioned or null request gives false.
     */
    private boolean isQueryForDeleted(QueryRequest queryRequest) {
        if (queryRequest instanceof VersionedQueryRequest) {
            return !((VersionedQueryRequest) queryRequest).getObjectExistenceState().equals(
                    VersionedObjectExistenceState.EXISTING_ONLY);
        } else {
            return false;
        }
    }

    /* 
     * Combine deprecated QueryFilter list with query filter list
     */
    @SuppressWarnings({ "deprecation"})
    private List<QueryFilter> parseCriteria(QueryRequest request) {
        // A null request yields the shared empty list, so no filter clause and no filter
        // parameters are produced.
        if (request == null) {
            return Collections.emptyList();
        }

        // The deprecated list is copied before folding, so removals during the fold never touch
        // the request's own list.
        List<QueryFilter> deprecatedCriteria = new ArrayList<QueryFilter>(request.getFilterList());
        List<QueryFilter> finalCriteria = new ArrayList<QueryFilter>();

        if (!deprecatedCriteria.isEmpty()) {

            //
            // old style filters (i.e. previous to GroupFilter)
            //

            //simple case, one filter, just pop it into the final list
            if (deprecatedCriteria.size() == 1) {
                finalCriteria.add(deprecatedCriteria.get(0));
            }
            //no easy way to know how to group the filters, so have to use a two pass process:
            //combine filters with AND operator into a GroupFilter, and then join the resultant filter(s)
            //and any filters with an OR operator
            else {
                // Two-pass fold in which each filter's operator links it to the previous filter;
                // the first filter's operator is never read. Example [f1, f2 AND, f3 OR, f4 AND]:
                // f2 groups with f1 into G1, which replaces f1. f3 is appended. f4 groups with f3
                // into G2, which replaces f3. That leaves [G1, G2], which becomes OR(G1, G2), i.e.
                // (f2 AND f1) OR (f4 AND f3).
                List<QueryFilter> secondPassFilters = new ArrayList<QueryFilter>();
                Iterator<QueryFilter> deprecatedCriteriaItr = deprecatedCriteria.iterator();

                //Add the first filter to the list
                QueryFilter lastFilter = deprecatedCriteriaItr.next();
                secondPassFilters.add(lastFilter);

                GroupFilter lastConvertedFilter = null;
                boolean lastFilterInANDFilter = false;

                //Pass through the rest of the filters
                while (deprecatedCriteriaItr.hasNext()) {
                    // Every deprecated filter after the first is cast to FieldFilter to read its
                    // operator, so those entries have to be field filters.
                    FieldFilter filter = (FieldFilter) deprecatedCriteriaItr.next();

                    //Add multiple filters in AND filter 
                    if (filter.getOperator().equals(FieldFilter.OPERATOR.AND)) {
                        if (lastFilter != null) {
                            // A run of consecutive AND filters keeps growing one group, so f1, f2
                            // AND, f3 AND becomes a single group of three rather than nested
                            // groups.
                            if (lastFilterInANDFilter) {
                                lastConvertedFilter.getInnerFilters().add(filter);
                            } else {
                                lastConvertedFilter = new GroupFilter(GroupFilter.GROUP_OPERATOR.AND);
                                lastConvertedFilter.getInnerFilters().add(filter);
                                lastConvertedFilter.getInnerFilters().add(lastFilter);

                                //Remove last added QueryFilter as it will be replaced with a GroupFilter
                                secondPassFilters.remove(lastFilter);

                                secondPassFilters.add(lastConvertedFilter);
                                lastFilterInANDFilter = true;
                            }
                        }
                    //Build final query
                    } else {
                        lastFilterInANDFilter = false;
                        secondPassFilters.add(filter);
                    }
                    lastFilter = filter;
                }

                // A single survivor, such as one AND run spanning the whole list, is used as is
                // instead of being wrapped in a one-member OR group.
                if (secondPassFilters.size() == 1) {
                    finalCriteria.add(secondPassFilters.get(0));
                } else {
                    GroupFilter convertedFilter = new GroupFilter(GroupFilter.GROUP_OPERATOR.OR);

                    //Build final query
                    convertedFilter.getInnerFilters().addAll(secondPassFilters);
                    finalCriteria.add(convertedFilter);
                }
            }
        }

        //Add any new style filter
        finalCriteria.addAll(request.getQueryFilterList());

        // modify the criteria to convert any NHOP filters to a SpecifiedRelationshipFilter
        Class<? extends DomainObject> returnClass = null;
        // For related queries, NHop filters must start from the related class, because the
        // criteria are applied to the selected target alias rather than to the driving entity.
        if (this.relatedQueryRelationship != null) {
            RelationMetaData relationMetaData = getRelationMetaData(this.drivingDomainClass, this.relatedQueryRelationship);
            returnClass = relationMetaData.getRelatedClass();
        }

        // NHop filters are replaced in finalCriteria and in nested GroupFilters. A conversion that
        // finds no path within the hop count throws COSERuntimeException and aborts construction.
        processNHopRelationshipFilters(returnClass != null ? returnClass : this.drivingDomainClass, finalCriteria);

        // process planned discrepancy filters
        finalCriteria = processPlannedDiscrepancyFilterCriteria(finalCriteria);
        
        return finalCriteria;
    }


    /**
     * instanceof is false for null, so a null request gives false here too.
     */
    private boolean isQueryAllOpenBranches(QueryRequest queryRequest) {
        if (queryRequest instanceof VersionedQueryRequest) {
            return ((VersionedQueryRequest) queryRequest).isQueryAllOpenBranches();
        } else {
            return false;
        }
    }
    
    
//
// Query construction methods below
//    
    
    /**
     * Sets up the joinClause, whereClause and aliasMap members.
     */
    private <T extends DomainObject> String buildQueryBase() {
        // Produces the FROM...WHERE text shared by count and data queries, and fills aliasMap,
        // drivingParamName and both parameter maps as side effects. The FROM alias is taken first
        // and, for related queries, the target alias second. The a and b in the select prefixes
        // and in buildSortQuery depend on that order.
        StringBuilder queryBuilder = new StringBuilder();

        //branches, revisions and locks are mapped to their hibernate entities
        String drivingEntityName = drivingDomainClass.getName() + "Entity ";
        // Branch, Revision and Lock map to '<package of
        // BranchHibernateEntity>.<SimpleName>HibernateEntity'; every other class Foo maps to its
        // own name plus 'Entity'. The trailing space separates the entity name from the alias
        // appended next.
        if (drivingDomainClass.equals(Branch.class) || drivingDomainClass.equals(Revision.class) || drivingDomainClass.equals(Lock.class)) {
            drivingEntityName = BranchHibernateEntity.class.getPackage().getName() + "." + drivingDomainClass.getSimpleName() + "HibernateEntity ";
        }

        Class<? extends DomainObject> returnClass = null;
        String targetEntityAlias = null;
        if (this.relatedQueryRelationship == null) {
            //Query to get all objects of the driving class
            returnClass = drivingDomainClass;
            // Plain form: the selected entity is the FROM alias itself, with no join needed.
            targetEntityAlias = aliasCounter.getNext();
            queryBuilder.append(drivingEntityName).append(targetEntityAlias);
            //check if we are querying related objects to a driving object
            if (this.relatedQueryDrivingObject != null) {
                // Restricts the single alias to the driving object's id through a named parameter
                // that setDomainObjectParameter binds later.
                appendWhereOrAnd(whereClause); 
                whereClause.append(targetEntityAlias);
                if (versioned) {
                    whereClause.append('.').append(HIBERNATE_NAMED_PARAMETER_REVISION_SUBSELECT.objectId());
                } else {
                    whereClause.append(".id");
                }
                this.drivingParamName = getNextParameterName(); //Add parameter for driving object ID
                whereClause.append(" = :" + drivingParamName); 
            }

        } else {
            //Query to get all objects of the related class
            String sourceEntityAlias = aliasCounter.getNext();
            // Related form: the driving entity is the FROM source, the related entity is joined
            // under the target alias, and the source alias is pinned to the driving object's id,
            // so the target ranges only over objects related to that one object.
            queryBuilder.append(drivingEntityName).append(sourceEntityAlias);
            targetEntityAlias = aliasCounter.getNext();

            RelationMetaData relationMetaData = getRelationMetaData(this.drivingDomainClass, this.relatedQueryRelationship);            
            returnClass = relationMetaData.getRelatedClass();
            //Get all objects of related class
            addRelationJoinByObjectId(sourceEntityAlias, targetEntityAlias, joinClause, whereClause, this.relatedQueryRelationship, relationMetaData, true, true, this.drivingDomainClass);
            //Add parameter for driving object ID
            appendWhereOrAnd(whereClause);
            whereClause.append(sourceEntityAlias);
            if (versioned) {
                whereClause.append('.').append(HIBERNATE_NAMED_PARAMETER_REVISION_SUBSELECT.objectId());
            } else {
                whereClause.append(".id");
            }
            this.drivingParamName = getNextParameterName();
            whereClause.append(" = :" + drivingParamName);
            
            // The source alias is recorded so the version loop below also restricts the driving
            // entity's rows.
            aliasMap.put(String.valueOf(sourceEntityAlias), this.drivingDomainClass);
        }

        // Related-object joins are added before the criteria, so their parameter numbers come
        // first. Both steps append to the instance's joinClause and whereClause.
        addMandatoryRelatedObjectsToJoinAndWhere(returnClass, targetEntityAlias);
        addCriteriaToJoinAndWhere(returnClass, targetEntityAlias);

        // Join text goes straight after the FROM entity and alias, and the where text follows it,
        // which is why joins must never contain a WHERE of their own.
        queryBuilder.append(joinClause.toString());
        queryBuilder.append(whereClause.toString());
        //if this is a versioned query and all tables have not been aliased with same name then need to compare branches
        if (versioned) {
            // addVersionQueryWhereClause is called once per alias in aliasMap, each call preceded
            // by WHERE or AND. Its last flag is true for every alias except the target. Iteration
            // follows HashMap order, not the order in which aliases were added.
            Set<Entry<String, Class<? extends DomainObject>>> entrySet = aliasMap.entrySet();
            for (Entry<String, Class<? extends DomainObject>> aliasEntry : entrySet) {
                appendWhereOrAnd(queryBuilder);
                hibernateDomainManager.addVersionQueryWhereClause(aliasEntry.getValue(), queryBuilder, aliasEntry.getKey(), true, this.queryRequest, null,
                        !aliasEntry.getKey().equals(targetEntityAlias));
            }
        }

        return queryBuilder.toString();
    }


    /**
     * Turns the sort XML into an ORDER BY on the selected alias, 'a' for class queries and 'b' for
     * related ones. Each path goes through checkPropertyPath, so a name that is not a dotted
     * identifier path throws IllegalArgumentException. Null or empty XML, or no rules, gives an
     * empty string. Example: rules name ascending and owner.id descending give ' ORDER BY a.name
     * ASC, a.owner.id DESC'.
     */
    private <T extends DomainObject> String buildSortQuery(String sortXML) {
        List<SortRule> sortRules = null;
        
        if (sortXML != null && !"".equals(sortXML)) {
            sortRules = SortUtils.convert(sortXML);
        }

        StringBuilder queryBuilder = new StringBuilder();
        char drivingEntityAlias = relatedQueryRelationship == null ? 'a' : 'b';
        if (sortRules != null && !sortRules.isEmpty()) {
            queryBuilder.append(" ORDER BY ");
            boolean first = true;
            for (SortRule sortRule : sortRules) {
                if (!first) {
                    queryBuilder.append(", ");
                } else {
                    first = false;
                }
                queryBuilder.append(drivingEntityAlias).append(".").append(checkPropertyPath(sortRule.getName())).append(sortRule.isDescending() ? " DESC" : " ASC");
            }
        }

        return queryBuilder.toString();
    }


    /**
     * For each RelatedObject, this joins the relation's entity under a fresh alias and requires
     * that alias's id to be one of the listed objects. Example: with three objects and the counter
     * at 2, the clause ends '<alias>.id IN (:param2, :param3, :param4)' and the three names are
     * stored under that RelatedObject in that order.
     */
    private <T extends DomainObject> void addMandatoryRelatedObjectsToJoinAndWhere(Class<T> returnClass, String initialTableAlias) {
        List<RelatedObject<?>> relatedObjects = this.queryRequest == null ? null : queryRequest.getRelatedObjects();
        //Add relation joins to join clause
        if (relatedObjects != null) {
            String relatedTableAlias;
            for (RelatedObject<?> relatedObject : relatedObjects) {

                RelationMetaData relationMetaData = null;
                // The relation is resolved on returnClass, which in related queries is the related
                // class, not the driving class.
                relationMetaData = getRelationMetaData(returnClass, relatedObject.getRelationshipName());

                relatedTableAlias = aliasCounter.getNext();

                addRelationJoinByObjectId(initialTableAlias, relatedTableAlias, joinClause, whereClause, relatedObject.getRelationshipName(), relationMetaData, true, true, returnClass);
                //where
                appendWhereOrAnd(whereClause);

                // An empty object list is rejected with IllegalArgumentException, since neither
                // '=' nor an IN list can be formed from it.
                if (relatedObject.getRelatedObjects().isEmpty()) {
                    throw new IllegalArgumentException("No related objects specified for relation " + relatedObject.getRelationshipName());
                }
                whereClause.append(relatedTableAlias);
                if (versioned) {
                    whereClause.append('.').append(HIBERNATE_NAMED_PARAMETER_REVISION_SUBSELECT.objectId());
                } else {
                    whereClause.append(".id");
                }

                // One object uses '=' with a single parameter. Several objects use an IN list with
                // one parameter each, in the list's iteration order, and setQueryParameters
                // repeats that order when binding.
                if (relatedObject.getRelatedObjects().size() == 1) {
                    String parameterName = getNextParameterName(); //Field value
                    whereClause.append(" = :" + parameterName);
                    mandatoryRelatedObjectParameterMultiMap.put(relatedObject, parameterName);
                } else {
                    for (int i = 0; i < relatedObject.getRelatedObjects().size(); i++) {
                        String parameterName = getNextParameterName();
                        if (i == 0) {
                            whereClause.append(" IN (:" + parameterName);
                        } else {
                            whereClause.append(", :" + parameterName);
                        }
                        mandatoryRelatedObjectParameterMultiMap.put(relatedObject, parameterName);
                    }
                    whereClause.append(")");
                }
                // The alias is recorded so buildQueryBase's version loop also adds a version
                // clause for it.
                aliasMap.put(String.valueOf(relatedTableAlias), relationMetaData.getRelatedClass());
            }
        }
    }

    
    /**
     * Writes the condition linking initialTableAlias, an entity of domainClass, to
     * relatedTableAlias, an entity of the relation's related class. With addInitialJoin it also
     * lists the related entity in joinClause as ', <EntityClass> <alias>'. addWhereOrAnd false
     * lets a caller that has just opened '( ' after WHERE continue without an extra keyword. The
     * shape of the condition depends on multiplicity and on whether an inverse relation exists.
     */
    private <T extends DomainObject> void addRelationJoinByObjectId(String initialTableAlias,
                                                                    String relatedTableAlias,
                                                                    StringBuilder joinClause,
                                                                    StringBuilder whereClause,
                                                                    String relationshipName,
                                                                    RelationMetaData relationMetaData,
                                                                    boolean addInitialJoin,
                                                                    boolean addWhereOrAnd, 
                                                                    Class<T> domainClass) {

        // based on the versioning, join structure changes
        Class<? extends InventoryEntity> drivingEntityClass = 
            hibernateDomainManager.getOwningRealm().getModel().getEntityClass(domainClass);
        Class<? extends InventoryEntity> relatedEntityClass = 
            hibernateDomainManager.getOwningRealm().getModel().getEntityClass(relationMetaData.getRelatedClass());
        // A missing related entity class throws COSERuntimeException before anything is appended
        // to either builder.
        if (relatedEntityClass == null) {
            throw new COSERuntimeException(MessageFormat.format("No entity class found for domain class {0}", relationMetaData.getRelatedClass().getName()));
        }  

        // addInitialJoin is false when the related entity already appears in a subselect's own
        // FROM clause, so it must not be listed a second time.
        if (addInitialJoin) {
            joinClause.append(", ").append(relatedEntityClass.getName()).append(" ").append(relatedTableAlias);
        }

        if (addWhereOrAnd) {
            appendWhereOrAnd(whereClause);
        }
        
        // Ids are compared through objectId() for versioned models and plain id otherwise, so each
        // condition below works for both forms.
        String idString = versioned ? HIBERNATE_NAMED_PARAMETER_REVISION_SUBSELECT.objectId() : "id";
        
        // To-one case: Hibernate's mapping of the relation property on the driving entity decides
        // which side of the comparison carries the relation path.
        if (!relationMetaData.getRelationMultiplicity().isToMany()) {
            SessionFactoryImpl factory = (SessionFactoryImpl) hibernateDomainManager.getHibernateSession().getSessionFactory();
            EntityPersister drivingPersister = factory.getEntityPersister(drivingEntityClass.getName());
            if (drivingPersister instanceof AbstractEntityPersister) {
                AbstractEntityPersister persister = (AbstractEntityPersister) drivingPersister;
                List<String> columnNames = Arrays.asList(persister.getPropertyColumnNames(relationshipName));

                // the relation is not mapped on OBJECT_ID, join through the driving entity's relation property
                if (!columnNames.contains("OBJECT_ID")) {
                    // Example: 'x.owner.id = y.id' when the owner relation has its own column.
                    whereClause.append(initialTableAlias).append('.').append(relationshipName).append('.').append(idString);
                    whereClause.append(" = ");
                    whereClause.append(relatedTableAlias).append('.').append(idString);
                } else {
                    // mapped on OBJECT_ID, join through the inverse relation of the related entity
                    String otherRelationName = relationMetaData.getOtherRelationName();
                    if (otherRelationName == null || otherRelationName.trim().length() == 0) {
                        // no inverse relation to join on: join through the driving entity's relation property
                        whereClause.append(initialTableAlias).append('.').append(relationshipName).append('.').append(idString);
                        whereClause.append(" = ");
                        whereClause.append(relatedTableAlias).append('.').append(idString);
                        return;
                    }
                    // Example: 'y.parent.id = x.id', where parent is the inverse relation named in
                    // the metadata.
                    whereClause.append(relatedTableAlias).append('.').append(otherRelationName).append('.').append(idString);
                    whereClause.append(" = ");
                    whereClause.append(initialTableAlias).append('.').append(idString);
                }
            }

        } else {
            // To-many case: without an inverse, the collection is joined from the driving side.
            // With a to-many inverse, the inverse collection is joined from the related side. With
            // a to-one inverse, the related entity's reference is compared directly.
            String otherRelationName = relationMetaData.getOtherRelationName();
            // Example without an inverse: joinClause gets ' JOIN x.items as z' and whereClause
            // gets 'z.id = y.id'. The extra alias z is not recorded in any alias map.
            if (otherRelationName == null || otherRelationName.trim().length() == 0) {
                // to many without an inverse relation
                String relationAlias = aliasCounter.getNext();
                // join @relation as relationAlias
                joinClause.append(" JOIN ").append(initialTableAlias).append(".").append(relationshipName).append(" as ").append(relationAlias);

                // on relationAlias.someObjectId = related table id
                whereClause.append(relationAlias).append('.').append(idString);
                whereClause.append(" = ");
                whereClause.append(relatedTableAlias).append('.').append(idString);
            } else {
                RelationMetaData otherRelationMetaData = getRelationMetaData(relationMetaData.getRelatedClass(), otherRelationName);
                // Examples: many-to-many adds ' JOIN y.owners as z' plus 'z.id = x.id', while
                // one-to-many adds 'x.id = y.owner.id'. The inverse relation must exist in the
                // related class's metadata, or getRelationMetaData throws.
                if (otherRelationMetaData.getRelationMultiplicity().isToMany()) {
                    // many to many BI-DIRECTION
                    String relationAlias = aliasCounter.getNext();
                    // join related.@relation as relationAlias
                    joinClause.append(" JOIN ").append(relatedTableAlias).append(".").append(otherRelationName).append(" as ").append(relationAlias);

                    // on relationAlias.someObjectId = driving table id
                    whereClause.append(relationAlias).append('.').append(idString);
                    whereClause.append(" = ");
                    whereClause.append(initialTableAlias).append('.').append(idString);
                } else {
                    // one to many
                    
                    whereClause.append(initialTableAlias).append('.').append(idString);
                    whereClause.append(" = ");
                    whereClause.append(relatedTableAlias).append('.').append(otherRelationName).append('.').append(idString);
                }
            }
        }
    }

    
    /**
     * ANDs every top-level criterion onto whereClause against entityAlias, then records
     * entityAlias in aliasMap even when there are no criteria, so the selected entity always gets
     * its version clause. Example with two criteria on a versioned class: ' WHERE (f1 AND f2)', or
     * ' AND (f1 AND f2)' if a WHERE already exists. Non-versioned classes get the same text
     * without the outer brackets.
     */
    private <T extends DomainObject> void addCriteriaToJoinAndWhere(Class<T> domainClass, String entityAlias) {
        // The brackets keep a multi-criterion chain together as one term ahead of the version
        // clauses that buildQueryBase later appends with AND.
        boolean shouldAddExtraBrackets = parsedCriteria != null && parsedCriteria.size() > 1 && this.versioned;
        //criteria are initialised in the constructor
        if (parsedCriteria != null && !parsedCriteria.isEmpty()) {
            appendWhereOrAnd(whereClause);

            if (shouldAddExtraBrackets) {
                whereClause.append("(");
            }

            Iterator<QueryFilter> criteriaIterator = parsedCriteria.iterator();
            while (criteriaIterator.hasNext()) {
                QueryFilter fieldFilter = criteriaIterator.next();

                // The instance's own joinClause and aliasMap are passed, so joins made by filters
                // outside any subselect land in the main query.
                addFilterToJoinAndWhereClause(whereClause, joinClause, fieldFilter, entityAlias, domainClass, false, aliasMap);

                if (criteriaIterator.hasNext()) {
                    whereClause.append(" AND ");
                }
            }

            if (shouldAddExtraBrackets) {
                whereClause.append(")");
            }
        }

        aliasMap.put(String.valueOf(entityAlias), domainClass);
    }


    /**
     * Recursively renders one filter into whereClause and registers any parameter names in
     * filterParameterMap. Group filters become bracketed operator chains,
     * SpecifiedRelationshipFilters become subselects, and field filters become comparisons against
     * entityAlias. The returned string is the builder's whole content; the callers shown use the
     * builder itself.
     */
    private <T extends DomainObject> String addFilterToJoinAndWhereClause(StringBuilder whereClause,
                                                                          StringBuilder joinClause,
                                                                          QueryFilter filter,
                                                                          String entityAlias,
                                                                          Class<T> domainClass,
                                                                          boolean startedRelationshipSubSelect,
                                                                          Map<String, Class<? extends DomainObject>> currentAliasMap) {
        //recursively loop through compound filters to build the where clause
        if (filter instanceof GroupFilter) {
            whereClause.append("( ");
            // consider a compound AND relationship filter:
            // a.instance.elements.someField = .. AND some filter that does not involve a subselect
            // a.instance.elements IS NOT EMPTY AND some other field
            //
            // To get the versioning to work, the field filters of each AND sub-statement need to be restricted by the related branch.
            // The best way to do that is to make sure that any relationship filters are performed in the same subselect.
            // ie. just keep appending related tables to the join clause, and dont restart a sub select until you get to
            // a non relationship related filter.
            boolean continueRelationshipSubSelect = startedRelationshipSubSelect;
            // Only an OR group clears the flag for its children; AND groups pass the flag on
            // unchanged.
            if (continueRelationshipSubSelect && ((GroupFilter) filter).getOperator() == GroupFilter.GROUP_OPERATOR.OR) {
                // an OR statement breaks the AND sub-statement version requirement, so we cant continue doing relationships filters
                // in the same subselect anymore if there is an "OR" clause below
                continueRelationshipSubSelect = false;
            }

            Iterator<QueryFilter> innerFilterIterator = ((GroupFilter) filter).getInnerFilters().iterator();
            while (innerFilterIterator.hasNext()) {
                QueryFilter nextInnerFilter = innerFilterIterator.next();
                addFilterToJoinAndWhereClause(whereClause, joinClause, nextInnerFilter, entityAlias, domainClass, continueRelationshipSubSelect, currentAliasMap);

                if (innerFilterIterator.hasNext()) {
                    // The operator text is the enum constant's name, so a three-member OR group
                    // yields '( f1 OR f2 OR f3 )'.
                    whereClause.append(" ").append(((GroupFilter) filter).getOperator().name()).append(" ");
                }
            }

            whereClause.append(" )");
        }
        //recursively loop through nested relation filters to build the SpecifiedRelationshipFilter sub query
        else if (filter instanceof SpecifiedRelationshipFilter) {
            // Passes false, so each SpecifiedRelationshipFilter reached here opens its own id IN
            // subselect on domainClass.
            addSpecifiedRelationshipFilterToQuery(whereClause, joinClause, (SpecifiedRelationshipFilter) filter, entityAlias, domainClass, false, currentAliasMap);
        }
        //Compare the field against the filter's value
        else if (filter instanceof FieldFilter) {
            // Branch order matters: a filter is rendered by the first type in this chain that it
            // is an instance of.
            FieldFilter fieldFilter = (FieldFilter) filter;
            // Field names are spliced into HQL text unbound, so they are checked here. Class,
            // modified-by and modified-on filters are skipped because they write their own paths.
            if (!(fieldFilter instanceof ClassFieldFilter || fieldFilter instanceof ModifiedByUserFieldFilter
                    || fieldFilter instanceof ModifiedOnDateFieldFilter)) {
                checkPropertyPath(fieldFilter.getFieldName());
            }
            // A null value turns any of the typed filters below into an IS NULL or IS NOT NULL
            // test with no parameter, chosen by isNotNull. Example: a StringFieldFilter on name
            // with a null value and notNull true gives 'x.name is not null '.
            String nullString = fieldFilter.isNotNull() ? " not null " : " null "; 
            if (fieldFilter instanceof StringFieldFilter) {
                if (((StringFieldFilter) fieldFilter).getValue() == null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString );                    
                } else {
                    // Case-insensitive comparison wraps the column in lower(), and
                    // getValueByStringFieldFilter lowercases the bound value to match. Example:
                    // 'lower(x.name) <op> :param5'.
                    whereClause.append(((StringFieldFilter) fieldFilter).isCaseSensitive() ? entityAlias + "." + fieldFilter.getFieldName() : "lower(" + entityAlias + "." + fieldFilter.getFieldName() + ")");

                    String parameterName = getNextParameterName();
                    // The operator text comes from the comparison type; any % wildcards are added
                    // to the value at binding time, not here.
                    whereClause.append(" ").append(((StringFieldFilter) fieldFilter).getComparisonOperator().getOperator()).append(" :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);  
                }

            } else if (fieldFilter instanceof DateFieldFilter) {
                if (((DateFieldFilter) fieldFilter).getValue() == null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                            .append(((DateFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);  
                }

            } else if (fieldFilter instanceof NumericFieldFilter) {
                if (((NumericFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                            .append(((NumericFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);  
                    
                }
                
            } else if (fieldFilter instanceof IntegerFieldFilter) {
                if (((IntegerFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                            .append(((IntegerFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);  
                    
                }
            } else if (fieldFilter instanceof LongFieldFilter) {
                if (((LongFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                            .append(((LongFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);              
                }
            } else if (fieldFilter instanceof DoubleFieldFilter) {
                if (((DoubleFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                            .append(((DoubleFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);   
                }
            } else if (fieldFilter instanceof FloatFieldFilter) {
                if (((FloatFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                            .append(((FloatFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);
                }
            } else if (fieldFilter instanceof ByteFieldFilter) {
                if (((ByteFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                            .append(((ByteFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);
                }
            } else if (fieldFilter instanceof ShortFieldFilter) {
                if (((ShortFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                            .append(((ShortFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);
                }
            } else if (fieldFilter instanceof CharFieldFilter) {
                // Char filters always produce a parameter, since there is no null branch for them.
                String parameterName = getNextParameterName();
                whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                        .append(((CharFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                filterParameterMap.put(fieldFilter, parameterName);
            } else if (fieldFilter instanceof BooleanFieldFilter) {
                if (((BooleanFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" ")
                            .append(((BooleanFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    filterParameterMap.put(fieldFilter, parameterName);
                }
            } else if (fieldFilter instanceof BigIntegerFieldFilter) {
                BigIntegerFieldFilter bigIntegerFieldFilter = (BigIntegerFieldFilter)fieldFilter;
                if (bigIntegerFieldFilter.getValue()==null) {
                    whereClause.append(entityAlias + "." + fieldFilter.getFieldName() + " is" + nullString);
                } else {
                    String parameterName = getNextParameterName();
                    
                    // Equality compares the column as is; every other operator wraps the column in
                    // a cast to big_integer before comparing.
                    if (bigIntegerFieldFilter.getComparisonOperator() == ComparisonType.EQUALS ||
                        bigIntegerFieldFilter.getComparisonOperator() == ComparisonType.EQUALS) {
                        // equality needs no cast
                        whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName()).
                            append(bigIntegerFieldFilter.getComparisonOperator().getOperator() + " :" + parameterName);                                                
                    } else {
                        // only use cast if it's necessary
                    whereClause.append("cast(").append(entityAlias).append(".").append(fieldFilter.getFieldName()).append(" as big_integer) ")
                            .append(((BigIntegerFieldFilter) fieldFilter).getComparisonOperator().getOperator() + " :" + parameterName);
                    }                    
                    filterParameterMap.put(fieldFilter, parameterName);
                }
            } else if (fieldFilter instanceof ClassFieldFilter) {
                // Class filters bind no parameters, because the class names are written into the
                // HQL. Example: a DomainObject class Foo and a plain class Bar give 'TYPE(x) in
                // (pkg.FooEntity,pkg.Bar )'. An empty class list throws IllegalArgumentException.
                ClassFieldFilter classFieldFilter = (ClassFieldFilter) fieldFilter;
                if (!classFieldFilter.hasClasses()) {
                    throw new IllegalArgumentException("ClassFieldFilter requires classes to filter by");
                }
                whereClause.append("TYPE(").append(entityAlias).append(") in (");
                boolean firstType = true;
                for (Class<?> clazz : classFieldFilter.getClasses()) {
                    String className = clazz.getCanonicalName();
                    if (DomainObject.class.isAssignableFrom(clazz)) {
                        className += "Entity";
                    }
                    if (!firstType) {
                        whereClause.append(","); 
                    } else {
                        firstType = false;
                    }
                    whereClause.append(className);
                }
                whereClause.append(" )");
            } else if (fieldFilter instanceof ModifiedByUserFieldFilter) { 
                // Modified-by compares the revision's modifyingUser, reached through
                // revisionKey.revision on the filtered alias. The two-argument
                // getNextParameterName both names the parameter and registers it under this
                // filter.
                String fieldName = new StringBuilder().append(entityAlias).append(".").append("revisionKey").append(".").append("revision").append(".").append("modifyingUser").toString();
                if (((ModifiedByUserFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(fieldName + " is null ");
                }
                else {
                    whereClause.append(fieldName).append(" ").
                    append(ComparisonType.EQUALS.getOperator() + " :" + getNextParameterName(filterParameterMap, fieldFilter));
                }
            } else if (fieldFilter instanceof ModifiedOnDateFieldFilter) { 
                // Modified-on compares the revision's createdDate. When date parts are given, it
                // expands to several parameters, all registered under this filter in order.
                String fieldName = new StringBuilder().append(entityAlias).append(".").append("revisionKey").append(".").append("revision").append(".").append("createdDate").toString();
                if (((ModifiedOnDateFieldFilter)fieldFilter).getValue()==null) {
                    whereClause.append(fieldName + " is null ");
                }
                else {
                    // A null value instead gives a fixed 'is null' test, with no use of isNotNull.
                    whereClause.append(getWhereClauseByModifiedOnDateFieldFilter(fieldFilter, fieldName,entityAlias,filterParameterMap));
                }
                
            } else {
                // Any other field filter becomes plain equality with one parameter.
                // setQueryParameters has a branch for EnumeratedFieldFilter values among these.
                String parameterName = getNextParameterName();
                whereClause.append(entityAlias).append(".").append(fieldFilter.getFieldName());
                whereClause.append(" = :" + parameterName);
                filterParameterMap.put(fieldFilter, parameterName); 
            }
        }

        return whereClause.toString();
    }


    /**
     * Renders a SpecifiedRelationshipFilter as 'x.id in (SELECT y.id FROM <Entity> y <joins> WHERE
     * ( ... ) AND <version clauses>)' on the outer alias x, with y a fresh alias of domainClass.
     * Inside the brackets, the relationship path is either checked through an EXISTS subselect or
     * joined step by step and filtered at its end. When inRelationshipSubSelect is true, no new
     * subselect is opened and the text goes straight into the caller's builders.
     */
    private <T extends DomainObject> void addSpecifiedRelationshipFilterToQuery(StringBuilder whereClause,
                                                                                StringBuilder joinClause,
                                                                                SpecifiedRelationshipFilter relationFilter,
                                                                                String entityAlias,
                                                                                Class<T> domainClass,
                                                                                boolean inRelationshipSubSelect,
                                                                                Map<String, Class<? extends DomainObject>> aliasMap) {

        List<String> relationshipSteps = relationFilter.getRelationshipSteps();
        // A path is required. Inner filters must be present exactly when the filter type expects
        // them, and a mismatch either way throws IllegalArgumentException before anything is
        // appended.
        if (relationshipSteps.isEmpty()) {
            throw new IllegalArgumentException("SpecifiedRelationshipFilter must specify a relationship");
        }
        if (!relationFilter.getFilterType().isExpectingInnerFilters()) {
            if (!relationFilter.getInnerFilters().isEmpty()) {
                throw new IllegalArgumentException("Attempt to use Inner Query Filters on an IS_NULL or NOT_NULL SpecifiedRelationshipFilter");
            }
        } else {
            if (relationFilter.getInnerFilters().isEmpty()) {
                throw new IllegalArgumentException("Attempt to use a FILTERED SpecifiedRelationshipFilter without any inner filters");
            }
        }
        
        // relationship filters are built as a subselect on the id of the driving entity; nested relationship
        // filters inside an AND group are appended to the same subselect
        
        String idProperty = versioned ? HIBERNATE_NAMED_PARAMETER_REVISION_SUBSELECT.objectId() : "id";
        
        // subWhere starts as ' WHERE ', so the first path step can be written with addWhereOrAnd
        // false right after the '( ' opened below.
        StringBuilder subSelect = new StringBuilder();
        StringBuilder subWhere = whereClause;
        StringBuilder subJoin = joinClause;
        String drivingAlias = entityAlias;
        boolean subSelectStartedHere = false;
        boolean startedRelationshipSubSelect = inRelationshipSubSelect;
        Map<String, Class<? extends DomainObject>> currentAliasMap = aliasMap;

        if (!startedRelationshipSubSelect) {
            // we haven't started building the subselect yet, lets do it now
            subWhere = new StringBuilder(" WHERE ");
            subJoin = new StringBuilder();
            String entityName = domainClass.getName() + "Entity";
            // The subselect ranges over domainClass's entity under a fresh alias and is tied to
            // the outer query only by the final 'in' condition on the id property.
            drivingAlias = aliasCounter.getNext();
            subSelect.append("SELECT ").append(drivingAlias).append(".").append(idProperty).append(" FROM ").append(entityName).append(" ").append(drivingAlias);
            // A separate alias map keeps subselect aliases out of the main query's version loop;
            // they get version clauses inside the subselect instead.
            currentAliasMap = new HashMap<String, Class<? extends DomainObject>>();
            currentAliasMap.put(drivingAlias, domainClass);

            startedRelationshipSubSelect = true;
            subSelectStartedHere = true;
        } 

        // The brackets make this filter's predicate one term, whatever AND or OR text surrounds
        // it.
        subWhere.append("( ");

        // Types that expect no inner filters go through an EXISTS subselect on the path; types
        // that expect inner filters have the path joined right here.
        if (!relationFilter.getFilterType().isExpectingInnerFilters()) {
            // in a search relationship filter, we may just want a non empty/null relation, in which case we create a EXISTS query
            addExistsSubSelectToWhereForSpecifiedRelationship(subWhere, relationFilter, drivingAlias, domainClass);
        } else {
            // else, traverse relation list and build the join clause along the string of relations
                Class<? extends DomainObject> previousStepClass = domainClass;
                String previousStepAlias = drivingAlias;
                Iterator<String> relationshipStepItr = relationshipSteps.iterator();
                boolean firstStep = true;
                RelationshipTraverseUtils rtu = new RelationshipTraverseUtils(hibernateDomainManager.getOwningRealm());
                while (relationshipStepItr.hasNext()) {
                    String relationshipName = relationshipStepItr.next();
                    // Each step asks RelationshipTraverseUtils for the class that carries the
                    // relation, starting from the current step's class, then reads the relation's
                    // metadata on that class.
                    previousStepClass = rtu.getLowestSubClassRelatedToRelation(previousStepClass, relationshipName);
                    RelationMetaData relationMetaData = getRelationMetaData(previousStepClass, relationshipName);
                    String nextAlias = aliasCounter.getNext();
                    
                    // Only the first step skips the WHERE/AND keyword, because subWhere ends with
                    // '( ' at that point; later steps are ANDed. Example for steps [r1, r2] from
                    // alias y: ', R1Entity z, R2Entity w' is joined, with conditions linking y to
                    // z and z to w.
                    addRelationJoinByObjectId(previousStepAlias, nextAlias, subJoin, subWhere, relationshipName, relationMetaData, true, !firstStep, previousStepClass);
                    Class<? extends DomainObject> relationClass = relationMetaData.getRelatedClass();
                    currentAliasMap.put(nextAlias, relationClass);
                    previousStepAlias = nextAlias;
                    previousStepClass = relationClass;
                    firstStep = false;
                }
                
                // AND the inner filters against the last step of the path
                subWhere.append(" AND ");
                // The inner filters are ANDed with each other and with the path conditions.
                subWhere.append("( ");
                Iterator<QueryFilter> innerFilterIterator = relationFilter.getInnerFilters().iterator();
                while (innerFilterIterator.hasNext()) {
                    QueryFilter nextInnerFilter = innerFilterIterator.next();
                    // Inner filters are applied to the alias and class at the path's end and
                    // receive true. Their parameters still go to the instance-wide
                    // filterParameterMap and numbering, so setQueryParameters binds them like any
                    // other filter.
                    addFilterToJoinAndWhereClause(subWhere, subJoin, nextInnerFilter, previousStepAlias, previousStepClass, startedRelationshipSubSelect, currentAliasMap);

                    if (innerFilterIterator.hasNext()) {
                        subWhere.append(" AND ");
                    }
                }
                subWhere.append(" )");
        }

        subWhere.append(" )");
        
        // if we started it, update the main query
        if (subSelectStartedHere) {
            // The finished subselect is the select text, then the joins, then the where text,
            // followed by one addVersionQueryWhereClause call per alias of the subselect.
            subSelect.append(subJoin).append(subWhere);
            //if this is a versioned query and all tables have not been aliased with same name then need to compare branches
            if (this.versioned) {
                Set<Entry<String, Class<? extends DomainObject>>> entrySet = currentAliasMap.entrySet();
                for (Entry<String, Class<? extends DomainObject>> aliasEntry : entrySet) {
                    appendWhereOrAnd(subSelect);
                    hibernateDomainManager.addVersionQueryWhereClause(aliasEntry.getValue(), subSelect, aliasEntry.getKey(), true, this.queryRequest, null);
                }
            }
            // Example: 'x.id in (SELECT y.id FROM FooEntity y, BarEntity z WHERE ( ... ) AND ...)
            // ' is appended to the outer whereClause.
            whereClause.append(entityAlias).append(".").append(idProperty).append(" in (").append(subSelect.toString()).append(") ");
        }        
    }

    /**
     * Builds an EXISTS subselect tied to startingEntityAlias for relationship filters without
     * inner filters. Path steps before the chosen step are joined as ordinary entities, and the
     * chosen step's target becomes the subselect's FROM entity. For IS_EMPTY on a multi-step path,
     * the final step is tested with a nested NOT EXISTS. Any other type yields a plain EXISTS, so
     * the path must lead to at least one object.
     */
    private <T extends DomainObject> void addExistsSubSelectToWhereForSpecifiedRelationship(StringBuilder whereClause,
                                                                                            SpecifiedRelationshipFilter relationFilter,
                                                                                            String startingEntityAlias,
                                                                                            Class<T> startingDomainClass) {
        StringBuilder subSelect = new StringBuilder();
        StringBuilder subWhere = new StringBuilder();
        StringBuilder subJoin = new StringBuilder();
        
        Map<String, Class<? extends DomainObject>> subAliasMap = new HashMap<String, Class<? extends DomainObject>>();

        List<String> relationshipSteps = relationFilter.getRelationshipSteps();
        String firstSubSelectRelationName = null;
        String secondSubSelectRelationName = null;
        boolean needDoubleSubSelect = false;
        boolean needNot = false;
        // IS_EMPTY example: one step [r1] gives 'not (exists (select over r1 targets))'. Steps
        // [r1, r2, r3] give 'exists (select over r2 targets reached via r1 ... AND ( not ( exists
        // (select over r3 targets of that row) ) ))', meaning some r1.r2 target has no r3.
        if (relationFilter.getFilterType().equals(SpecifiedRelationshipFilter.RelationshipFilterType.IS_EMPTY)) {
            // for IS EMPTY, a single step is negated with NOT EXISTS, while longer paths check the last
            // relation with a nested NOT EXISTS subselect
            needDoubleSubSelect = relationshipSteps.size() > 1;
            needNot = !needDoubleSubSelect;
        } 
        String previousStepAlias = startingEntityAlias; 
        Class<? extends DomainObject> previousStepClass = startingDomainClass;
        RelationshipTraverseUtils rtu = new RelationshipTraverseUtils(hibernateDomainManager.getOwningRealm());
        // The loop joins leading steps and stops at the step that starts the subselect. With
        // IS_EMPTY and [r1, r2, r3], it joins r1 at i=0, then at i=1 (size-2) takes r2 as the
        // first and r3 as the second relation. Without the double subselect it joins all steps but
        // the last and takes the last.
        if (relationshipSteps.size() == 1) {
            firstSubSelectRelationName = relationshipSteps.get(0);
        } else {
            for (int i = 0; i < relationshipSteps.size(); i++) {
                String relationshipName = relationshipSteps.get(i);
                if (needDoubleSubSelect) {
                    if (i >= relationshipSteps.size()-2) {
                        firstSubSelectRelationName = relationshipName;
                        secondSubSelectRelationName = relationshipSteps.get(i+1);
                        break;
                    }
                } else {
                    if (i == relationshipSteps.size()-1) {
                        firstSubSelectRelationName = relationshipName;
                        break;
                    }
                }

                previousStepClass = rtu.getLowestSubClassRelatedToRelation(previousStepClass, relationshipName);
                RelationMetaData relationMetaData = getRelationMetaData(previousStepClass, relationshipName);
                String nextAlias = aliasCounter.getNext(); 
                  
                // Leading steps pass addWhereOrAnd true, so the first condition opens subWhere
                // with WHERE and later ones use AND. Each step is linked to the previous alias,
                // starting from the outer alias.
                addRelationJoinByObjectId(previousStepAlias, nextAlias, subJoin, subWhere, relationshipName, relationMetaData, true, true, previousStepClass);    
                Class<? extends DomainObject> relationClass = relationMetaData.getRelatedClass();
                subAliasMap.put(nextAlias, relationClass);
                previousStepAlias = nextAlias;
                previousStepClass = relationClass;
            }
        }

        previousStepClass = rtu.getLowestSubClassRelatedToRelation(previousStepClass, firstSubSelectRelationName);
        RelationMetaData firstSubSelectMetaData = getRelationMetaData(previousStepClass, firstSubSelectRelationName);
        String firstSubSelectEntityName = firstSubSelectMetaData.getRelatedClass().getName() + "Entity";
        String firstSubSelectAlias = aliasCounter.getNext();
        String idProperty = versioned ? HIBERNATE_NAMED_PARAMETER_REVISION_SUBSELECT.objectId() : "id";

        // driving select
        subSelect.append("select ").append(firstSubSelectAlias).append(".").append(idProperty).append(" from ").append(firstSubSelectEntityName).append(" ")
                .append(firstSubSelectAlias);
        
        // add first subselect join condition
        addRelationJoinByObjectId(previousStepAlias, firstSubSelectAlias, subJoin, subWhere, firstSubSelectRelationName, firstSubSelectMetaData, false, true, previousStepClass);
        // The first relation's target is the subselect's FROM entity, which is why its link
        // condition was written with addInitialJoin false. Its alias still goes into subAliasMap
        // so it gets a version clause.
        subAliasMap.put(firstSubSelectAlias, firstSubSelectMetaData.getRelatedClass());

        
        // nested NOT EXISTS on the last relation of the path
        if (needDoubleSubSelect) {
            String secondSubSelectAlias = aliasCounter.getNext();
            
            RelationMetaData secondSubSelectMetaData = getRelationMetaData(firstSubSelectMetaData.getRelatedClass(), secondSubSelectRelationName);
            String secondSubSelectEntityName = secondSubSelectMetaData.getRelatedClass().getName() + "Entity";
            // The nested test is ANDed onto the first subselect's conditions inside its own
            // brackets.
            subWhere.append(" AND ( ");

            StringBuilder secondSubSelect = new StringBuilder();
            StringBuilder secondSubJoin = new StringBuilder();
            StringBuilder secondSubWhere = new StringBuilder();
            secondSubSelect.append("select ").append(secondSubSelectAlias).append(".").append(idProperty).append(" from ")
                    .append(secondSubSelectEntityName).append(" ").append(secondSubSelectAlias);
            // The nested subselect is tied to the first subselect's alias. In versioned models it
            // gets its single version clause itself, since its alias is not in subAliasMap.
            addRelationJoinByObjectId(firstSubSelectAlias, secondSubSelectAlias, secondSubJoin, secondSubWhere, secondSubSelectRelationName, secondSubSelectMetaData, false, true, firstSubSelectMetaData.getRelatedClass());
               
            secondSubSelect.append(secondSubJoin).append(secondSubWhere);
            //if this is a versioned query and all tables have not been aliased with same name then need to compare branches
            if (this.versioned) {
                appendWhereOrAnd(secondSubSelect);
                hibernateDomainManager.addVersionQueryWhereClause(secondSubSelectMetaData.getRelatedClass(), secondSubSelect, secondSubSelectAlias, true, this.queryRequest, null);
            }

            subWhere.append("not ( exists (").append(secondSubSelect.toString()).append(" ) )");  
            subWhere.append(" )");
        }

        // Version clauses cover the joined intermediate aliases and the subselect alias, but not
        // the starting alias, which belongs to the enclosing query.
        subSelect.append(subJoin).append(subWhere);
        //if this is a versioned query and all tables have not been aliased with same name then need to compare branches
        if (this.versioned) {
            Set<Entry<String, Class<? extends DomainObject>>> entrySet = subAliasMap.entrySet();
            for (Entry<String, Class<? extends DomainObject>> aliasEntry : entrySet) {
                appendWhereOrAnd(subSelect);
                hibernateDomainManager.addVersionQueryWhereClause(aliasEntry.getValue(), subSelect, aliasEntry.getKey(), true, this.queryRequest, null);
            }
        }
        
        // needNot is true only for single-step IS_EMPTY, and it wraps the whole EXISTS in 'not (
        // ... )'.
        if (needNot) {
            whereClause.append(" not (");
        }

        whereClause.append("exists (").append(subSelect.toString()).append(" )");  
        
        if (needNot) {
            whereClause.append(" )");
        }

    }

    
//
// HQL construction utilities
//

    private static String checkPropertyPath(String path) {
        // Accepts only dot-separated Java identifiers, since these names are concatenated into
        // HQL. Splitting with limit -1 keeps empty segments, so 'a..b', 'a.' and '' all throw
        // IllegalArgumentException. Example: 'owner.name' passes, while 'name desc' and 'name)'
        // throw. Null is returned unchanged.
        if (path == null) {
            return path;
        }
        for (String segment : path.split("\\.", -1)) {
            if (segment.length() == 0 || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                throw new IllegalArgumentException("Invalid property name: " + path);
            }
            for (int i = 1; i < segment.length(); i++) {
                if (!Character.isJavaIdentifierPart(segment.charAt(i))) {
                    throw new IllegalArgumentException("Invalid property name: " + path);
                }
            }
        }
        return path;
    }

    private void appendWhereOrAnd(StringBuilder sb) {
        // Decides by a case-sensitive search for the text WHERE anywhere in the builder: absent
        // gives ' WHERE ', present gives ' AND '. Any appended text containing WHERE, including a
        // subselect, makes later calls on that builder emit AND.
        if (sb.length() == 0 || sb.indexOf("WHERE") == -1) {
            sb.append(" WHERE ");
        } else {
            sb.append(" AND ");
        }
    }
    
    private String getWhereClauseByModifiedOnDateFieldFilter(FieldFilter filter, String fieldName,String entityAlias, LinkedHashMultimap<QueryFilter, String> filterParameterMap) {
        StringBuilder sb = new StringBuilder();
        ComparisonType comparisonOperator = ((ModifiedOnDateFieldFilter)filter).getComparisonOperator();
        List<DateFieldType> dateFieldTypes = ((ModifiedOnDateFieldFilter)filter).getDateFieldTypes();
        // Without date parts, the whole timestamp is compared with one parameter, bound as a Date
        // by setQueryParameters.
        if (dateFieldTypes.isEmpty()) {
            sb.append(fieldName);
            sb.append(comparisonOperator.getOperator());
            sb.append(" :").append(getNextParameterName(filterParameterMap, filter));
        } else {
            sb.append("(");
            Iterator<DateFieldType> iter = dateFieldTypes.iterator();
            // EQUALS compares each listed part for equality and ANDs the parts, one parameter per
            // part.
            if (comparisonOperator.equals(ComparisonType.EQUALS)) {
                while (iter.hasNext()) {
                    DateFieldType dateFieldType = iter.next();
                    sb.append(dateFieldType.getDateField());
                    sb.append("(");
                    sb.append(fieldName);
                    sb.append(")");
                    sb.append(comparisonOperator.getOperator());
                    sb.append(" :").append(getNextParameterName(filterParameterMap, filter));
                    if (iter.hasNext() ) {
                        sb.append(" AND ");
                    }
                }
            } else {
                // Other operators OR the parts, and each part is preceded by equality tests on the
                // coarser parts that are also listed. Since AND binds tighter than OR, this is a
                // field-by-field comparison. Example GREATER on [YEAR, MONTH]: '(year(f) > :p0 OR
                // year(f) = :p1 AND month(f) > :p2)'. Each name is registered in creation order,
                // and getValueByModifiedOnDateFieldFilter must yield values in exactly that order.
                while (iter.hasNext()) {
                    DateFieldType dateFieldType = iter.next();
                    if (dateFieldType.equals(DateFieldType.MONTH)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            sb.append(generateDatePartPredicate(DateFieldType.YEAR, fieldName,getNextParameterName(filterParameterMap, filter)));   
                        }
                    } else if (dateFieldType.equals(DateFieldType.DAY)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            sb.append(generateDatePartPredicate(DateFieldType.YEAR, fieldName,getNextParameterName(filterParameterMap, filter)));
                        }
                        if (dateFieldTypes.contains(DateFieldType.MONTH)) {
                            sb.append(generateDatePartPredicate(DateFieldType.MONTH, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                    } else if (dateFieldType.equals(DateFieldType.HOUR)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            sb.append(generateDatePartPredicate(DateFieldType.YEAR, fieldName,getNextParameterName(filterParameterMap, filter)));
                        }
                        if (dateFieldTypes.contains(DateFieldType.MONTH)) {
                            sb.append(generateDatePartPredicate(DateFieldType.MONTH, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                        if (dateFieldTypes.contains(DateFieldType.DAY)) {
                            sb.append(generateDatePartPredicate(DateFieldType.DAY, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                    } else if (dateFieldType.equals(DateFieldType.MINUTE)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            sb.append(generateDatePartPredicate(DateFieldType.YEAR, fieldName,getNextParameterName(filterParameterMap, filter)));
                        }
                        if (dateFieldTypes.contains(DateFieldType.MONTH)) {
                            sb.append(generateDatePartPredicate(DateFieldType.MONTH, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                        if (dateFieldTypes.contains(DateFieldType.DAY)) {
                            sb.append(generateDatePartPredicate(DateFieldType.DAY, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                        if (dateFieldTypes.contains(DateFieldType.HOUR)) {
                            sb.append(generateDatePartPredicate(DateFieldType.HOUR, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                    } else  if (dateFieldType.equals(DateFieldType.SECOND)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            sb.append(generateDatePartPredicate(DateFieldType.YEAR, fieldName,getNextParameterName(filterParameterMap, filter)));
                        }
                        if (dateFieldTypes.contains(DateFieldType.MONTH)) {
                            sb.append(generateDatePartPredicate(DateFieldType.MONTH, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                        if (dateFieldTypes.contains(DateFieldType.DAY)) {
                            sb.append(generateDatePartPredicate(DateFieldType.DAY, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                        if (dateFieldTypes.contains(DateFieldType.HOUR)) {
                            sb.append(generateDatePartPredicate(DateFieldType.HOUR, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                        if (dateFieldTypes.contains(DateFieldType.MINUTE)) {
                            sb.append(generateDatePartPredicate(DateFieldType.MINUTE, fieldName,getNextParameterName(filterParameterMap, filter)));                            
                        }
                    }
                    sb.append(dateFieldType.getDateField());
                    sb.append("(");
                    sb.append(fieldName);
                    sb.append(")");
                    sb.append(comparisonOperator.getOperator());
                    sb.append(" :").append(getNextParameterName(filterParameterMap, filter));
                    if (iter.hasNext() ) {
                        sb.append(" OR ");
                    }
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Returns an equality test on one date part followed by ' AND ', ready for the part comparison
     * that the caller appends next.
     */
    private String generateDatePartPredicate(DateFieldType dateFieldType, String revisionCreatedDate,String nextParameterName) {
        StringBuilder sb = new StringBuilder(); 
        sb.append(dateFieldType);
        sb.append("(");
        sb.append(revisionCreatedDate);
        sb.append(")");
        sb.append(ComparisonType.EQUALS.getOperator());
        sb.append(" :").append(nextParameterName);
        sb.append(" AND ");
        return sb.toString();
    }
    
    /**
     * Produces the bind values for a modified-on filter: the Date itself without parts, otherwise
     * an Integer array mirroring the parameter order of getWhereClauseByModifiedOnDateFieldFilter.
     * Example, non-EQUALS [YEAR, MONTH] on a date in month 3 of year Y gives [Y, Y, 3]: YEAR adds
     * Y, and MONTH adds the prefix Y and then its own month.
     */
    private Object getValueByModifiedOnDateFieldFilter(QueryFilter filter) {
        Object valueToReturn = null;
        Date value = ((ModifiedOnDateFieldFilter)filter).getValue();
        ComparisonType comparisonOperator = ((ModifiedOnDateFieldFilter)filter).getComparisonOperator();
        List<DateFieldType> dateFieldTypes = ((ModifiedOnDateFieldFilter)filter).getDateFieldTypes();
        if (dateFieldTypes.isEmpty()) {
            valueToReturn = value;
        } else {
            // Calendar.getInstance uses the JVM's default time zone, so the parts are taken from
            // the stored instant in that zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(value);
            List<Integer> parsedDateValues = new ArrayList<Integer>();
            for (int i = 0;i< dateFieldTypes.size();i++) {
                DateFieldType dateFieldType = dateFieldTypes.get(i);
                if (dateFieldType.equals(DateFieldType.YEAR)) {
                    parsedDateValues.add(calendar.get(Calendar.YEAR));
                } else if (dateFieldType.equals(DateFieldType.MONTH)) {
                    // The coarser prefix values are added only for non-EQUALS, which matches the
                    // prefix equality tests written only in the non-EQUALS branch of the where
                    // builder.
                    if (!comparisonOperator.equals(ComparisonType.EQUALS)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            parsedDateValues.add(calendar.get(Calendar.YEAR));
                        }
                    } 
                    // Calendar months are zero-based, so one is added to give 1 to 12.
                    parsedDateValues.add(calendar.get(Calendar.MONTH)+1);
                } else if (dateFieldType.equals(DateFieldType.DAY)) {
                    if (!comparisonOperator.equals(ComparisonType.EQUALS)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            parsedDateValues.add(calendar.get(Calendar.YEAR));
                        }
                        if (dateFieldTypes.contains(DateFieldType.MONTH)) {
                            parsedDateValues.add(calendar.get(Calendar.MONTH)+1);
                        }
                    }
                    parsedDateValues.add(calendar.get(Calendar.DAY_OF_MONTH));
                } else if (dateFieldType.equals(DateFieldType.HOUR)) {
                    if (!comparisonOperator.equals(ComparisonType.EQUALS)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            parsedDateValues.add(calendar.get(Calendar.YEAR));
                        }
                        if (dateFieldTypes.contains(DateFieldType.MONTH)) {
                            parsedDateValues.add(calendar.get(Calendar.MONTH)+1);
                        }
                        if (dateFieldTypes.contains(DateFieldType.DAY)) {
                            parsedDateValues.add(calendar.get(Calendar.DAY_OF_MONTH));
                        }
                    }
                    parsedDateValues.add(calendar.get(Calendar.HOUR_OF_DAY));
                } else if (dateFieldType.equals(DateFieldType.MINUTE)) {
                    if (!comparisonOperator.equals(ComparisonType.EQUALS)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            parsedDateValues.add(calendar.get(Calendar.YEAR));
                        }
                        if (dateFieldTypes.contains(DateFieldType.MONTH)) {
                            parsedDateValues.add(calendar.get(Calendar.MONTH)+1);
                        }
                        if (dateFieldTypes.contains(DateFieldType.DAY)) {
                            parsedDateValues.add(calendar.get(Calendar.DAY_OF_MONTH));
                        }
                        if (dateFieldTypes.contains(DateFieldType.HOUR)) {
                            parsedDateValues.add(calendar.get(Calendar.HOUR_OF_DAY));
                        }
                    }
                    parsedDateValues.add(calendar.get(Calendar.MINUTE));
                } else if (dateFieldType.equals(DateFieldType.SECOND)) {
                    if (!comparisonOperator.equals(ComparisonType.EQUALS)) {
                        if (dateFieldTypes.contains(DateFieldType.YEAR)) {
                            parsedDateValues.add(calendar.get(Calendar.YEAR));
                        }
                        if (dateFieldTypes.contains(DateFieldType.MONTH)) {
                            parsedDateValues.add(calendar.get(Calendar.MONTH)+1);
                        }
                        if (dateFieldTypes.contains(DateFieldType.DAY)) {
                            parsedDateValues.add(calendar.get(Calendar.DAY_OF_MONTH));
                        }
                        if (dateFieldTypes.contains(DateFieldType.HOUR)) {
                            parsedDateValues.add(calendar.get(Calendar.HOUR_OF_DAY));
                        }
                        if (dateFieldTypes.contains(DateFieldType.MINUTE)) {
                            parsedDateValues.add(calendar.get(Calendar.MINUTE));
                        }
                    }
                    parsedDateValues.add(calendar.get(Calendar.SECOND));
                } 
            }
            valueToReturn = parsedDateValues.toArray(new Integer[0]);
        }
        return valueToReturn;
    }

    /**
     * Adds % wildcards by comparison type, and lowercases the value for case-insensitive filters
     * to match the lower() applied to the column. Example: case-insensitive CONTAINS 'Ab' binds
     * '%ab%', and BEGINS_WITH 'x' binds 'x%'. Other types keep the value as is. A null value
     * returns null, and then no parameter is set.
     */
    private String getValueByStringFieldFilter(FieldFilter filter) {
        String value = null;
        if (((StringFieldFilter)filter).getValue() != null) {
            value = ((StringFieldFilter)filter).getValue();
            StringComparisonType strType = ((StringFieldFilter)filter).getComparisonOperator();
            if (!((StringFieldFilter)filter).isCaseSensitive()) {
                value = value.toLowerCase();
            }
            if (strType == StringComparisonType.BEGINS_WITH || strType == StringComparisonType.NOT_BEGINS_WITH) {
                value = value + "%";
            } else if (strType == StringComparisonType.ENDS_WITH || strType == StringComparisonType.NOT_ENDS_WITH) {
                value = "%" + value;
            } else if (strType == StringComparisonType.CONTAINS || strType == StringComparisonType.NOT_CONTAINS) {
                value = "%" + value + "%";
            }
        }    
        return value;
    }
    
//
// Parameter setting methods
//

    /**
     * Set the parameter values in the query based on the filters that were
     * used to perform the query.
     */
    private <T extends DomainObject> void setQueryParameters(Query query, List<QueryFilter> criteria) throws ClassNotFoundException {

        // Binds every parameter recorded during buildQueryBase to one Query. It is called once for
        // the count query and once for the data query with the same names. Values are read from
        // the instance's parameter maps rather than from criteria, and for versioned classes the
        // version parameters are added last.
        if (this.relatedQueryDrivingObject != null) {
            //Set parameter for related object
            setDomainObjectParameter(query, this.drivingParamName, this.relatedQueryDrivingObject, "driving object");
        }

        // set related object parameters
        for (RelatedObject<?> relatedObject : mandatoryRelatedObjectParameterMultiMap.keySet()) {
            // Names and objects are paired in iteration order. A count mismatch raises
            // COSERuntimeException instead of leaving a parameter unbound.
            Set<String> parameters = mandatoryRelatedObjectParameterMultiMap.get(relatedObject);
            Iterator<String> parameterItr = parameters.iterator();
            Iterator<? extends DomainObject> relatedObjectItr = relatedObject.getRelatedObjects().iterator();
            while (parameterItr.hasNext()) {
                if (!relatedObjectItr.hasNext()) {
                    throw new COSERuntimeException("Related Objects parameter list out of sync: extra parameter found");
                }
                setDomainObjectParameter(query, parameterItr.next(), relatedObjectItr.next(), "related object");
            }
            if (relatedObjectItr.hasNext()) {
                throw new COSERuntimeException("Related Objects parameter list out of sync: missing parameter");
            }
        }

        // set criteria  
        Object value = null;
        // Each filter's names are bound in creation order. A filter holding several names, for
        // example one shared by several NHop paths, gets the same value on each of them.
        Set<QueryFilter> parameterKeys = filterParameterMap.keySet();
        for (QueryFilter filter : parameterKeys) {
            Set<String> parameters = filterParameterMap.get(filter);
            Iterator<String> parameterItr = parameters.iterator();
            while (parameterItr.hasNext()) {
                String parameterName = parameterItr.next();
                if (filter instanceof StringFieldFilter) {
                    value = getValueByStringFieldFilter((FieldFilter)filter);
                    if (value != null) {
                        LOGGER.trace("Setting string parameter at :{}", parameterName);                        
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof DateFieldFilter) {
                    value = ((DateFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting date parameter at :{}", parameterName);                          
                        // Dates are bound as timestamps, so the time of day also takes part in the
                        // comparison.
                        query.setParameter(parameterName, value, new TimestampType());                    
                    }
                } else if (filter instanceof NumericFieldFilter) {
                    value = ((NumericFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting long parameter at :{}", parameterName);                          
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof IntegerFieldFilter) {
                    value = ((IntegerFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting long parameter at :{}", parameterName);                                              
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof LongFieldFilter) {
                    value = ((LongFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting long parameter at :{}", parameterName);                                              
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof DoubleFieldFilter) {
                    value = ((DoubleFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting long parameter at :{}", parameterName);                                              
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof FloatFieldFilter) {
                    value = ((FloatFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting long parameter at :{}", parameterName);                                              
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof ByteFieldFilter) {
                    value = ((ByteFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting long parameter at :{}", parameterName);                                              
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof ShortFieldFilter) {
                    value = ((ShortFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting long parameter at :{}", parameterName);                                              
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof CharFieldFilter) {
                    LOGGER.trace("Setting long parameter at :{}", parameterName);                     
                    query.setParameter(parameterName, ((CharFieldFilter)filter).getValue());
                } else if (filter instanceof BooleanFieldFilter) {
                    value = ((BooleanFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting boolean parameter at :{}", parameterName);                     
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof EnumeratedFieldFilter) {
                    // The enum class is looked up in the model by the filter's enumeration name,
                    // and the string value is converted with Enum.valueOf, which throws
                    // IllegalArgumentException for a name that is not a constant of that enum.
                    value = ((EnumeratedFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting enumeration parameter at :{}", parameterName);                   
                        @SuppressWarnings({ "unchecked", "rawtypes" })
                        Class<Enum> domain =  (Class) hibernateDomainManager.getOwningRealm().getModel().getAllClasses().
                            get(((EnumeratedFieldFilter)filter).getEnumerationName());
                        query.setParameter(parameterName, Enum.valueOf(domain, (String) value));                    
                    }
                } else if (filter instanceof BigIntegerFieldFilter) {
                    value = ((BigIntegerFieldFilter)filter).getValue();
                    if (value != null) {
                        LOGGER.trace("Setting BigInteger parameter at :{}", parameterName);                                              
                        query.setParameter(parameterName, value);
                    }
                } else if (filter instanceof GroupFilter) {
                    LOGGER.trace("Setting GroupFilter parameters");
                    setQueryParameters(query, ((GroupFilter) filter).getInnerFilters());
                } else if (filter instanceof ModifiedByUserFieldFilter) {
                    LOGGER.trace("Setting  ModifiedByUser parameter at :param{}", parameterCounter);
                    query.setParameter(parameterName,((ModifiedByUserFieldFilter)filter).getValue());                    
                } else if (filter instanceof ModifiedOnDateFieldFilter) {
                    LOGGER.trace("Setting  ModifiedOnDate parameter at :param{}", parameterCounter);
                    // A Date binds one timestamp. An Integer array binds its elements to this name
                    // and the following ones, advancing the shared name iterator so the outer loop
                    // ends after the last element.
                    value = getValueByModifiedOnDateFieldFilter(filter);
                    if (value instanceof Date) {
                        query.setParameter(parameterName, value, new TimestampType());  
                    } else if (value instanceof Integer[]) {
                        Integer[] paramValues = (Integer[]) value;
                        for (Integer paramValue : paramValues) {
                            query.setParameter(parameterName, paramValue);
                            if (parameterItr.hasNext()) {
                                parameterName = parameterItr.next();
                            }
                        }
                    }
                }
            }
        }

        // Version parameters come last, after the driving object, related-object and filter
        // parameters.
        if (this.versioned) {
            hibernateDomainManager.addVersionQueryParameters(query, true, 0);
        }
    }

    private void setDomainObjectParameter(Query query, String parameterName, DomainObject object, String caller) {
        LOGGER.trace("Setting {} parameter at :{}", caller, parameterName);
        // Domain objects are bound by their entity's objectId, the value the id or objectId()
        // conditions compare against.
        query.setParameter(parameterName, object.getEntity().getObjectId());
    }

    
//
// Utilities    
//

    private <T> RelationMetaData getRelationMetaData(Class<T> domainClass, String relationshipName) {        
        // Metadata is found by using the exact class as the key in the model's map. A missing
        // class or a missing relation name throws COSERuntimeException naming both.
        COSEModel model = hibernateDomainManager.getOwningRealm().getModel();
        ClassMetaData classMetaData = model.getClassMetaData().get(domainClass);

        if (classMetaData == null) {
            throw new COSERuntimeException(MessageFormat.format("Metadata for class {0} not found in realm {1}",
                    domainClass.getName(), hibernateDomainManager.getOwningRealm().getName()));
        }

        RelationMetaData relationMetaData = classMetaData.getRelationMetaData().get(relationshipName);
        if (relationMetaData == null) {
            throw new COSERuntimeException(MessageFormat.format("Relation metadata not found for {0} on class {1}", relationshipName, domainClass.getName()));
        }

        return relationMetaData;
    }

    
    private String getNextParameterName() {
        // Names are param0, param1 and so on, from one counter per instance shared by the main
        // query and every subselect, so no two parameters in one built query share a name.
        return "param" + parameterCounter++;
    }

    private String getNextParameterName(LinkedHashMultimap<QueryFilter, String> filterParameterMap, FieldFilter fieldFilter) {
        // Creates the next name and, when both map and filter are given, records it under the
        // filter in one step.
        String nextParam = getNextParameterName();
        if (filterParameterMap != null && fieldFilter != null) {
            filterParameterMap.put(fieldFilter, nextParam);  
        }

        return nextParam;
    }

    /**
     * Process any "planned" discrepancy filters. As the parameter name is different for the normal statuses, we can't just use
     * the existing EnumeratedFieldFilter as is.
     * @param criteria
     * @return the modified criteria (note modification may be inline)
     */
    private List<QueryFilter> processPlannedDiscrepancyFilterCriteria(List<QueryFilter> criteria) {
        
        // Returns a new top-level list in which each planned discrepancy-status enum filter is
        // replaced by string filters on plannedDiscrepancyStatus. Group and relationship filters
        // are kept, but their inner lists are replaced by processed copies, recursively. Example:
        // with counters off, status CLEAN becomes one case-sensitive EQUALS string filter with
        // value CLEAN.
        List<QueryFilter> processedCriteria = new ArrayList<QueryFilter>();     // processed criteria, to reform the criteria iterator from
        for (QueryFilter filter : criteria) {
            // Only enum filters whose enumeration is DomainObjectDiscrepancyStatus and whose field
            // is the planned parameter name match; other status filters pass through unchanged.
            if (filter instanceof EnumeratedFieldFilter &&
                    ((EnumeratedFieldFilter)filter).getEnumerationName().equals(DomainObjectDiscrepancyStatus.class.getCanonicalName()) &&
                    ((FieldFilter)filter).getFieldName().equals(DomainObjectDiscrepancyStatus.plannedParamName())) {
                    // matching a Discrepancy Status count field, need to modify the mapping and value a bit
                    // for example, if the criteria is plannedDiscrepancyStatus=CLEAN, we need to convert it to
                    // plannedDiscrepancyStatus=CLEAN OR plannedDiscrepancyStatus=CH0:CD0:DE0
                    
                    // first convert the EnumeratedFieldFilter to a StringFieldFilter, only use this one field filter if the
                    // discrepancy counter is not in use
                    StringFieldFilter filter1 = new StringFieldFilter("plannedDiscrepancyStatus", ((EnumeratedFieldFilter) filter).getValue(),
                            StringComparisonType.EQUALS, true);
                    QueryFilter convertedDiscrepancyFilter = filter1;
                    
                    // With counter use on, the plain string test is ORed with pattern tests. CLEAN
                    // adds one exact match. CHANGED, CONTAINS_DISCREPANCIES, DELETED and any other
                    // non-DIRTY value add an AND of CONTAINS and NOT_CONTAINS tests. DIRTY adds an
                    // OR of two AND pairs.
                    if (hibernateDomainManager.getSessionConfiguration().isPlannedDiscrepancyCounterUse()) { 
                        // OR the original field filter with those that use the discrepancy counters
                        GroupFilter discrepancyFiltersGroup = new GroupFilter(GroupFilter.GROUP_OPERATOR.OR);
                        convertedDiscrepancyFilter = discrepancyFiltersGroup;
                        discrepancyFiltersGroup.getInnerFilters().add(filter1);
                        if (((EnumeratedFieldFilter) filter).getValue().equals(DomainObjectDiscrepancyStatus.CLEAN.toString())) {
                            // match the status string with all counters equal to 0
                            String value = "CH0:CD0:DE0";
                            StringComparisonType comparisonType = StringComparisonType.EQUALS;
                            StringFieldFilter cleanFilter = new StringFieldFilter(DomainObjectDiscrepancyStatus.plannedParamName(), value, comparisonType, true);
                            discrepancyFiltersGroup.getInnerFilters().add(cleanFilter);
                        } else if (!(((EnumeratedFieldFilter) filter).getValue().equals(DomainObjectDiscrepancyStatus.DIRTY.toString()))) {
                            // the counter of the requested status must be non-zero and the other counters zero
                            String changedClear = "CH0";
                            String containsDiscClear = "CD0";
                            String deletedClear = "DE0";

                            StringComparisonType changedCountCompType = StringComparisonType.CONTAINS;
                            StringComparisonType containsDiscCountCompType = StringComparisonType.CONTAINS;
                            StringComparisonType deletedCountCompType = StringComparisonType.CONTAINS;
                            
                            boolean isChanged = false;
                            
                            // The requested status switches its own pattern to NOT_CONTAINS while
                            // the other two stay CONTAINS. A value matching none of the three
                            // leaves all three as CONTAINS.
                            if (((EnumeratedFieldFilter) filter).getValue().equals(DomainObjectDiscrepancyStatus.CHANGED.toString())) {
                                changedCountCompType = StringComparisonType.NOT_CONTAINS;
                                isChanged = true;
                            } else if (((EnumeratedFieldFilter) filter).getValue().equals(
                                    DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES.toString())) {
                                containsDiscCountCompType = StringComparisonType.NOT_CONTAINS;
                            } else if (((EnumeratedFieldFilter) filter).getValue().equals(DomainObjectDiscrepancyStatus.DELETED.toString())) {
                                deletedCountCompType = StringComparisonType.NOT_CONTAINS;
                            }

                            StringFieldFilter changedCountFilter =
                                    new StringFieldFilter("plannedDiscrepancyStatus", changedClear, changedCountCompType, true);
                            StringFieldFilter containsDiscCountFilter =
                                    new StringFieldFilter("plannedDiscrepancyStatus", containsDiscClear, containsDiscCountCompType, true);
                            StringFieldFilter deletedCountFilter =
                                    new StringFieldFilter("plannedDiscrepancyStatus", deletedClear, deletedCountCompType, true);
                            GroupFilter counterFilter = new GroupFilter(GroupFilter.GROUP_OPERATOR.AND);
                            counterFilter.getInnerFilters().add(changedCountFilter);
                            counterFilter.getInnerFilters().add(containsDiscCountFilter);
                            counterFilter.getInnerFilters().add(deletedCountFilter);
                            // CHANGED also accepts a second combination, CH0 and CD0 both absent
                            // with DE0 present, ORed with the first.
                            if (isChanged) {
                                // CHANGED also matches non-zero changed and contains-discrepancies counters with a zero deleted counter
                                StringFieldFilter additionalChangedCountFilter =
                                        new StringFieldFilter("plannedDiscrepancyStatus", changedClear, StringComparisonType.NOT_CONTAINS, true);
                                StringFieldFilter additionalContainsDiscCountFilter =
                                        new StringFieldFilter("plannedDiscrepancyStatus", containsDiscClear, StringComparisonType.NOT_CONTAINS,
                                                true);
                                StringFieldFilter additionalDeletedCountFilter =
                                        new StringFieldFilter("plannedDiscrepancyStatus", deletedClear, StringComparisonType.CONTAINS, true);
                                GroupFilter additionalCounterFilter = new GroupFilter(GroupFilter.GROUP_OPERATOR.AND);
                                additionalCounterFilter.getInnerFilters().add(additionalChangedCountFilter);
                                additionalCounterFilter.getInnerFilters().add(additionalContainsDiscCountFilter);
                                additionalCounterFilter.getInnerFilters().add(additionalDeletedCountFilter);

                                GroupFilter combinedCounterFilter = new GroupFilter(GroupFilter.GROUP_OPERATOR.OR);
                                combinedCounterFilter.getInnerFilters().add(counterFilter);
                                combinedCounterFilter.getInnerFilters().add(additionalCounterFilter);
                                
                                discrepancyFiltersGroup.getInnerFilters().add(combinedCounterFilter);
                            } else {
                                discrepancyFiltersGroup.getInnerFilters().add(counterFilter);
                            }
                        } else {        // DirtyStatus
                            // non-zero deleted counter together with a non-zero contains-discrepancies or changed counter
                            StringFieldFilter containsDiscCountFilter =
                                    new StringFieldFilter("plannedDiscrepancyStatus", "CD0", StringComparisonType.NOT_CONTAINS, true);
                            StringFieldFilter deletedDiscCountFilter =
                                    new StringFieldFilter("plannedDiscrepancyStatus", "DE0", StringComparisonType.NOT_CONTAINS, true);
                            GroupFilter dirtyFilterPart1 =
                                    new GroupFilter(GroupFilter.GROUP_OPERATOR.AND, containsDiscCountFilter, deletedDiscCountFilter);
                            StringFieldFilter changedDiscCountFilter =
                                    new StringFieldFilter("plannedDiscrepancyStatus", "CH0", StringComparisonType.NOT_CONTAINS, true);
                            StringFieldFilter deletedDiscCountFilterCopy =
                                    new StringFieldFilter("plannedDiscrepancyStatus", "DE0", StringComparisonType.NOT_CONTAINS, true);
                            GroupFilter dirtyFilterPart2 =
                                    new GroupFilter(GroupFilter.GROUP_OPERATOR.AND, changedDiscCountFilter, deletedDiscCountFilterCopy);
                            // DIRTY matches either CD0 and DE0 both absent, or CH0 and DE0 both
                            // absent. Each half gets its own filter objects.
                            GroupFilter dirtyFilterFinal =new GroupFilter(GroupFilter.GROUP_OPERATOR.OR, dirtyFilterPart1, dirtyFilterPart2);  
                            discrepancyFiltersGroup.getInnerFilters().add(dirtyFilterFinal);
                        }
                    }
                    // The converted filter takes the enum filter's position in the output list.
                    processedCriteria.add(convertedDiscrepancyFilter);
            } else {
                if (filter instanceof GroupFilter) {
                    List<QueryFilter> processed =
                            processPlannedDiscrepancyFilterCriteria(((GroupFilter) filter).getInnerFilters());
                    ((GroupFilter) filter).setInnerFilters(processed);
                } else if (filter instanceof RelationshipFilter) {
                    List<QueryFilter> processed =
                            processPlannedDiscrepancyFilterCriteria(((RelationshipFilter) filter).getInnerFilters());
                    ((RelationshipFilter) filter).setInnerFilters(processed);
                }
                // Other filters are kept as the same objects; only the inner lists of group and
                // relationship filters are swapped.
                processedCriteria.add(filter);
            }
        }

        return processedCriteria;
    }

    /**
     * Modifies the queryFilters by reference, replacing any NHopRelationshipFilters with a
     * SpecifiedRelationshipFilter. GroupFilters in the list are processed recursively.
     * @param drivingClass
     * @param queryFilterList
     */
    private void processNHopRelationshipFilters(Class<? extends DomainObject> drivingClass, List<QueryFilter> queryFilterList) {
        
        // index tracks the iterator's position so set can replace the current element; set leaves
        // the list's size unchanged. Only GroupFilters are descended into.
        int index = 0;
        for (Iterator<QueryFilter> itr = queryFilterList.iterator(); itr.hasNext();) {
            QueryFilter queryFilter = itr.next();
            if (queryFilter instanceof NHopRelationshipFilter) {
                // lets convert the filter to a SpecifiedRelationshipFilter...
                NHopRelationshipFilter nHopFilter = (NHopRelationshipFilter) queryFilter;
                // The NHop filter's inner filters are handed on as the field filters that every
                // discovered path will carry.
                List<QueryFilter> fieldFilters = nHopFilter.getInnerFilters();
                QueryFilter returnFilter =
                        parseNHopFilterToSpecifiedRelationshipFilter(drivingClass, nHopFilter, fieldFilters);
                // null means no path exists within the hop count, which ends query construction
                // with COSERuntimeException.
                if (returnFilter == null) {
                    throw new COSERuntimeException("No relation path within " + nHopFilter.getHops() + " hop found");
                }

                queryFilterList.set(index, returnFilter);
            } else if (queryFilter instanceof GroupFilter) {
                processNHopRelationshipFilters(drivingClass, ((GroupFilter) queryFilter).getInnerFilters());
            }
            index++;
        }
    }

    /**
     * Convert an NHopRelationshipFilter into a collection of SpecifiedRelationshipFilters
     * (either as a single filter, or a GroupFilter containing an OR of a filter per
     * path discovered), and optionally add the field filters to the end of each relation path.
     * @param drivingClass
     * @param nHopFilter
     * @param fieldFilters
     * @return the converted Filter, or null if no path can be found
     */
    @SuppressWarnings("unchecked")
    private QueryFilter parseNHopFilterToSpecifiedRelationshipFilter(Class<? extends DomainObject> drivingClass,
                                                                     NHopRelationshipFilter nHopFilter,
                                                                     List<QueryFilter> fieldFilters) {
        // Resolves the target class and asks RelationshipTraverseUtils for relation paths within
        // the hop limit. It then builds one SpecifiedRelationshipFilter per path, carrying the
        // field filters when there are any, or else typed NOT_EMPTY. One path returns that filter,
        // several return an OR group of them, and no path returns null.
        QueryFilter returnFilter = null;
        Class<? extends DomainObject> targetClass = null;
        if (nHopFilter.getTargetClass() != null) {
            try {
                // A target class name that cannot be loaded becomes COSERuntimeException.
                targetClass = (Class<? extends DomainObject>) Class.forName(nHopFilter.getTargetClass());
            } catch (ClassNotFoundException e) {
                throw new COSERuntimeException("Unknown target class:" + nHopFilter.getTargetClass(), e);
            }
        } else if (nHopFilter.getTargetInstance() != null) {
            targetClass = (Class<? extends DomainObject>) nHopFilter.getTargetInstance().getClass();
            String idStr = null;
            if (this.versioned) {
                idStr = HIBERNATE_NAMED_PARAMETER_REVISION_SUBSELECT.objectId();
            } else {
                idStr = "id";
            }
            // A target instance narrows the path end to that one object by an id-equality filter
            // on objectId() or id, chosen by the driving class's versioning, added to the field
            // filters.
            LongFieldFilter fieldFilter = new LongFieldFilter(idStr, Long.valueOf(nHopFilter.getTargetInstance().getObjectId()), ComparisonType.EQUALS);
            fieldFilters.add(fieldFilter);                                
        }
        
        // create a relationship filter with the driving class as the first step, search for all possible combinations of
        // relations in the field filter hop range
        // create in the OR field filter with all possible relationship filters
        RelationCategory[] relationCategories = RelationshipHopType.parseHopTypeToRelationCategory(nHopFilter.getHopType());
        // The hop type becomes the relation categories the traversal may follow. The same-relation
        // flag and the repetition and recursion lengths are passed through unchanged.
        RelationshipTraverseUtils utils = new RelationshipTraverseUtils(this.hibernateDomainManager.getOwningRealm());        
        List<String> paths = utils.getTraversalPaths(drivingClass, targetClass, 
                                                     nHopFilter.getHops(), relationCategories, 
                                                     nHopFilter.isAllowTraversalViaSameRelation(),
                                                     nHopFilter.getRepetitionLength(), nHopFilter.getRecursionLength());

        if (!paths.isEmpty()) {
            SpecifiedRelationshipFilter filter = null;
            // Every path filter gets the same field filter objects, so each path renders them
            // again under new parameter names bound to the same values.
            boolean isFieldFiltersExist = (! fieldFilters.isEmpty());
            GroupFilter pathAndOrFilter = null;
            for (String path : paths) {
                filter = new SpecifiedRelationshipFilter(path);
                if (isFieldFiltersExist) {
                    //Add field filters from NHopFilter...
                    filter.getInnerFilters().addAll(fieldFilters);
                } else {
                    // .. or, if we have no field filters, just add an exists relation filter
                    filter.setFilterType(SpecifiedRelationshipFilter.RelationshipFilterType.NOT_EMPTY);
                }
                
                // A single path is returned directly, without an OR wrapper.
                if (paths.size() == 1) {                    
                    returnFilter = filter;       
                    break;
                } 
                // The OR group is created at the first of several paths and receives each path's
                // filter in path order.
                if (returnFilter == null) {
                    pathAndOrFilter = new GroupFilter(GroupFilter.GROUP_OPERATOR.OR);
                    returnFilter = pathAndOrFilter;
                }
                pathAndOrFilter.getInnerFilters().add(filter);
            }
            
            // if it is a circular relation and there are field filters, the inverse of the field filters is applied to the driving object
            if (drivingClass.equals(targetClass) && isFieldFiltersExist) {
                //Convert field filters to Group Filter
                GroupFilter grpFilter = inverseFieldFiltersToGroupFilter(fieldFilters);
                // Circular case, where the target class equals the driving class and there are
                // field filters: the result is AND(inverted field filters on the driving object,
                // path filter), so the driving object itself is excluded by the inverted
                // conditions. Example: name = 'x' becomes (a null test on name OR name <inverse
                // op> 'x'), ANDed with the path filter.
                grpFilter.getInnerFilters().add(returnFilter);
                returnFilter = grpFilter;
            }
        }
        
        return returnFilter;
    }
    
    /**
     * Takes a list of field filters and returns an AND group filter of their inverses,
     * each OR'd with a null check of the field where the original filter had a value.
     * @param fieldFilters
     */
    @SuppressWarnings({ "unchecked", "deprecation" })
    private GroupFilter inverseFieldFiltersToGroupFilter(List<QueryFilter> fieldFilters) {
        // Builds an AND of inverted copies of the field filters, ignoring non-field filters and
        // any filter type not listed. A filter with a value becomes OR(a null-valued filter with
        // the original operator, a copy with the inverse operator). A null-valued filter becomes a
        // copy flagged not-null. Returns null when nothing was inverted.
        GroupFilter grpFilter = null;
        List<QueryFilter> inverseFieldFilters = new ArrayList<QueryFilter>();
        FieldFilter newFieldFilter = null;
        FieldFilter nullFieldFilter = null;
        for (QueryFilter fieldFilter : fieldFilters) {
            if (fieldFilter instanceof FieldFilter) {               
                newFieldFilter = null;
                nullFieldFilter = null;
                boolean isNotNullRequired = false;

                if (fieldFilter instanceof StringFieldFilter) {                 
                    StringFieldFilter strFieldFilter = (StringFieldFilter) fieldFilter;                                                          
                    // A null value means the original filter was a null test, so its inverse is
                    // the not-null test set further down through setNotNull.
                    isNotNullRequired = (strFieldFilter.getValue() == null);
                    newFieldFilter = new StringFieldFilter(strFieldFilter.getFieldName(), strFieldFilter.getValue(), 
                            strFieldFilter.getComparisonOperator().inverse(), strFieldFilter.isCaseSensitive());
                    if (!isNotNullRequired) {
                        //Add filter to inverse status field null
                        nullFieldFilter = new StringFieldFilter(strFieldFilter.getFieldName(), null, 
                            strFieldFilter.getComparisonOperator(), strFieldFilter.isCaseSensitive());                        
                    }
                } else if (fieldFilter instanceof DateFieldFilter) {
                    DateFieldFilter dateFieldFilter = (DateFieldFilter)fieldFilter;
                    newFieldFilter = new DateFieldFilter(dateFieldFilter.getFieldName(),
                            dateFieldFilter.getValue(), dateFieldFilter.getComparisonOperator().inverse());                                           
                    isNotNullRequired = (dateFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new DateFieldFilter(dateFieldFilter.getFieldName(),null, dateFieldFilter.getComparisonOperator());      
                    }
                } else if (fieldFilter instanceof NumericFieldFilter) {    
                    NumericFieldFilter numericFieldFilter = (NumericFieldFilter) fieldFilter;
                    newFieldFilter = new NumericFieldFilter(numericFieldFilter.getFieldName(),
                            numericFieldFilter.getValue(), 
                            numericFieldFilter.getComparisonOperator().inverse());
                    isNotNullRequired = (numericFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new NumericFieldFilter(numericFieldFilter.getFieldName(),null, numericFieldFilter.getComparisonOperator());    
                    }
                    
                } else if (fieldFilter instanceof IntegerFieldFilter) {   
                    IntegerFieldFilter integerFieldFilter = (IntegerFieldFilter) fieldFilter;
                    newFieldFilter = new IntegerFieldFilter(integerFieldFilter.getFieldName(),
                            integerFieldFilter.getValue(), 
                            integerFieldFilter.getComparisonOperator().inverse());
                    isNotNullRequired = (integerFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new NumericFieldFilter(integerFieldFilter.getFieldName(),null, integerFieldFilter.getComparisonOperator());    
                    }
                } else if (fieldFilter instanceof LongFieldFilter) {   
                    LongFieldFilter longFieldFilter = (LongFieldFilter) fieldFilter;
                    newFieldFilter = new LongFieldFilter(longFieldFilter.getFieldName(),
                            longFieldFilter.getValue(), 
                            longFieldFilter.getComparisonOperator().inverse());
                    isNotNullRequired = (longFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new NumericFieldFilter(longFieldFilter.getFieldName(),null, longFieldFilter.getComparisonOperator());    
                    }
                } else if (fieldFilter instanceof DoubleFieldFilter) {   
                    DoubleFieldFilter doubleFieldFilter = (DoubleFieldFilter) fieldFilter;
                    newFieldFilter = new DoubleFieldFilter(doubleFieldFilter.getFieldName(),
                            doubleFieldFilter.getValue(), 
                            doubleFieldFilter.getComparisonOperator().inverse());
                    isNotNullRequired = (doubleFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new NumericFieldFilter(doubleFieldFilter.getFieldName(), null, doubleFieldFilter.getComparisonOperator());    
                    }
                } else if (fieldFilter instanceof FloatFieldFilter) {   
                    FloatFieldFilter floatFieldFilter = (FloatFieldFilter) fieldFilter;
                    newFieldFilter = new FloatFieldFilter(floatFieldFilter.getFieldName(),                            
                            floatFieldFilter.getValue(), 
                            floatFieldFilter.getComparisonOperator().inverse());
                    isNotNullRequired = (floatFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new NumericFieldFilter(floatFieldFilter.getFieldName(), null, floatFieldFilter.getComparisonOperator());    
                    }
                } else if (fieldFilter instanceof ByteFieldFilter) {   
                    ByteFieldFilter byteFieldFilter = (ByteFieldFilter) fieldFilter;
                    newFieldFilter = new ByteFieldFilter(byteFieldFilter.getFieldName(), 
                            byteFieldFilter.getValue(), 
                            byteFieldFilter.getComparisonOperator().inverse());
                    isNotNullRequired = (byteFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new NumericFieldFilter(byteFieldFilter.getFieldName(), null, byteFieldFilter.getComparisonOperator());    
                    }
                } else if (fieldFilter instanceof ShortFieldFilter) {   
                    ShortFieldFilter shortFieldFilter = (ShortFieldFilter) fieldFilter;
                    newFieldFilter = new ShortFieldFilter(shortFieldFilter.getFieldName(), 
                            shortFieldFilter.getValue(), 
                            shortFieldFilter.getComparisonOperator().inverse());
                    isNotNullRequired = (shortFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new NumericFieldFilter(shortFieldFilter.getFieldName(), null, shortFieldFilter.getComparisonOperator());    
                    }
                } else if (fieldFilter instanceof CharFieldFilter) {   
                    CharFieldFilter charFieldFilter = (CharFieldFilter) fieldFilter;
                    // Char filters get only the inverse operator, with no null companion and the
                    // notNull flag left false.
                    newFieldFilter = new CharFieldFilter(charFieldFilter.getFieldName(), charFieldFilter.getValue(), charFieldFilter.getComparisonOperator().inverse());
                } else if (fieldFilter instanceof BooleanFieldFilter) {   
                    BooleanFieldFilter booleanFieldFilter = (BooleanFieldFilter) fieldFilter;
                    newFieldFilter = new BooleanFieldFilter(booleanFieldFilter.getFieldName(), booleanFieldFilter.getValue(), booleanFieldFilter.getComparisonOperator().inverse());                                                     
                    isNotNullRequired = (booleanFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new NumericFieldFilter(booleanFieldFilter.getFieldName(), null, booleanFieldFilter.getComparisonOperator());    
                    }
                } else if (fieldFilter instanceof BigIntegerFieldFilter) {  
                    BigIntegerFieldFilter bigIntegerFieldFilter = (BigIntegerFieldFilter) fieldFilter;
                    newFieldFilter = new BigIntegerFieldFilter(bigIntegerFieldFilter.getFieldName(), bigIntegerFieldFilter.getValue(), bigIntegerFieldFilter.getComparisonOperator().inverse());                                                                     
                    isNotNullRequired = (bigIntegerFieldFilter.getValue() == null);
                    if (!isNotNullRequired) {
                        nullFieldFilter = new NumericFieldFilter(bigIntegerFieldFilter.getFieldName(), null, bigIntegerFieldFilter.getComparisonOperator());    
                    }
                }  
                
                if (newFieldFilter != null) {
                    // isNotNull drives the ' null ' / ' not null ' choice in
                    // addFilterToJoinAndWhereClause, so a copy of a null-valued filter always
                    // renders 'is not null'.
                    newFieldFilter.setNotNull(isNotNullRequired);
                    if (nullFieldFilter != null) {
                        // The null-valued companion renders as a null test, so the OR lets rows
                        // whose field is null through alongside those failing the original
                        // comparison.
                        GroupFilter groupFilter = new GroupFilter(GroupFilter.GROUP_OPERATOR.OR);
                        groupFilter.addInnerFilter(nullFieldFilter);
                        groupFilter.addInnerFilter(newFieldFilter);
                        inverseFieldFilters.add(groupFilter);
                    } else {
                        inverseFieldFilters.add(newFieldFilter);
                    }
                }                
            }
        }

        // An empty result returns null rather than an empty group.
        if (!inverseFieldFilters.isEmpty()) {
            grpFilter = new GroupFilter(GroupFilter.GROUP_OPERATOR.AND);
            grpFilter.getInnerFilters().addAll(inverseFieldFilters);
        }
        
        return grpFilter;
    }
}
