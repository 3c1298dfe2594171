package com.veldetia.cose.hibernate;

import java.sql.Types;

public class Oracle10gDialect extends org.hibernate.dialect.Oracle10gDialect {
	/**
	 * Constructor adding new functions to the class.
	 */
	public Oracle10gDialect() {
		super();
		// Float and double columns use Oracle's IEEE binary types rather than the parent dialect's
		// mapping.
		this.registerColumnType(Types.FLOAT, "BINARY_FLOAT");
		this.registerColumnType(Types.DOUBLE, "BINARY_DOUBLE");
	}

	/**
	 * Get add foreign key constraint.
	 * 
	 * @see org.hibernate.dialect.Dialect#getAddForeignKeyConstraintString(java.lang.String, java.lang.String[],
	 *      java.lang.String, java.lang.String[], boolean)
	 */
	@Override
	public String getAddForeignKeyConstraintString(String constraintName, String[] foreignKey, String referencedTable, String[] primaryKey,
			boolean referencesPrimaryKey) {
		String constraintNameResult = constraintName;
		// shorten constraint names longer than the maximum alias length to a hash based name
		if (constraintNameResult.length() > getMaxAliasLength()) {
			// Example: a 40 character name becomes "FK" plus the absolute hash, such as
			// FK123456789, which fits the limit.
			int hash = constraintNameResult.hashCode();
			if (hash < 0) {
				hash = -hash;
			}
			constraintNameResult = "FK" + hash;
		}

		return super.getAddForeignKeyConstraintString(constraintNameResult, foreignKey, referencedTable, primaryKey, referencesPrimaryKey);
	}

	/**
	 * Gets the cast type name. - removes parenthesis and (n) notation.
	 * 
	 * @see org.hibernate.dialect.Dialect#getCastTypeName(int)
	 */
	@Override
	public String getCastTypeName(int code) {
		String castTypeName = super.getCastTypeName(code);
		// Example: number(19,0) becomes number.
		int loc = castTypeName.indexOf('(');
		if (loc > -1) {
			castTypeName = castTypeName.substring(0, loc);
		}
		return castTypeName;
	}

	@Override
	public int getMaxAliasLength() {
		// Oracle's 30 character identifier limit; it also decides which foreign key names get
		// shortened.
		return 30;
	}

	/**
	 * Get create sequence string.
	 * 
	 * @see org.hibernate.dialect.Dialect#getCreateSequenceString(java.lang.String)
	 */
	public String getCreateSequenceString(String sequenceName) {
		// The order keyword makes Oracle issue values in request order.
		return "create sequence " + sequenceName + " order";
	}

	/**
	 * Get Add Primary key constraint string.
	 * 
	 * @see org.hibernate.dialect.Dialect#getAddPrimaryKeyConstraintString(java.lang.String)
	 */
	public String getAddPrimaryKeyConstraintString(String constraintName) {
		return "constraint " + constraintName + " primary key ";
	}

}
