/*
 * DB2 dialect that maps BLOB, CLOB, NUMERIC with precision and scale, and FLOAT to the listed DB2
 * column types.
 */
package com.veldetia.cose.hibernate;

import java.sql.Types;

public class DB2Dialect extends org.hibernate.dialect.DB2Dialect {

    public DB2Dialect() {
        super();

        registerColumnType(Types.BLOB, "blob");
        registerColumnType(Types.CLOB, "clob");
        registerColumnType(Types.NUMERIC, "decimal($p,$s)");
        registerColumnType(Types.FLOAT, "double");
    }

}
