/*
 * Supplies positional placeholders for the revision subselect; the level number is ignored, so
 * values must be bound in the order the placeholders appear.
 */
package com.veldetia.cose.hibernate.versions.persistence;

public class HibernatePositionalParametersRevisionSubselect extends HibernateRevisionSubselect {
  @Override
  protected String branchParameter(int levelNo)  {    
    return "?";
  }

  @Override
  protected String revisionParameter(int levelNo) {    
    return "?";
  }
}
