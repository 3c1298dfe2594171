package com.veldetia.cose.hibernate;

/**
 * Uses every 10g override unchanged, including the 30 character limit.
 */
public class Oracle12cDialect extends Oracle10gDialect {
	// 12c uses 10g
}
