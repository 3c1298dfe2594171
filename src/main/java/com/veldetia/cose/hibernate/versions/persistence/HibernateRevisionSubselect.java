/*
 * Gives RevisionSubselect this mapping's property paths, leaving placeholder syntax to subclasses.
 */
package com.veldetia.cose.hibernate.versions.persistence;

/**
 * Property names used in the generated revision subselect.
 */
public abstract class HibernateRevisionSubselect extends RevisionSubselect {
  /**
   * objectId and revisionId are dotted paths into the revisionKey property, while branch and
   * latestInBranch are direct properties.
   */
  @Override
  public String objectId() {
    return "revisionKey.id";
  }

  @Override
  protected String branch() {
    return "branch";
  }

  @Override
  public String revisionId() {
    return "revisionKey.revision.id";
  }
  
  @Override
  protected String revisionIdAlias() {
    return "revisionId";
  }

  @Override
  protected String latestInBranch() {
    return "latestInBranch";
  }

  @Override
  protected String latestInBranchTrue() {
    return "0L";
  }
}
