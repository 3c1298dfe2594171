/*
 * Supplies named parameters for the revision subselect.
 */
package com.veldetia.cose.hibernate.versions.persistence;

public class HibernateNamedParametersRevisionSubselect extends HibernateRevisionSubselect {
  @Override
  protected String branchParameter(int levelNo) {
    return ":branch" + levelNo(levelNo);
  }

  @Override
  protected String revisionParameter(int levelNo) {
    return ":revision" + levelNo(levelNo);
  }
  
  /**
   * Levels below 2 get no suffix, so branchParameter(1) gives ":branch" while branchParameter(3)
   * gives ":branch3".
   */
  private String levelNo(int levelNo) {
    return levelNo >= 2 ? String.valueOf(levelNo) : "";
  }
}
