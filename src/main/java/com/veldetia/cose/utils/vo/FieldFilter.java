package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexEnum;

/**
 * Abstract base class of the {@link QueryFilter}s that compare one field of the queried objects.
 * The fieldname property must correspond to the java property name.
 */
@FlexEntity
public abstract class FieldFilter implements QueryFilter {

	private static final long serialVersionUID = 1L;

	/** How a filter of the deprecated filter list joins the ones before it */
	@FlexEnum
	public enum OPERATOR {
		AND, OR
	}

	private String fieldName;
	/**
	 * Defaults to false, so a filter without a value matches null fields unless this is set.
	 */
	private boolean notNull;
	/**
	 * Defaults to AND, so a filter whose operator is never set joins the filters before it with
	 * AND.
	 */
	private OPERATOR operator = OPERATOR.AND;

	public FieldFilter() {
	}

	public FieldFilter(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * @return whether a filter without a value matches fields that are not null, rather than null
	 */
	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public OPERATOR getOperator() {
		return operator;
	}

	public void setOperator(OPERATOR operator) {
		this.operator = operator;
	}
}
