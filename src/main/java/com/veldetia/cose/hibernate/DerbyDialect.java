/*
 * Derby dialect that fetches the next sequence value with a VALUES statement.
 */
package com.veldetia.cose.hibernate;

public class DerbyDialect extends org.hibernate.dialect.DerbyDialect {

	@Override
	public String getSequenceNextValString(String sequenceName) {
		return "values next value for " + sequenceName;
	}
}
