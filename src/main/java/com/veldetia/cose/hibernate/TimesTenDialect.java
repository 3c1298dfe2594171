/*
 * Maps JDBC types to TimesTen column types and handles foreign-key constraint names that exceed
 * the 30-character alias limit. Names within the limit pass through unchanged; longer ones are
 * replaced by "FK" plus the absolute value of their hash code before Hibernate builds the
 * constraint SQL.
 */
package com.veldetia.cose.hibernate;

import java.sql.Types;

public class TimesTenDialect extends org.hibernate.dialect.TimesTenDialect
{
    public TimesTenDialect()
    {
        registerColumnType(Types.BIT, "TT_TINYINT");
        registerColumnType(Types.BIGINT, "TT_BIGINT");
        registerColumnType(Types.SMALLINT, "TT_SMALLINT");
        registerColumnType(Types.TINYINT, "TT_TINYINT");

        registerColumnType(Types.INTEGER, "TT_INTEGER");

        registerColumnType(Types.CHAR, "CHAR(1)");
        // Hibernate replaces $l with the column's declared length, whereas CHAR above has no
        // placeholder and is always one character.
        registerColumnType(Types.VARCHAR, "VARCHAR2($l) INLINE");

        registerColumnType(Types.DATE, "TT_DATE");
        registerColumnType(Types.TIMESTAMP, "TT_TIMESTAMP");
        registerColumnType(Types.TIME, "TT_TIME");
        registerColumnType(Types.FLOAT, "BINARY_FLOAT");
        registerColumnType(Types.DOUBLE, "BINARY_DOUBLE");
    }

    @Override
    public String getAddForeignKeyConstraintString(final String constraintName, final String[] foreignKey, final String referencedTable, final String[] primaryKey, final boolean referencesPrimaryKey)
    {
        String contraintNameResult = constraintName;
        // Replace constraint names that are too long with a name derived from their hash code
        if (contraintNameResult.length() > getMaxAliasLength())
        {
            // For example, a 40-character name exceeds the limit and becomes "FK" plus its hash
            // digits, at most 13 characters in all. Equal names always get the same result.
            int hash = contraintNameResult.hashCode();
            if (hash < 0)
            {
                hash = -hash;
            }
            contraintNameResult = "FK" + hash;
        }
        return super.getAddForeignKeyConstraintString(contraintNameResult, foreignKey, referencedTable, primaryKey, referencesPrimaryKey);
    }

    @Override
    public boolean hasSelfReferentialForeignKeyBug()
    {
        return true;
    }

    @Override
    public int getMaxAliasLength()
    {
        return 30;
    }
}
