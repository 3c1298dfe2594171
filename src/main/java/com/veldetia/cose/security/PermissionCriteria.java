package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.PermissionSyntaxException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.utils.COSEURLEncoder;
import com.veldetia.cose.utils.EqualityUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the permission search criteria and can be used to
 * build and parse permissionCriteria Strings.
 */
public class PermissionCriteria {

  /**
   * Syntax characters of the string form written by build().
   */
  protected static final char PART_SEPERATOR = '.';

  protected static final char CRITERIA_SEPERATOR = '&';

  protected static final char GROUPING_BEGIN_INDICATOR = '(';

  protected static final char GROUPING_END_INDICATOR = ')';

  protected static final char EQUALITY_OPERATOR = '=';

  protected static final char NON_EQUALITY_OPERATOR = '!';

  protected static final char CLASSNAME_BEGIN_INDICATOR = '[';

  protected static final char CLASSNAME_END_INDICATOR = ']';

  /**
   * Relation names, walked in order from the evaluated object.
   */
  private List<String> steps = new ArrayList<>();

  private Class<? extends DomainObject> classStep;

  /**
   * Keyed by attribute name, so adding the same name again replaces the earlier condition.
   * Insertion order fixes the order in build().
   */
  private Map<String, PermissionAttributeValue> attributeValues =
      new LinkedHashMap<>();

  private List<PermissionCriteria> extensions = new ArrayList<>();

  private PermissionRouteType routeType;

  /**
   * @return the current list of Steps in this
   *         PermissionCriteria
   */
  public List<String> getSteps() {
    // Returns the live list; CriteriaWalker takes subList views of it.
    return steps;
  }

  /**
   * Adds a Step to the ordered list of propertyName steps
   * that can be used in a permission search expression.
   * 
   * @param step
   *          the step to add
   * @return this PermissionCriteria
   */
  public PermissionCriteria step(String step) {
    steps.add(step);
    return this;
  }

  /**
   * @return the current ClassStep for this
   *         PermissionCriteria
   */
  public Class<? extends DomainObject> getClassStep() {
    return classStep;
  }

  /**
   * Adds a ClassStep, which contextualises the permission
   * search criteria.
   * 
   * @param domainClass
   *          the ClassStep
   */
  public void addClassStep(Class<? extends DomainObject> domainClass) {
    // Replaces any earlier class step. build() writes the class step only when there are no steps.
    classStep = domainClass;
  }

  /**
   * Adds an AttributeValue to the permission search expression
   * that can be used to compare all permissions to the
   * specified attribute name & value, and the comparison type.
   * 
   * @param attributeName
   *          the attribute name
   * @param attributeValue
   *          the value to search
   * @param comparisonType
   *          the type of comparison
   * @return this PermissionCriteria
   * @see #step(String)
   */
  public PermissionCriteria addAttributeValue(String attributeName,
      Object attributeValue,
      PermissionComparisonType comparisonType) {
    attributeValues.put(attributeName, new PermissionAttributeValue(
        attributeName, attributeValue, comparisonType));
    return this;
  }

  /**
   * @return the current AttributeValues for this
   *         PermissionCriteria
   */
  public Map<String, PermissionAttributeValue> getAttributeValues() {
    return attributeValues;
  }

  /**
   * Adds an AttributeValue to the permission search expression
   * that can be used to compare all permissions to the
   * specified attribute name & value, and the comparison type.
   * 
   * @param attributeValue
   *          the PermissionAttributeValue
   * @return this PermissionCriteria
   * @see #addAttributeValue(String, Object, PermissionComparisonType)
   */
  public PermissionCriteria addAttributeValue(
      PermissionAttributeValue attributeValue) {
    attributeValues.put(attributeValue.getAttributeName(),
        attributeValue);
    return this;
  }

  /**
   * @return the current list of PermissionCriteria Extensions
   *         for this PermissionCriteria
   */
  public List<PermissionCriteria> getExtensionCriteria() {
    return extensions;
  }

  /**
   * Adds a new PermissionCriteria to this
   * PermissionCriteria extension list.
   * 
   * @param permissionExpressionBuilder
   *          the extension PermissionCriteria
   * @return this PermissionCriteria
   */
  public PermissionCriteria addExtensionCriteria(
      PermissionCriteria permissionExpressionBuilder) {
    extensions.add(permissionExpressionBuilder);
    return this;
  }

  /**
   * @return the current PermissionRouteType for this
   *         PermissionCriteria
   */
  public PermissionRouteType getRouteType() {
    return routeType;
  }

  /**
   * Sets the {@link PermissionRouteType} for this
   * PermissionCriteria
   * 
   * @param permissionRouteType
   *          the permissionRouteType to set
   */
  public void setRouteType(PermissionRouteType permissionRouteType) {
    this.routeType = permissionRouteType;
  }

