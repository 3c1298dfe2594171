/*
 * Contract for producing the names of primary keys, foreign keys, unique keys and indexes from
 * Hibernate mapping objects; only the foreign-key method also receives the SQL dialect.
 */
package com.veldetia.cose.hibernate.utils;

import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UniqueKey;

public interface COSEDatabaseConstraintNameGenerator {

    String generatePrimaryKeyName(Table table);

    String generateForeignKeyName(Dialect dialect, ForeignKey foreignKey);

    String generateUniqueKeyName(Table table, UniqueKey uniqueKey);

    String generateIndexName(Index index);
}
