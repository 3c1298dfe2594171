/*
 * Unchecked exception that carries the PermissionBuilder values tied to a denied operation, so a
 * handler can read them back through getPermissions.
 */
package com.veldetia.cose.exceptions;

import com.veldetia.cose.security.PermissionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionDeniedException extends COSERuntimeException {

    private static final long serialVersionUID = 1L;

    private final List<PermissionBuilder> permissions;

    public PermissionDeniedException(String message, PermissionBuilder permission) {
        super(message);
        // Wraps the single value in a new mutable ArrayList, so the list always has one element,
        // which is null if null was passed.
        this.permissions = new ArrayList<PermissionBuilder>(Arrays.asList(permission));
    }

    public PermissionDeniedException(String message, Throwable cause, PermissionBuilder permission) {
        super(message, cause);
        this.permissions = new ArrayList<PermissionBuilder>(Arrays.asList(permission));
    }

    public PermissionDeniedException(String message, List<PermissionBuilder> permissions) {
        super(message);
        // Keeps the caller's list itself, not a copy, so later changes to it show through
        // getPermissions, and a null list stays null.
        this.permissions = permissions;
    }

    public PermissionDeniedException(String message, Throwable cause, List<PermissionBuilder> permissions) {
        super(message, cause);
        this.permissions = permissions;
    }

    public List<PermissionBuilder> getPermissions() {
        return permissions;
    }

}
