package com.veldetia.cose.hibernate;

/**
 * Oracle 11g dialect containing all changes from {@link Oracle10gDialect}.
 */
public class Oracle11gDialect extends Oracle10gDialect {
	// NOP
}
