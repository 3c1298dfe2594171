/*
 * Compiles HQL through the stock QueryTranslatorImpl, then swaps the QueryLoader it built for a
 * VersionedQueryLoader, so both plain queries and collection-filter queries load through COSE's
 * loader. The swap writes the superclass's private queryLoader field by reflection and must run
 * after compile, since that field is filled during compilation.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import java.lang.reflect.Field;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.QueryException;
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
    * Passed to the loader built in useCOSEQueryLoader.
    */
   private final SessionFactoryImplementor factory;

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
      this.factory = factory;
   }

   @Override
   public void compile(final Map replacements, final boolean shallow) throws QueryException, MappingException
   {
      super.compile(replacements, shallow);
      // The swap happens only after super.compile returns, once the stock loader exists.
      useCOSEQueryLoader();
   }

   @Override
   public void compile(final String collectionRole, final Map replacements, final boolean shallow) throws QueryException, MappingException
   {
      super.compile(collectionRole, replacements, shallow);
      useCOSEQueryLoader();
   }

   /**
    * Stock Hibernate 3.6.10 has no createQueryLoader hook: doCompile() builds a QueryLoader into a private field,
    * which is replaced here by COSE's loader.
    */
   private synchronized void useCOSEQueryLoader()
   {
      try
      {
         final Field queryLoaderField = QueryTranslatorImpl.class.getDeclaredField("queryLoader");
         queryLoaderField.setAccessible(true);
         final Object queryLoader = queryLoaderField.get(this);
         // A null loader is left alone, and one already of COSE's type is not rebuilt, so repeated
         // compile calls replace it at most once.
         if (queryLoader != null && !(queryLoader instanceof VersionedQueryLoader))
         {
            queryLoaderField.set(this, createQueryLoader(this, factory, getSqlAST().getWalker().getSelectClause()));
         }
      }
      catch (ReflectiveOperationException e)
      {
         // Reflection failures surface as a HibernateException, so callers see an ordinary
         // Hibernate error.
         throw new HibernateException("Could not set the COSE query loader", e);
      }
   }

   /**
    * Subclasses can override this to supply a different loader; the loader built here receives
    * this translator and the select clause from the compiled AST.
    */
   protected QueryLoader createQueryLoader(final QueryTranslatorImpl queryTranslator,
         final SessionFactoryImplementor factory, final SelectClause selectClause)
   {
      return new VersionedQueryLoader(this, factory, selectClause);
   }
}
