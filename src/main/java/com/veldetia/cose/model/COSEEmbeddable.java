/*
 * Adds no members to UniqueKeyElement and acts only as a type marker.
 */
package com.veldetia.cose.model;

public interface COSEEmbeddable extends UniqueKeyElement {

}
