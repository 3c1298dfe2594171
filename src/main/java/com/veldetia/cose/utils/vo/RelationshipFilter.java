package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for filters which filter by relationships between entities.
 */
@FlexEntity
public abstract class RelationshipFilter extends Filter {
  private static final long serialVersionUID = 1L;

  
  // TODO: apply brackets around inner filters that are wrapped into groups if they are involved in an AND relationship 
  private List<QueryFilter> innerFilters;
  
  /**
   * Creates an instance.
   */
  public RelationshipFilter() {
    // Starts empty so addInnerFilter works on a new instance without any setup.
    this.innerFilters = new ArrayList<QueryFilter>();
  }
  
  /** Getter for the enclosed query filters. 
   * @return the enclosed query filters.
   */
  public List<QueryFilter> getInnerFilters() {
    return innerFilters;
  }  
  
  /** Setter to fill the list of inner (nested) {@link Filter}s e.g. {@link QueryFilter} 
   * @param queryFilters the inner filters
   * */
  public void setInnerFilters(List<QueryFilter> queryFilters) {
    // Replaces the list with the caller's own. Later addInnerFilter calls add to that list, and a
    // null or immutable list makes them throw.
    innerFilters = queryFilters;
  }
  
  /** Adds a one-level deep sub query filter to the relationship filters that allows for recursive query filters
   * @param queryFilter the queryFilter which will be added to the enclosed relationship filters list
   */ 
  public void addInnerFilter(QueryFilter queryFilter) {
    innerFilters.add(queryFilter);
  }

}
