/*
 * Builds HQL fragments that restrict a query on a revisioned table to one revision per object.
 * insertRevisionFromClause splices in a derived table aliased tableAlias plus "Rev". For each
 * object id, that table selects the highest revision id that passes the branch filters.
 * appendRevisionWhereClause then appends the condition joining the main alias to that derived
 * table. Both calls must use the same alias, and the query must already contain the table name
 * followed by the alias.
 */
package com.veldetia.cose.hibernate.queries;

public class RevisionQueryHelper
{
    
    private static final String SUB = "Sub";
    private static final String REV = "Rev";

    private RevisionQueryHelper()
    {
        
    }

    public static void insertRevisionFromClause(StringBuilder query, String tableName, String tableAlias, int levels,
            boolean matchingRevision)
    {
        String subTableAlias = tableAlias + SUB;
        String revTableAlias = tableAlias + REV;
        StringBuilder fromClause = new StringBuilder();
        fromClause.append("(SELECT ").append(subTableAlias).append(".revisionKey.id AS object_id, MAX(").append(subTableAlias).append(".revisionKey.revision.id) AS revision_id FROM ").append(tableName).append(" ")
                .append(subTableAlias).append(" WHERE ");

        // With more than one level, the OR-ed branch conditions are wrapped in parentheses so they
        // stay a single WHERE condition.
        if (levels > 1)
        {
            fromClause.append("(");
        }
        for (int i = 1; i <= levels; i++)
        {
            if (i > 1)
            {
                fromClause.append(" OR ");
            }
            fromClause.append(subTableAlias).append(".").append("branch").append("=")
                    .append(branchParameter(i));
            fromClause.append(" AND ");
            // The first level filters on latestInBranch=0L instead of a revision bound, unless
            // matchingRevision is set. For example, levels 2, matchingRevision false and alias "o"
            // give "(oSub.branch=:branch AND oSub.latestInBranch=0L OR oSub.branch=:branch2 AND
            // oSub.revisionKey.revision.id<=:revision2)".
            if (i == 1 && !matchingRevision)
            {
                fromClause.append(subTableAlias).append(".").append("latestInBranch").append("=0L");
            }
            else
            {
                fromClause.append(subTableAlias).append(".revisionKey.revision.id<=").append(revisionParameter(i));
            }
        }
        if (levels > 1)
        {
            fromClause.append(")");
        }
        fromClause.append(" GROUP BY ").append(subTableAlias).append(".revisionKey.id) ");
        fromClause.append(revTableAlias);

        // The derived table goes right after the first occurrence of the table and alias text,
        // preceded by a comma, so it becomes an extra FROM entry.
        int index = query.indexOf(tableName + " " + tableAlias);
        index += (tableName + " " + tableAlias).length();
        query.insert(index, ", ");
        index += 2;
        query.insert(index, fromClause);
    }

    public static void appendRevisionWhereClause(StringBuilder query, String tableAlias)
    {
        String revTableAlias = tableAlias + REV;

        // Appends no leading AND, so the caller must place this where a condition is expected.
        query.append(tableAlias).append(".revisionKey.revision.id").append("=").append(revTableAlias)
                .append(".revision_id");
        query.append(" AND ").append(revTableAlias).append(".object_id").append("=").append(tableAlias)
                .append(".revisionKey.id");
    }

    private static String branchParameter(int level)
    {
        return ":branch" + levelNo(level);
    }

    private static String revisionParameter(int level)
    {
        return ":revision" + levelNo(level);
    }

    /**
     * Level 1 uses unsuffixed names such as :branch and :revision, while level 2 and above add the
     * number, e.g. :branch2.
     */
    private static String levelNo(int level)
    {
        if (level >= 2)
        {
            return String.valueOf(level);
        }
        return "";
    }
}
