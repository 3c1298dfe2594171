package com.veldetia.cose.hibernate.versions.persistence;

import java.util.Map;

import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.hql.FilterTranslator;
import org.hibernate.hql.ast.QueryTranslatorImpl;
import org.hibernate.hql.ast.tree.SelectClause;
import org.hibernate.loader.hql.QueryLoader;

/**
 * QueryTranslator implementation that is responsible for processing HQL queries for
 * versioned domain object.
 *
 */
public class COSEQueryTranslator extends QueryTranslatorImpl implements FilterTranslator
{
   /**
    * Constructor.
    *
    * @param queryIdentifier queryIdentifier
    * @param query           query
    * @param enabledFilters  enabledFilters
    * @param factory         factory
    */
   public COSEQueryTranslator(final String queryIdentifier, final String query, final Map enabledFilters, final SessionFactoryImplementor factory)
   {
      super(queryIdentifier, query, enabledFilters, factory);
   }

   @Override
   protected QueryLoader createQueryLoader(final QueryTranslatorImpl queryTranslator,
         final SessionFactoryImplementor factory, final SelectClause selectClause)
   {
      return new VersionedQueryLoader(this, factory, selectClause);
   }
}
