package com.veldetia.cose.security;

import com.veldetia.cose.exceptions.COSERuntimeException;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility for generating permission strings.
 * Each String returned from the {@link #toString()}
 * method will be in the following format: <br>
 * {@code [type]:[actions]:[object]}
 */
public class PermissionBuilder {

  /**
   * The value for the object section of the permission
   * if all objects should be included.
   */
  public static final String OBJECT = "object";

  private String type;

  /**
   * A HashSet, so duplicate actions collapse and the joined order is not insertion order.
   */
  private Set<String> actions = new HashSet<>();

  private String instance;

  /**
   * Constructor where permission type is predefined. Use
   * {@link #newBuilderFromPermissionString(String)} to generate a
   * PermissionBuilder for a full permission string.
   * 
   * @param type
   *          the permission type
   */
  public PermissionBuilder(String type) {
    this.type = type;
  }

  /**
   * Adds the provided action for adding to the permission
   * string.
   * 
   * @param action
   *          the action to add
   * @return this builder
   */
  public PermissionBuilder addAction(String action) {
    actions.add(action);
    return this;
  }

  /**
   * Adds the provided {@link PermissionAction} for adding to
   * the permission string.
   * 
   * @param action
   *          the action to add
   * @return this builder
   */
  public PermissionBuilder addAction(PermissionAction action) {
    actions.add(action.toString());
    return this;
  }

  /**
   * Sets the object section portion of the permission. Use the
   * constant {@value #OBJECT} to set to a wildcard value.
   * 
   * @param instance
   *          the object section of the permission
   * @return this builder
   */
  public PermissionBuilder setInstance(String instance) {
    this.instance = instance;
    return this;
  }

  /**
   * @return the current permission string generated from the
   *         builder
   */
  @Override
  @SuppressWarnings("nls")
  public String toString() {
    StringBuilder sb = new StringBuilder(type).append(":");

    sb.append(getActionsString()).append(":");
    // A null instance is written as "null"; an empty action set gives "type::instance".
    sb.append(instance);
    return sb.toString();
  }

  /**
   * Retrieves the type section of the permission.
   * 
   * @return the builder type
   */
  public String getType() {
    return type;
  }

  /**
   * Retrieves the set of actions for the permission.
   * 
   * @return the actions
   */
  public Set<String> getActions() {
    // Returns the live set, so changes made through it alter later strings.
    return actions;
  }

  /**
   * @return The actions for insertion into a Permission string
   */
  @SuppressWarnings("nls")
  public String getActionsString() {
    // Strips the brackets and ", " separators of the set's toString, so {read, write} gives
    // "[read, write]" and then "read,write". Action names holding these characters are altered as
    // well.
    return actions.toString().replace("[", "")
        .replace("]", "")
        .replace(", ", ",");
  }

  /**
   * @return the instance for this permission
   */
  public String getInstance() {
    return instance;
  }

  /**
   * Creates a PermissionBuilder for the supplied
   * permissionString.
   * <br>
   * <br>
   * <b>Note:</b> The permission string MUST be in the following
   * format: <br>
   * type:actions:instance
   * 
   * @param permissionString
   *          a String made up of 3 parts that represents a
   *          valid permission String.
   * @return a new PermissionBuilder representing the supplied
   *         permission
   */
  public static PermissionBuilder newBuilderFromPermissionString(
      String permissionString) {
    if (permissionString == null) {
      throw new COSERuntimeException(
          "Cannot create PermissionBuilder with null permissionString");
    }
    // split drops trailing empty parts, so "t:a:" yields two parts and is rejected, while "t::i"
    // passes; extra colons also fail the count.
    String[] permSplit = permissionString.split(":");
    if (permSplit.length != 3) {
      throw new COSERuntimeException(
          "Invalid permission String, expected 3 parts: " + permissionString);
    }
    PermissionBuilder builder = new PermissionBuilder(permSplit[0]);
    // An empty action section splits into one empty string, which is added as an action.
    String[] actionSplit = permSplit[1].split(",");
    for (String action : actionSplit) {
      builder.addAction(action);
    }
    builder.setInstance(permSplit[2]);
    return builder;
  }

}
