/*
 * Routes HQL compilation through COSEQueryTranslator by handing Hibernate's AST translator factory
 * a COSEQueryTranslator for both ordinary queries and collection filters.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import java.util.Map;

import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.hql.FilterTranslator;
import org.hibernate.hql.QueryTranslator;
import org.hibernate.hql.ast.ASTQueryTranslatorFactory;

public class COSEQueryTranslatorFactory extends ASTQueryTranslatorFactory {
  @Override
  public QueryTranslator createQueryTranslator(String queryIdentifier, String queryString, Map filters, SessionFactoryImplementor factory) {
    return new COSEQueryTranslator(queryIdentifier, queryString, filters, factory);
  }

  @Override
  public FilterTranslator createFilterTranslator(String queryIdentifier, String queryString, Map filters, SessionFactoryImplementor factory) {
    // Filters get the same class as queries, so COSEQueryTranslator has to be usable as a
    // FilterTranslator as well as a QueryTranslator.
    return new COSEQueryTranslator(queryIdentifier, queryString, filters, factory);
  }
}
