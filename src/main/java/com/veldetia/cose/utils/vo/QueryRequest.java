package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Represents a request that contains a filter and an optional object count.
 * Should correspond to the QueryRequest class on the flex-side.
 * 
 */
@XmlRootElement(name="QueryRequest")
@FlexEntity
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryRequest  implements Serializable {

  /**
   * Needed because the class is Serializable; changing it makes previously serialized instances
   * unreadable.
   */
  private static final long serialVersionUID = 1L;
  /** XML of a blank/empty sort */
  public static final String BLANK_SORT_XML =
      "<tns:sort xmlns:tns=\"http://www.veldetia.com/ria/server/util/sort\"><tns:fields/></tns:sort>";

  @FlexEnum
  public static enum QueryMode {
    /**
     * COUNT_ONLY fetches only the count, QUERY_ONLY only the results and QUERY_AND_COUNT both, as
     * getQueryMode describes.
     */
    COUNT_ONLY, QUERY_ONLY, QUERY_AND_COUNT
  };

  /** To be used for setting (reset) Filters using empty Filter Lists  */
  @Deprecated
  public static final List<FieldFilter> BLANK_FIELD_FILTERS = Collections.emptyList();
  /** To be used for setting (reset) Filters using empty Filter Lists  */
  public static final List<QueryFilter> BLANK_QUERY_FIELD_FILTERS = Collections.emptyList();
  
  @Deprecated
  @XmlElementWrapper(name = "Filters")
  @XmlElements({ 
    // Each listed subclass is written under its own element name inside Filters. A FieldFilter
    // subclass with no entry here, such as ShortFieldFilter, has no element name in this list.
    @XmlElement(name = "StringFieldFilter", type = StringFieldFilter.class),
    @XmlElement(name = "DateFieldFilter",   type = DateFieldFilter.class),
    @XmlElement(name = "NumericFieldFilter",   type = NumericFieldFilter.class),
    @XmlElement(name = "EnumeratedFieldFilter",   type = EnumeratedFieldFilter.class),
    @XmlElement(name = "BooleanFieldFilter",   type = BooleanFieldFilter.class),
    @XmlElement(name = "CharFieldFilter",   type = CharFieldFilter.class),
    @XmlElement(name = "BigIntegerFieldFilter",   type = BigIntegerFieldFilter.class)
    })
  private List<FieldFilter> filterList;  
  private List<QueryFilter> queryFilterList;
  
  private String sortXml;
  
  /**
   * Defaults to fetching results and count together. The no-argument constructor keeps this
   * default.
   */
  private QueryMode queryMode = QueryMode.QUERY_AND_COUNT;

  /**
   * Marked both XmlTransient and transient, so related objects are carried neither in XML nor in
   * Java serialization. After either round trip this field is null.
   */
  @XmlTransient
  private transient List<RelatedObject<?>> relatedObjects;


  /**
   * Creates an empty instance.
   * Note - filterList and queryFilterList are left empty.
   */
  public QueryRequest() {
    // Both lists start empty and growable, so addFiltersToGroup can add to a new instance straight
    // away.
    filterList = new ArrayList<FieldFilter>();
    queryFilterList = new ArrayList<QueryFilter>();
  }
  
  
  /** Gets the filter list for object query.
   * @return the filter list
   * @deprecated The FieldFilters-based QueryFilters will be replaced by the new e.g. {@link com.veldetia.cose.utils.vo.QueryRequest#queryFilterList}/{@link QueryFilter}-based one
  */
  @Deprecated
  public List<FieldFilter> getFilterList() {
    return filterList;
  }

  /** Gets the filter list for object query.
   * @return the query filter list
   */
  public List<QueryFilter> getQueryFilterList() {
    return queryFilterList;
  }
  
  /** Sets the filter list for object query.
   * @param filterList the new list of field-based filters
   * @deprecated The FieldFilters-based QueryFilters will be replaced by the new e.g. {@link com.veldetia.cose.utils.vo.QueryRequest#queryFilterList}/{@link QueryFilter}-based one
   */
  @Deprecated
  public void setFilterList(List<FieldFilter> filterList) {
    // Stores the caller's list itself, not a copy. Passing BLANK_FIELD_FILTERS leaves an immutable
    // list in place.
    this.filterList = filterList;
  }
  
  /** Sets the filter list for object query.
   * @param queryFilterList the new list of query filters
   */
  public void setQueryFilterList(List<QueryFilter> queryFilterList) {
    // Stores the caller's list itself. After BLANK_QUERY_FIELD_FILTERS is passed,
    // addFiltersToGroup throws UnsupportedOperationException because that list cannot grow. A null
    // list makes it throw NullPointerException.
    this.queryFilterList = queryFilterList;
  }

  
  /** Shortcut to package the input Filters into a {@link GroupFilter} then adding it to the {@link QueryRequest#queryFilterList}.
   * @param filters the filters to be packed into the {@link GroupFilter} that will be added to the {@link QueryRequest#queryFilterList}
   * @param andOrOperator the AND/OR operator for the group that each pair in the {@link GroupFilter} participates in 
   */
  public void addFiltersToGroup (GroupFilter.GROUP_OPERATOR andOrOperator, QueryFilter... filters) {
    
    // All given filters become one GroupFilter joined by andOrOperator, and that group is appended
    // as a single entry. With no filters, an empty group is still added.
    GroupFilter andOr = new GroupFilter(andOrOperator);
    andOr.getInnerFilters().addAll(Arrays.asList(filters));
    queryFilterList.add(andOr);
  }
  
  /**
   * @return the sortXml
   */
  public String getSortXml() {
    return sortXml;
  }

  /**
   * @param sortXml the sortXml to set
   */
  public void setSortXml(String sortXml) {
    this.sortXml = sortXml;
  }

  /**
   * Get related objects to be included in the filter
   * 
   * @return the related objects
   */
  public List<RelatedObject<?>> getRelatedObjects() {
    // Null until setRelatedObjects is called, because the constructor does not create this list.
    return relatedObjects;
  }

  /**
   * Set related objects to be included in the filter
   * 
   * @param relatedObjects the related objects to set
   */
  public void setRelatedObjects(List<RelatedObject<?>> relatedObjects) {
    this.relatedObjects = relatedObjects;
  }
  
  /**
   * Return the query mode used when fetching the results, either count,
   * query or both.
   * 
   * @return the query mode
   */
  public QueryMode getQueryMode() {
    return queryMode;
  }

  /**
   * Set the query mode used when fetching the results, either count,
   * query or both
   * 
   * @param queryMode the query mode
   */
  public void setQueryMode(QueryMode queryMode) {
    this.queryMode = queryMode;
  }


}
