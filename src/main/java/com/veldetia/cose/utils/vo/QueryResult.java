package com.veldetia.cose.utils.vo;

import java.io.Serializable;
import java.util.List;

import com.veldetia.cose.model.DomainObject;
import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * One page of the results of a query, with the total count of matching objects
 * (-1 unless the query mode asked for the count)
 */
@FlexEntity
public class QueryResult<T extends DomainObject> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 unless a count is set, so check for it before using the value as a size or page
	 * count.
	 */
	private int totalCount = -1;
	private int startIndex;
	private List<T> list;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
