package com.veldetia.cose.security;

/**
 * Represents the set of comparisons available when using a
 * {@link PermissionAttributeValue}.
 */
public enum PermissionComparisonType {

  /**
   * True when a permission's attribute value
   * <i>equals</i> the expression value
   */
  EQUALS,
  /**
   * True when a permission's attribute value
   * <i>does not equal</i> the expression value
   */
  NOT_EQUALS;

}
