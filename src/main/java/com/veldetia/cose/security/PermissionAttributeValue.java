package com.veldetia.cose.security;

import com.veldetia.cose.utils.EqualityUtils;

/**
 * Contains details of a permission criteria required for a
 * permission attribute.
 */
public class PermissionAttributeValue {

  private final String attributeName;

  private final Object attributeValue;

  private final PermissionComparisonType comparisonType;

  /**
   * Constructor populating the final fields.
   * 
   * @param attributeName
   *          the name of the attribute
   * @param attributeValue
   *          the required value to compare against
   * @param permissionComparisonType
   *          the {@link PermissionComparisonType} for the attribute
   */
  public PermissionAttributeValue(String attributeName,
      Object attributeValue,
      PermissionComparisonType permissionComparisonType) {
    this.attributeName = attributeName;
    this.attributeValue = attributeValue;
    this.comparisonType = permissionComparisonType;
  }

  /**
   * @return the attribute name
   */
  public String getAttributeName() {
    return attributeName;
  }

  /**
   * @return the attribute value
   */
  public Object getAttributeValue() {
    return attributeValue;
  }

  /**
   * @return the comparison type
   */
  public PermissionComparisonType getComparisonType() {
    return comparisonType;
  }

  /**
   * Two values are equal only when name, value and comparison type all match, with null matching
   * null; the value's own equals decides the value check.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof PermissionAttributeValue)) {
      return false;
    }
    PermissionAttributeValue otherValue =
        (PermissionAttributeValue) obj;
    // The &= chain evaluates every comparison even after a mismatch; the outcome matches a
    // short-circuit and.
    boolean equality = true;
    // equality is false if any of the comparisons below fail
    equality &= EqualityUtils.nullSafeEquals(attributeName,
        otherValue.attributeName);
    equality &= EqualityUtils.nullSafeEquals(attributeValue,
        otherValue.attributeValue);
    equality &= EqualityUtils.nullSafeEquals(comparisonType,
        otherValue.comparisonType);
    return equality;
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields equals compares, so equal values hash alike; a null field adds 0,
    // and all fields null gives 5*31*31*31 = 148955.
    int hash = 5;
    hash = 31 * hash
        + (this.attributeName == null ? 0
            : this.attributeName.hashCode());
    hash = 31 * hash
        + (this.attributeValue == null ? 0
            : this.attributeValue.hashCode());
    hash = 31 * hash
        + (this.comparisonType == null ? 0
            : this.comparisonType.hashCode());
    return hash;
  }

}
