package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * Abstract base class of the {@link QueryFilter}s, such as {@link GroupFilter}.
 */
@FlexEntity
public abstract class Filter implements QueryFilter {

	/**
	 * Adds no members; subclasses carry the filter content.
	 */
	private static final long serialVersionUID = 1L;

}
