/*
 * Lists the value types an attribute can be declared with, from primitives and dates to
 * large-object and embedded kinds.
 */
package com.veldetia.cose.model;

import com.veldetia.ria.server.api.annotations.FlexEnum;

@FlexEnum
public enum AttributeDefinedType {
    CHAR,
    INT,
    LONG,
    FLOAT,
    INTEGER,
    STRING,
    BOOLEAN,
    DOUBLE,
    BYTE,
    SHORT,
    NUMBER,
    DATE,
    TIME,
    TIMESTAMP,
    COSEBLOB,
	COSECLOB,
	BIGINTEGER,
    EMBEDDED
}
