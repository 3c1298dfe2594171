package com.veldetia.cose.hibernate;

import java.sql.Types;

/**
 * An SQL dialect for TimesTen 11 that additionally registers the BLOB and CLOB column types.
 */
public class TimesTen11Dialect extends TimesTenDialect {

  public TimesTen11Dialect() {
    super();

    // Called after super(), so these override any parent mapping for these types.
    registerColumnType(Types.BLOB, "BLOB");
    registerColumnType(Types.CLOB, "CLOB");
  }
	
	
}
