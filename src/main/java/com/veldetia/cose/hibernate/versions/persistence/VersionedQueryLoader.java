package com.veldetia.cose.hibernate.versions.persistence;

import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.QueryParameters;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.hql.ast.QueryTranslatorImpl;
import org.hibernate.hql.ast.tree.SelectClause;
import org.hibernate.loader.hql.QueryLoader;

public class VersionedQueryLoader extends QueryLoader {

    /**
     * Construct a query loader
     *
     * @param queryTranslator The query translator that is the delegator.
     * @param factory         The factory from which this loader is constructed.
     * @param selectClause    The AST representing the select clause for this loader.
     */
    public VersionedQueryLoader(QueryTranslatorImpl queryTranslator, SessionFactoryImplementor factory, SelectClause selectClause) {
        super(queryTranslator, factory, selectClause);
    }

    @Override
    protected String preprocessSQL(String sql, QueryParameters parameters, Dialect dialect) throws HibernateException {
        String sql2 = sql;
        if (sql2.contains("count(distinct")) {
            String sql3 = sql2;
            // change: select count(distinct a, b, c) m from (...) => select count(*) m from (select distinct a, b, c from (...))

            int startDistinct = sql3.indexOf("distinct");
            // The offset 5 skips "count", so the search starts at the opening parenthesis of
            // count( and returns its matching closing parenthesis.
            int endDistinctParenthesis = matchingParenthesis(sql3, sql3.indexOf("count(distinct") + 5);
            int distinctSecondParam = sql3.indexOf(",", startDistinct);
            // Only a comma inside the count parentheses triggers the rewrite, so count(distinct x)
            // is left alone. If no closing parenthesis is found (-1), this test is false and the
            // SQL is unchanged.
            if (distinctSecondParam > 0 && distinctSecondParam < endDistinctParenthesis) {
                int startFrom = sql3.indexOf(" from ", endDistinctParenthesis) + 1;
                // The text between ")" and " from" is kept, e.g. " m" for the alias.
                String as = sql3.substring(endDistinctParenthesis + 1, startFrom - 1);
                // "select count(distinct a, b) m from t" becomes "select count(*)  m from (select
                // distinct a, b from t)".
                sql2 = "select count(*) " + as + " from (select " + sql3.substring(startDistinct, endDistinctParenthesis) + " "
                        + sql3.substring(startFrom, sql3.length()) + ")";
            }
        }
        return super.preprocessSQL(sql2, parameters, dialect);
    }

    /**
     * Returns the index of the ")" that closes the "(" at open, or -1 if it is never closed.
     */
    private static int matchingParenthesis(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }



}
