package com.veldetia.cose.imp.model;

import java.io.Serializable;

/**
 * Marker interface for serializable import items.
 *
 */
public interface SerializableImportItem extends Serializable 
{

}
