package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * Matches the versioned objects whose revision was made by the given user, or by no user when the value is null
 */
@FlexEntity
public class ModifiedByUserFieldFilter extends FieldFilter {

	private static final long serialVersionUID = 1L;

	private String value;

	/**
	 * The value is fixed here; there is no setter and no no-argument constructor.
	 */
	public ModifiedByUserFieldFilter(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
