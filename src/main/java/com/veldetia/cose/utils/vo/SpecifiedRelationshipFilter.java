package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Specific filter base for BaseFilter transformations between relationship to other entities.
 */
@FlexEntity
public class SpecifiedRelationshipFilter extends RelationshipFilter {

  /**
   * Possible types of relationship filters
   */
  @FlexEnum
  public static enum RelationshipFilterType {
    NOT_EMPTY,
    IS_EMPTY,
    FILTERED {
      @Override
      public boolean isExpectingInnerFilters() {
        // Only FILTERED overrides the default, so it is the only type that expects inner filters.
        return true;
      }
    };

    /**
     * True only for FILTERED type.
     * @return whether the filter expects inner filters
     */
    public boolean isExpectingInnerFilters() {
      return false;
    }
  }

  private static final long serialVersionUID = 1L;

  /**
   * The dot is escaped because String.split takes a regular expression, and an unescaped dot would
   * match every character.
   */
  private static String STEP_SEPARATOR_REGEX = "\\.";

  private List<String> relationshipSteps;


  /**
   * Defaults to FILTERED. NOT_EMPTY and IS_EMPTY must be set through setFilterType.
   */
  private RelationshipFilterType filterType = RelationshipFilterType.FILTERED;

  /**
   * A single string resolves to this overload rather than the varargs one, so it is split on dots.
   */
  public SpecifiedRelationshipFilter(String relationshipName) {
    this.setRelationship(relationshipName);
  }

  public SpecifiedRelationshipFilter(String... relationshipSteps) {
    this.setRelationship(relationshipSteps);
  }

  /**
   * @return the relationship steps
   */
  public List<String> getRelationshipSteps() {
    return relationshipSteps;
  }

  /**
   * Sets the related relationship from a dot-separated path
   *
   */
  public void setRelationship(String relationshipName) {
    // For example, "owner.address" gives the steps [owner, address]. split drops trailing empty
    // steps, and a null name throws NullPointerException.
    String[] split = relationshipName.split(STEP_SEPARATOR_REGEX);
    setRelationship(split);
  }

  /**
   * Sets the related relationship
   *
   */
  public void setRelationship(String... relationshipSteps) {
    // Copied into a new ArrayList so the steps can grow or change without touching the caller's
    // array.
    this.relationshipSteps = new ArrayList<String>(Arrays.asList(relationshipSteps));
  }



  /**
   * Getter for the filter type
   * @return the relationship filter type
   */
  public RelationshipFilterType getFilterType() {
    return filterType;
  }

  /**
   * Setter for the filter type. The default is {@link RelationshipFilterType#FILTERED}. This needs to be set explicitly for NOT_EMPTY or IS_EMPTY.
   * @param filterType the type of the relationship filter used
   */
  public void setFilterType(RelationshipFilterType filterType) {
    this.filterType = filterType;
  }

}
