package com.veldetia.cose.imp.model;

import com.dyuproject.protostuff.Tag;

import java.io.Serializable;

/**
 *  One value of an attribute of an import object, with the mime type of a LOB value.
 *
 */
public class ImportAttributeValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Tag numbers are the field numbers in the written stream. Renumbering one makes existing data
	 * read into the wrong field.
	 */
	@Tag(1)
	String value;

	@Tag(2)
	String mimeType;

	public ImportAttributeValue() {}

	public ImportAttributeValue(String value, String mimeType) {
		this.value = value;
		this.mimeType = mimeType;
	}

	public String getValue() {
		return value;
	}

	public String getMimeType() {
		return mimeType;
	}
}
