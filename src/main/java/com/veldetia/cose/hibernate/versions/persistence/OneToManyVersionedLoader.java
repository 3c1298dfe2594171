/*
 * Loads a versioned one-to-many inverse collection by building its SQL from four join walkers that
 * differ only in their where clause. The constructor cuts the main-branch walker's SQL at its
 * where string into a shared select prefix, and stores the tail of each walker's SQL taken from
 * that same offset. At execution, preprocessSQL reads the first positional parameter, and
 * getWhereClause picks one tail from the revision key's querying revision and branch. For
 * union-based table-per-class SQL, transferUnionWhereClauses then pushes that condition into every
 * table of the union.
 */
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

/**
 * Loads a versioned entity through a one-to-many list, by filtering by revision id, latest in branch and up branch.
 * <p/>
 * Only versioned entity collections that use the table-per-class persister are supported with this loader.
 */
public class OneToManyVersionedLoader extends BaseVersionedCollectionLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(OneToManyVersionedLoader.class);

    /**
     * The start of the SELECT statement up to the where string of the latest in main branch walker.
     */
    private final String selectClause;

    /**
     * True when the select prefix holds a union subselect. In that case preprocessSQL moves the
     * where clause inside the union instead of appending it.
     */
    private final boolean containsUnion;

    /**
     * Each of these four holds one walker's SQL from the offset where the main-branch where string
     * begins, so each can be appended to selectClause. They still contain the <batch_ids> and '?'
     * placeholders.
     */
    private final String latestInMainBranchWhere;

    private final String matchingRevisionWhere;

    private final String latestInChildBranchWhere;

    private final String matchingRevisionOnBranchWhere;

    /**
     * Constructor that generates the full SELECT query string from the underlying persister hierarchy.
     *
     * @param oneToManyVersionedPersister the persister for this loader
     */
    public OneToManyVersionedLoader(OneToManyVersionedPersister oneToManyVersionedPersister, int batchSize, SessionFactoryImplementor factory,
            LoadQueryInfluencers loadQueryInfluencers) {
        super(oneToManyVersionedPersister, factory, loadQueryInfluencers);

        // The main-branch walker is built first because only it reports its where string, and that
        // string fixes the cut point for all four walkers.
        OneToManyLatestInMainBranchJoinWalker mainWalker = new OneToManyLatestInMainBranchJoinWalker(oneToManyVersionedPersister, batchSize,
                null, factory, loadQueryInfluencers);
        String walkerSql = mainWalker.getSQLString();
        // The exact where text must appear in the generated SQL. If the text is changed while the
        // statement is composed, construction fails here.
        int index = walkerSql.indexOf(mainWalker.getWhereString());
        if (index < 0) {
            throw new IllegalStateException(MessageFormat.format("No match for where string \"{0}\" in \"{1}\"", mainWalker.getWhereString(),
                    walkerSql));
        }
        this.selectClause = walkerSql.substring(0, index);
        latestInMainBranchWhere = new String(walkerSql.substring(index));
        initFromWalker(mainWalker);

        JoinWalker walker = new OneToManyMatchingRevisionJoinWalker(oneToManyVersionedPersister, batchSize, null, factory, loadQueryInfluencers);
        walkerSql = walker.getSQLString();
        // The same index is reused to cut the other walkers' SQL, so each must share the exact
        // select prefix or the cut would land in the wrong place.
        if (!walkerSql.startsWith(selectClause)) {
            throw new IllegalStateException(MessageFormat.format("No match for select clause \"{0}\" in \"{1}\"", mainWalker.getWhereString(),
                    walkerSql));
        }
        this.matchingRevisionWhere = new String(walkerSql.substring(index));

        walker = new OneToManyLatestInChildBranchJoinWalker(oneToManyVersionedPersister, batchSize, null, factory, loadQueryInfluencers);
        walkerSql = walker.getSQLString();
        if (!walkerSql.startsWith(selectClause)) {
            throw new IllegalStateException(MessageFormat.format("No match for select clause \"{0}\" in \"{1}\"", mainWalker.getWhereString(),
                    walkerSql));
        }
        this.latestInChildBranchWhere = new String(walkerSql.substring(index));

        walker = new OneToManyMatchingRevisionOnBranchJoinWalker(oneToManyVersionedPersister, batchSize, null, factory, loadQueryInfluencers);
        walkerSql = walker.getSQLString();
        if (!walkerSql.startsWith(selectClause)) {
            throw new IllegalStateException(MessageFormat.format("No match for select clause \"{0}\" in \"{1}\"", mainWalker.getWhereString(),
                    walkerSql));
        }
        this.matchingRevisionOnBranchWhere = new String(walkerSql.substring(index));

        // Table-per-class SQL built over a 'union all' subselect needs its where clause moved into
        // each union member.
        containsUnion = selectClause.contains("union all");
        // The first entity persister must be the table-per-class versioned persister, or the cast
        // fails. Its subclass span sets the repeat count.
        setUnionWhereClauseRepeats(((VersionedDomainObjectTablePerClassPersister) getEntityPersisters()[0]).getSubclassSpan());

        postInstantiate();

        LOGGER.debug("Static select for one-to-many " + oneToManyVersionedPersister.getRole() + ": " + getSQLString());
    }

    @Override
    protected String preprocessSQL(String previousSql, QueryParameters parameters, Dialect dialect) throws HibernateException {
        // The batch size is the number of filtered positional parameters, and the first parameter
        // is taken as the identifier. For example, a single RevisionKey gives a batch size of 1.
        int batchSize = parameters.getFilteredPositionalParameterValues().length;
        Serializable id = (Serializable) parameters.getFilteredPositionalParameterValues()[0];
        String whereClause = getWhereClause(id, batchSize);

        String replacementSql = null;
        // For union SQL the prefix must end in ' where '. That ending is stripped so the where
        // clause can be placed inside each union table instead.
        if (containsUnion) {
            String lastWhere = " where ";
            if (!selectClause.endsWith(lastWhere)) {
                throw new IllegalStateException("Union select not parsed at where clause: " + selectClause);
            }
            String mainUnion = selectClause.substring(0, selectClause.length() - lastWhere.length());
            replacementSql = transferUnionWhereClauses(mainUnion, whereClause, true);
        }
        // Reached when there is no union, or when transferUnionWhereClauses found no 'from (' in
        // the where clause. The where clause is then simply appended to the prefix.
        if (replacementSql == null) {
            replacementSql = selectClause + whereClause;
        }

        return super.preprocessSQL(replacementSql, parameters, dialect);
    }

    String getWhereClause(Serializable id, int batchSize) {
        RevisionKey revisionKey = null;
        BranchHibernateEntity queryingBranch = null;
        RevisionHibernateEntity queryingRevision = null;
        // Any other id type leaves revision and branch null, which selects the latest main-branch
        // revision.
        if (id instanceof RevisionKey) {
            revisionKey = (RevisionKey) id;
            queryingBranch = revisionKey.getPersistentQueryingBranch();
            queryingRevision = revisionKey.getQueryingRevision();
        }
        String whereClause;
        // A querying revision takes precedence over a querying branch. The revision's own branch
        // decides between the main and on-branch matching clauses.
        if (queryingRevision != null) {
            if (queryingRevision.getBranch().isMainBranch()) {
                whereClause = matchingRevisionWhere;
            } else {
                whereClause = matchingRevisionOnBranchWhere;
            }
        } else if (queryingBranch == null || queryingBranch.isMainBranch()) {
            // Used when there is no querying branch, or when it is the main branch.
            whereClause = latestInMainBranchWhere;
        } else {
            whereClause = latestInChildBranchWhere;
        }

        // This removes the 'and alias.DELETED=?' text that whereMatchingRevisionString appends.
        // The latest-in-main-branch clause has no such text, so there the replace changes nothing.
        if (revisionKey != null && revisionKey.includeDeleted()) {
            // Override where and remove deleted condition
            whereClause = whereClause.replace("and " + getAlias() + ".DELETED=?", "");
        }

        // Applied last, so it sees the clause after any DELETED removal.
        whereClause = VersionedEntityLoader.addBatchSizeParameters(whereClause, batchSize);
        return whereClause;
    }

    /**
     * This is the alias of the root table in the loaded SQL, which is needed to build the exact
     * DELETED condition text.
     */
    String getAlias() {
        return getAliases()[0];
    }

    /**
     * Moves the where clause into each table of the union subselect in the select clause. Returns null if the where
     * clause has no "from (" subselect.
     */
    static String transferUnionWhereClauses(String selectJoinClause, String whereClause, boolean renumberAlias) {
        String tmpSelectJoinClause = selectJoinClause;
        String tmpWhereClause = whereClause;
        // The first 'from (' subselect in the where clause serves as the template. Without one
        // there is no union to push into, and null tells the caller to append instead.
        int fromIndex = tmpWhereClause.indexOf("from (");
        if (fromIndex < 0) {
            return null;
        }

        // The first ')' after 'from (' is taken as the end of the subselect, so the subselect text
        // must contain no ')' of its own.
        int nextBracket = tmpWhereClause.indexOf(')', fromIndex);
        if (nextBracket < 0) {
            throw new IllegalStateException("Where clause has no closing bracket in \"from (...)\": " + tmpWhereClause);
        }

        String tablePlaceHolder = "{TABLE}";
        // Keeping fromIndex + 5 retains 'from ' and drops the '(' and everything up to the
        // bracket. For example, 'from (select ... union all select ... ) y1_' becomes 'from
        // {TABLE} y1_'.
        tmpWhereClause = tmpWhereClause.substring(0, fromIndex + 5) + tablePlaceHolder + tmpWhereClause.substring(nextBracket + 1);

        // The where clause starts with 'alias.column', so the text before the first dot is the
        // outer alias. For example, 'x0_.OBJECT_ID=...' yields 'x0_'.
        int firstDot = tmpWhereClause.indexOf('.');
        if (firstDot < 0) {
            throw new IllegalStateException("Where clause has no alias at start: " + tmpWhereClause);
        }

        // Get the union prefix with alias used for all normal fields. This is also the name of the main table.
        String individualTableAlias = tmpWhereClause.substring(0, firstDot);

        // Any further 'from (' subselects are reduced to 'from {TABLE}' the same way. Each search
        // starts past the previous replacement.
        for (fromIndex = tmpWhereClause.indexOf("from (", fromIndex + 5); fromIndex > 0; fromIndex = tmpWhereClause.indexOf("from (",
                fromIndex + 5)) {
            nextBracket = tmpWhereClause.indexOf(')', fromIndex);
            tmpWhereClause = tmpWhereClause.substring(0, fromIndex + 5) + tablePlaceHolder + tmpWhereClause.substring(nextBracket + 1);
        }

        if (renumberAlias) {
            // This is a plain text replacement of every '0_' in both the clause and the alias. For
            // example, 'x0_' becomes 'x2_', and any other '0_' substring changes too.
            tmpWhereClause = tmpWhereClause.replace("0_", "2_");
            individualTableAlias = individualTableAlias.replace("0_", "2_");
        } else {
            tmpWhereClause = updateTableAlias(individualTableAlias, tmpWhereClause);
        }

        String spaceFromSpace = " from ";
        // Walks each ' from ' in the select prefix to find the plain table names inside the union.
        for (fromIndex = tmpSelectJoinClause.indexOf(spaceFromSpace); fromIndex >= 0; fromIndex = tmpSelectJoinClause.indexOf(spaceFromSpace,
                fromIndex + 1)) {
            int afterFrom = fromIndex + spaceFromSpace.length();
            // ' from (' opens the union subselect itself, so it has no table name to attach a
            // where clause to.
            if (tmpSelectJoinClause.length() > afterFrom && tmpSelectJoinClause.charAt(afterFrom) == '(') {
                continue;
            }
            // The table name runs to the next space. A name at the very end of the text has no
            // trailing space and is skipped.
            int spaceIndex = tmpSelectJoinClause.indexOf(' ', afterFrom);
            if (spaceIndex < 0) {
                continue;
            }
            String individualTableName = tmpSelectJoinClause.substring(afterFrom, spaceIndex);
            // This is the alias, then ' where ', then the condition with {TABLE} set to this
            // table. For table A it gives 'x2_ where x2_.OBJECT_ID=<batch_ids> and ... from A
            // ...'.
            String extraWhere = individualTableAlias + " where " + tmpWhereClause.replace(tablePlaceHolder, individualTableName);
            int afterTableNameIndex = afterFrom + individualTableName.length();
            String afterTableName = tmpSelectJoinClause.substring(afterTableNameIndex);
            // Only a table that ends a union member, followed by ' union ' or the closing ' )',
            // gets the where clause. Other tables are left as they are.
            if (afterTableName.startsWith(" union ") || afterTableName.startsWith(" )")) {
                tmpSelectJoinClause = tmpSelectJoinClause.substring(0, afterTableNameIndex + 1) + extraWhere + afterTableName;
                // Skip past the inserted text so that its own ' from ' occurrences are not taken
                // as union tables and given another where clause.
                fromIndex = afterTableNameIndex + extraWhere.length();
            }
        }

        return tmpSelectJoinClause;
    }

    /**
     * Replaces the right-hand side of predicates that refer to the "0_" or "2_" alias with the OBJECT_ID column of the
     * given table alias. If no alias is given, it is taken from the last column before the first bracket.
     *
     * @param individualTableAlias alias to use, or null
     * @param whereClause the where clause to update
     * @return the updated where clause
     */
    static String updateTableAlias(String individualTableAlias, String whereClause) {
        String tmpWhereClause = whereClause;

        String tableAlias = individualTableAlias;
        // Without an alias, the one on the last column before the first '(' is used. For example,
        // 'a.X=1 and b.REVISION_ID=(select' gives 'b'. With no '(' the clause is returned
        // unchanged.
        if (tableAlias == null) {
            int indexOpenBracket = tmpWhereClause.indexOf("(");
            if (indexOpenBracket < 0) {
                return tmpWhereClause;
            }
            String lastColumnString = tmpWhereClause.substring(0, indexOpenBracket);
            int lastDot = lastColumnString.lastIndexOf('.');
            int spaceLastIndex = lastColumnString.lastIndexOf(" ", lastDot);
            tableAlias = lastColumnString.substring(spaceLastIndex + 1, lastDot);
        }
        String targetObjectId = tableAlias + "." + "OBJECT_ID";

        /*
         * replace "0_" and "2_" aliased columns by targetObjectId
         */
        tmpWhereClause = tmpWhereClause.replaceAll("([^ =]+=)[^ ]+0_\\.[^ ]+", "$1" + targetObjectId);
        // Each regex keeps 'lhs=' and replaces a right side whose token contains '0_.' or '2_.'.
        // For example, with alias b, 'y1_.OBJECT_ID=x0_.OBJECT_ID' becomes
        // 'y1_.OBJECT_ID=b.OBJECT_ID'. To match, at least one character must come before the '0_'
        // or '2_'.
        tmpWhereClause = tmpWhereClause.replaceAll("([^ =]+=)[^ ]+2_\\.[^ ]+", "$1" + targetObjectId);

        return tmpWhereClause;
    }
}
