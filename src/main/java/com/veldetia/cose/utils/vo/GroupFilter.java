package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Composes multiple {@link QueryFilter}s with a boolean relation.
 * The filters can be {@link FieldFilter}s, other {@link Filter}s or a combination of these. This enables the
 * creation of complex queries with arbitrary boolean combinations of filters on field values.
 */
@FlexEntity
public class GroupFilter extends Filter {

	private static final long serialVersionUID = 1L;

	@FlexEnum
	public enum GROUP_OPERATOR {

		/**
		 * toString returns the symbol, "&&" or "||", not the constant name.
		 */
		AND("&&"),
		OR("||"),
		;

		private final String operator;

		private GROUP_OPERATOR(String operator) {
			this.operator = operator;
		}

		@Override
		public String toString() {
			return operator;
		}
	}

	private GROUP_OPERATOR operator;

	/**
	 * Starts empty, so addInnerFilter works without an earlier setInnerFilters call. Groups may be
	 * nested to any depth, and the list allows duplicates.
	 */
	private List<QueryFilter> innerFilters = new ArrayList<QueryFilter>();

	public GroupFilter(GROUP_OPERATOR operator) {
		this.operator = operator;
	}

	/**
	 * Creates a filter containing the list of filters, combined with each other by the operator, which is either
	 * <b>AND</b> or <b>OR</b>. <br>
	 * The filters can be {@link FieldFilter}s or {@link GroupFilter}s (can also contain field filters or groups), which can
	 * lead to arbitrarily large composite filters, these may be needed to express very complex queries.
	 * 
	 * @param filters The filters which will be combined.
	 * @param operator The boolean operator for the combination.
	 * 
	 * @see FieldFilter
	 * @see GroupFilter
	 */
	public GroupFilter(GROUP_OPERATOR operator, QueryFilter... filters) {
		this.operator = operator;
		// Copies the array elements into this filter's own list, so later changes to the array
		// have no effect. A null array throws NullPointerException.
		innerFilters.addAll(Arrays.asList(filters));
	}

	/**
	 * {@link FieldFilter}s which will be used by the filter. The other filters also can be added beside
	 * {@link FieldFilter}s.
	 * 
	 * @return The list of {@link FieldFilter}s.
	 */
	public List<QueryFilter> getInnerFilters() {
		// Returns the live list; changes made by the caller change this filter.
		return innerFilters;
	}

	/**
	 * Sets {@link FieldFilter}s which will be used by the filter. The other filters also can be add instead of
	 * {@link FieldFilter}s.
	 * 
	 * @param queryFilterList The list of {@link FieldFilter}s.
	 */
	public void setInnerFilters(List<QueryFilter> queryFilterList) {
		// Keeps the given list itself, not a copy. Later addInnerFilter calls append to that list.
		this.innerFilters = queryFilterList;
	}

	/**
	 * Adds {@link FieldFilter} to the list of {@link FieldFilter}s which will be used by the filter. The other filters
	 * also
	 * can be added beside {@link FieldFilter}s.
	 * 
	 * @param queryFilter {@link FieldFilter} which has to be added.
	 */
	public void addInnerFilter(QueryFilter queryFilter) {
		this.innerFilters.add(queryFilter);
	}

	/**
	 * Return logical operator which combines the filters.
	 * 
	 * @return The logical operator which combines the filters.
	 */
	public GROUP_OPERATOR getOperator() {
		return operator;
	}

	/**
	 * Set logical operator which will be used as the operator of the filter.
	 * 
	 * @param operator The logical operator which will be used as the operator of the filter.
	 */
	public void setOperator(GROUP_OPERATOR operator) {
		this.operator = operator;
	}
}
