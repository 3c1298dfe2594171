package com.veldetia.cose.security;

/**
 * Response returned when checking if a permission is permitted
 * by the set of user permissions.
 */
public enum PermissionResponse {

  /**
   * Request permission is permitted by the given user
   * permissions
   */
  PERMITTED,
  /**
   * Request Permission <i>may</i> be permitted by the given
   * user permissions.
   */
  MAYBE_PERMITTED,
  /**
   * Request Permission is not permitted by the given user
   * permissions
   */
  NOT_PERMITTED;

}