  /**
   * Steps and extensions compare in order. Attribute values compare as a map, so the order they
   * were added in does not matter.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof PermissionCriteria)) {
      return false;
    }
    PermissionCriteria otherValue =
        (PermissionCriteria) obj;

    if (!EqualityUtils.isListEqualsWithOrder(steps,
        otherValue.steps)) {
      return false;
    }
    if (!EqualityUtils.nullSafeEquals(classStep,
        otherValue.classStep)) {
      return false;
    }
    if (!attributeValues.equals(otherValue.attributeValues)) {
      return false;
    }
    if (!EqualityUtils.isListEqualsWithOrder(extensions,
        otherValue.extensions)) {
      return false;
    }
    if (!EqualityUtils.nullSafeEquals(routeType,
        otherValue.routeType)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 5;
    hash = 31 * hash
        + (this.steps == null ? 0 : this.steps.hashCode());
    hash = 31 * hash
        + (this.classStep == null ? 0 : this.classStep.hashCode());
    hash = 31 * hash + (this.attributeValues == null ? 0
        : this.attributeValues.hashCode());
    hash = 31 * hash + (this.extensions == null ? 0
        : this.extensions.hashCode());
    hash = 31 * hash + (this.routeType == null ? 0
        : this.routeType.hashCode());
    return hash;
  }

  /**
   * Prepares a String representation of the permission search
   * expression such that it can be parsed and used to filter
   * permissions for a user.
   * 
   * @return the String
   */
  public String build() {
    // Writes an optional route symbol and '.', then each step followed by '.', or "[className]."
    // when there are no steps, then the conditions. Steps a, b with x=1 give "a.b.x=1"; adding
    // y!=2 gives "a.b.(x=1&y!=2)".
    StringBuilder sb = new StringBuilder();

    prefixRouteType(sb, routeType);

    if (!steps.isEmpty()) {
      appendSteps(sb);
    } else if (classStep != null) {
      appendClass(sb);
    }
    appendAttributesAndExtensions(sb);

    return sb.toString();
  }

  private void prefixRouteType(StringBuilder sb,
      PermissionRouteType routeType) {
    // A route type needs a target to search for, which is either the class step or the first step.
    if (routeType != null) {
      sb.append(routeType.getSymbol()).append(PART_SEPERATOR);
      if (steps.isEmpty() && classStep == null) {
        throw new PermissionSyntaxException(
            "Must specify Steps or a ClassStep to use Permission Route Type: "
                + routeType.getSymbol());
      }
    }
  }

  private void appendSteps(StringBuilder sb) {
    for (String step : steps) {
      sb.append(step);
      sb.append(PART_SEPERATOR);
    }
  }

  private void appendClass(StringBuilder sb) {
    sb.append('[');
    sb.append(classStep.getName());
    sb.append(']');
    sb.append(PART_SEPERATOR);
  }

  private void appendAttributesAndExtensions(StringBuilder sb) {
    // Brackets appear only when more than one condition (attributes plus extensions) is joined. A
    // single condition stays bare, and none writes nothing.
    boolean requiresBrackets =
        (attributeValues.size() + extensions.size() > 1);

    if (requiresBrackets) {
      sb.append(GROUPING_BEGIN_INDICATOR);
    }
    // requiredAnd stays null until the first item is written, so '&' goes only between items. It
    // is shared by attributes and extensions.
    String requiredAnd = null;
    for (PermissionAttributeValue criteria : attributeValues
        .values()) {
      if (requiredAnd == null) {
        requiredAnd = String.valueOf(CRITERIA_SEPERATOR);
      } else {
        sb.append(requiredAnd);
      }
      sb.append(COSEURLEncoder.encodeURLValue(criteria.getAttributeName(),
          true));
      if (criteria.getComparisonType() == PermissionComparisonType.EQUALS) {
        sb.append(EQUALITY_OPERATOR);
      } else {
        // Any comparison type other than EQUALS is written as "!=".
        sb.append(NON_EQUALITY_OPERATOR).append(EQUALITY_OPERATOR);
      }
      sb.append(COSEURLEncoder.encodeURLValue(criteria.getAttributeValue(),
          true));
    }
    for (PermissionCriteria expression : extensions) {
      if (requiredAnd == null) {
        requiredAnd = String.valueOf(CRITERIA_SEPERATOR);
      } else {
        sb.append(requiredAnd);
      }
      // Each extension is built in full with its own route prefix, steps and brackets, inline.
      sb.append(expression.build());
    }
    if (requiresBrackets) {
      sb.append(GROUPING_END_INDICATOR);
    }
  }

  /**
   * Parses a list of permission criteria strings and
   * translates them into the model classes that are mapped to
   * those class names using the provided realm model.
   * 
   * @param realm
   *          the realm to use for cached model information
   * @param permissionStrings
   *          the String representation of the PermissionCriteria
   * @return the parsed PermissionCriteria
   */
  public static List<PermissionCriteria> parsePermissionString(
      COSERealm realm, List<String> permissionStrings) {
    // An empty input gives a new empty list. Each string is otherwise parsed independently, in
    // order.
    if (permissionStrings.isEmpty()) {
      return new ArrayList<>();
    }
    List<PermissionCriteria> parsedPermissions = new ArrayList<>();
    for (String permissionString : permissionStrings) {
      parsedPermissions.add(PermissionCriteria.parse(realm, permissionString));
    }
    return parsedPermissions;
  }

  private static PermissionCriteria parse(COSERealm realm,
      String permissionString) {
    return new PermissionCriteriaParser(permissionString, realm).getResult();
  }

}
