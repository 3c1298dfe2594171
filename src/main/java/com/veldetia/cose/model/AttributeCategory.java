/*
 * Enumerates the kinds of attribute that an AttributeMetaData entry can describe.
 */
package com.veldetia.cose.model;

import com.veldetia.ria.server.api.annotations.FlexEnum;

@FlexEnum
public enum AttributeCategory {
    BASIC,
    EMBEDDED,
    DERIVED,
    COLLECTION,
    STATIC_ENUMERATION,
    DYNAMIC_ENUMERATION
}
