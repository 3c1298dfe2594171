package com.veldetia.cose.versions;

/**
 * Defines different possible discrepancy handling modes.
 *
 */
public enum DiscrepancyMode {

  /**
   * SINGLE_BRANCH disables all four features and FULL enables all four.
   */
  SINGLE_BRANCH(false),
  /**
   * The argument order is branching, propagation, composite discrepancies, association
   * discrepancies. These three modes keep branching and propagation on and differ only in the last
   * two.
   */
  NO_RELATIONS(true, true, false, false),
  NO_COMPOSITE_RELATIONS(true, true, false, true),
  NO_ASSOCIATION_RELATIONS(true, true, true, false),
  FULL(true);

  /**
   * These fields are package-private and final, so each constant's values are fixed and other
   * classes in this package may read them directly.
   */
  final boolean branchingEnabled;
  final boolean propagateEnabled;
  final boolean compositeRelationshipDiscrepanciesEnabled;
  final boolean associationRelationshipDiscrepanciesEnabled;

  private DiscrepancyMode(boolean branchingEnabled,
      boolean propagateEnabled,
      boolean compositeRelationshipDiscrepanciesEnabled,
      boolean associationRelationshipDiscrepanciesEnabled) {
    this.branchingEnabled = branchingEnabled;
    this.propagateEnabled = propagateEnabled;
    this.compositeRelationshipDiscrepanciesEnabled = compositeRelationshipDiscrepanciesEnabled;
    this.associationRelationshipDiscrepanciesEnabled = associationRelationshipDiscrepanciesEnabled;
  }

  private DiscrepancyMode(boolean enableAllOrDisableAll) {
    // Passes the one flag to all four fields.
    this(enableAllOrDisableAll, enableAllOrDisableAll, enableAllOrDisableAll, enableAllOrDisableAll);
  }

  /**
   * Tells whether all branching features are enabled. See {@link DiscrepancyMode class description}.
   *
   * @return true if the branching feature is enabled
   */
  public boolean isBranchingEnabled() {
    return branchingEnabled;
  }

  /**
   * Tells whether the discrepancy propagation is enabled between branched relationships. See {@link DiscrepancyMode class description}.
   *
   * @return true if the propagation feature is enabled
   */
  public boolean isPropagateEnabled() {
    return propagateEnabled;
  }

  /**
   * Tells whether the discrepancies are allowed between branched composite relationships. See {@link DiscrepancyMode class description}.
   *
   * @return true if the feature is enabled
   */
  public boolean isCompositeRelationshipDiscrepanciesEnabled() {
    return compositeRelationshipDiscrepanciesEnabled;
  }

  /**
   * Tells whether the discrepancies are allowed between branched association relationships. See {@link DiscrepancyMode class description}.
   *
   * @return true if the feature is enabled
   */
  public boolean isAssociationRelationshipDiscrepanciesEnabled() {
    return associationRelationshipDiscrepanciesEnabled;
  }
}
