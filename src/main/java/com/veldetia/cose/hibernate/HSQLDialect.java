/*
 * HSQL dialect that stores BIT columns as boolean and emits a cast null for BIGINT in select
 * clauses. Other types use the parent behaviour.
 */
package com.veldetia.cose.hibernate;

import java.sql.Types;

public class HSQLDialect extends org.hibernate.dialect.HSQLDialect {

	public HSQLDialect() {
		super();

		registerColumnType(Types.BIT, "boolean");
	}

	@Override
	public String getSelectClauseNullString(final int sqlType) {
		// Typed null for bigint columns
		if (sqlType == Types.BIGINT) {
			return "cast(null as bigint)";
		}
		return super.getSelectClauseNullString(sqlType);
	}
}
