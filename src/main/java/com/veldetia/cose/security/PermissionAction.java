package com.veldetia.cose.security;

/**
 * The actions of an object permission. The {@link #toString()} value is used as the action part of a permission
 * string ({@code object:[action]:[class name]}).
 *
 * @see PermissionBuilder#addAction(PermissionAction)
 */
public enum PermissionAction {

    /**
     * Permission to read an object.
     */
    READ,
    /**
     * Permission to create (persist) a new object.
     */
    CREATE,
    /**
     * Permission to update an existing object.
     */
    UPDATE,
    /**
     * Permission to delete an object.
     */
    DELETE;

}
