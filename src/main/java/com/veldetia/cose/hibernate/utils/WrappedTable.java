/*
 * Presents an existing Hibernate Table through a subclass whose overrides act on one inner table.
 * Names, schema and catalog, columns, keys, indexes, constraints and the create, drop, alter and
 * comment SQL all come from that inner object. Setters change it directly, so the wrapper and
 * every other holder of the inner table see the same state.
 */
package com.veldetia.cose.hibernate.utils;

import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.Mapping;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.KeyValue;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UniqueKey;
import org.hibernate.tool.hbm2ddl.TableMetadata;

public class WrappedTable extends Table {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the target of every override. It is set once in the constructor and is non-null from
	 * then on.
	 */
	private final Table innerTable;

	/**
	 * The implicit call to Table's no-argument constructor still builds the wrapper's own
	 * inherited fields. Only the methods overridden below reach innerTable, so a Table method left
	 * unoverridden would read those separate fields, which this class never sets.
	 */
	protected WrappedTable(Table innerTable) {
		// Rejecting null at construction keeps each forwarding method free of checks and gives a
		// named error instead of a later NullPointerException.
		if (innerTable == null) {
			throw new IllegalArgumentException("WrappedTable: missing innerTable");
		}
		this.innerTable = innerTable;
	}

	/**
	 * The dialect and both defaults are handed over untouched, so the qualified name is built
	 * entirely by the inner table.
	 */
	@Override
	public String getQualifiedName(Dialect dialect, String defaultCatalog, String defaultSchema) {
		return innerTable.getQualifiedName(dialect, defaultCatalog, defaultSchema);
	}

	@Override
	public String getName() {
		return innerTable.getName();
	}

	@Override
	public String getQuotedName() {
		return innerTable.getQuotedName();
	}

	@Override
	public String getQuotedName(Dialect dialect) {
		return innerTable.getQuotedName(dialect);
	}

	@Override
	public String getQuotedSchema() {
		return innerTable.getQuotedSchema();
	}

	@Override
	public String getQuotedSchema(Dialect dialect) {
		return innerTable.getQuotedSchema(dialect);
	}

	/**
	 * Renaming changes the inner table, so the new name shows in getName and getQuotedName whether
	 * they are read through this wrapper or from the inner object.
	 */
	@Override
	public void setName(String name) {
		innerTable.setName(name);
	}

	@Override
	public Column getColumn(Column column) {
		return innerTable.getColumn(column);
	}

	@Override
	public Column getColumn(int columnIndex) {
		return innerTable.getColumn(columnIndex);
	}

	/**
	 * Column additions go to the inner table, and the column reads below also come from it. They
	 * therefore agree with additions made either through this wrapper or directly.
	 */
	@Override
	public void addColumn(Column column) {
		innerTable.addColumn(column);
	}

	@Override
	public int getColumnSpan() {
		return innerTable.getColumnSpan();
	}

	/**
	 * The iterators come straight from the inner table, so whether removing through them changes
	 * it depends on what the inner table returns.
	 */
	@Override
	public Iterator<?> getColumnIterator() {
		return innerTable.getColumnIterator();
	}

	@Override
	public Iterator<?> getIndexIterator() {
		return innerTable.getIndexIterator();
	}

	@Override
	public Iterator<?> getForeignKeyIterator() {
		return innerTable.getForeignKeyIterator();
	}

	@Override
	public Iterator<?> getUniqueKeyIterator() {
		return innerTable.getUniqueKeyIterator();
	}

	/**
	 * Schema checking and the alter, create and drop SQL run entirely in the inner table, using
	 * the given dialect, mapping and metadata.
	 */
	@Override
	public void validateColumns(Dialect dialect, Mapping mapping, TableMetadata tableInfo) {
		innerTable.validateColumns(dialect, mapping, tableInfo);
	}

	@Override
	public Iterator<?> sqlAlterStrings(Dialect dialect, Mapping p, TableMetadata tableInfo, String defaultCatalog,
                String defaultSchema) throws HibernateException {
		return innerTable.sqlAlterStrings(dialect, p, tableInfo, defaultCatalog, defaultSchema);
	}

	@Override
	public boolean hasPrimaryKey() {
		return innerTable.hasPrimaryKey();
	}

	@Override
	public String sqlTemporaryTableCreateString(Dialect dialect, Mapping mapping) throws HibernateException {
		return innerTable.sqlTemporaryTableCreateString(dialect, mapping);
	}

	@Override
	public String sqlCreateString(Dialect dialect, Mapping p, String defaultCatalog, String defaultSchema) {
		return innerTable.sqlCreateString(dialect, p, defaultCatalog, defaultSchema);
	}

	@Override
	public String sqlDropString(Dialect dialect, String defaultCatalog, String defaultSchema) {
		return innerTable.sqlDropString(dialect, defaultCatalog, defaultSchema);
	}

	/**
	 * Primary key, index and unique key state lives only in the inner table. The getOrCreate
	 * methods leave the choice between returning an existing entry and creating one to it.
	 */
	@Override
	public PrimaryKey getPrimaryKey() {
		return innerTable.getPrimaryKey();
	}

	@Override
	public void setPrimaryKey(PrimaryKey primaryKey) {
		innerTable.setPrimaryKey(primaryKey);
	}

	@Override
	public Index getOrCreateIndex(String indexName) {
		return innerTable.getOrCreateIndex(indexName);
	}

	@Override
	public Index getIndex(String indexName) {
		return innerTable.getIndex(indexName);
	}

	@Override
	public Index addIndex(Index index) {
		return innerTable.addIndex(index);
	}

	@Override
	public UniqueKey addUniqueKey(UniqueKey uniqueKey) {
		return innerTable.addUniqueKey(uniqueKey);
	}

	@Override
	public UniqueKey createUniqueKey(List keyColumns) {
		return innerTable.createUniqueKey(keyColumns);
	}

	@Override
	public UniqueKey getUniqueKey(String keyName) {
		return innerTable.getUniqueKey(keyName);
	}

	@Override
	public UniqueKey getOrCreateUniqueKey(String keyName) {
		return innerTable.getOrCreateUniqueKey(keyName);
	}

	@Override
	public void createForeignKeys() {
		innerTable.createForeignKeys();
	}

	/**
	 * Foreign key creation runs in the inner table, and the referenced entity name and column
	 * lists are passed through as given.
	 */
	@Override
	public ForeignKey createForeignKey(String keyName, List keyColumns, String referencedEntityName) {
		return innerTable.createForeignKey(keyName, keyColumns, referencedEntityName);
	}

	@Override
	public ForeignKey createForeignKey(String keyName, List keyColumns, String referencedEntityName,
			List referencedColumns) {
		return innerTable.createForeignKey(keyName, keyColumns, referencedEntityName, referencedColumns);
	}

	@Override
	public String uniqueColumnString(Iterator iterator) {
		return innerTable.uniqueColumnString(iterator);
	}

	@Override
	public String uniqueColumnString(Iterator iterator, String referencedEntityName) {
		return innerTable.uniqueColumnString(iterator, referencedEntityName);
	}

	/**
	 * Schema, catalog, quoting, row id, subselect, abstract flag and comment are all read from and
	 * written to the inner table, with no copy kept here.
	 */
	@Override
	public String getSchema() {
		return innerTable.getSchema();
	}

	@Override
	public void setSchema(String schema) {
		innerTable.setSchema(schema);
	}

	@Override
	public String getCatalog() {
		return innerTable.getCatalog();
	}

	@Override
	public void setCatalog(String catalog) {
		innerTable.setCatalog(catalog);
	}

	/**
	 * The unique integer comes from the inner table, so the wrapper and the inner table report the
	 * same value.
	 */
	@Override
	public int getUniqueInteger() {
		return innerTable.getUniqueInteger();
	}

	@Override
	public void setIdentifierValue(KeyValue idValue) {
		innerTable.setIdentifierValue(idValue);
	}

	@Override
	public KeyValue getIdentifierValue() {
		return innerTable.getIdentifierValue();
	}

	@Override
	public boolean isSchemaQuoted() {
		return innerTable.isSchemaQuoted();
	}

	@Override
	public boolean isQuoted() {
		return innerTable.isQuoted();
	}

	@Override
	public void setQuoted(boolean quoted) {
		innerTable.setQuoted(quoted);
	}

	@Override
	public void addCheckConstraint(String constraint) {
		innerTable.addCheckConstraint(constraint);
	}

	@Override
	public boolean containsColumn(Column column) {
		return innerTable.containsColumn(column);
	}

	@Override
	public String getRowId() {
		return innerTable.getRowId();
	}

	@Override
	public void setRowId(String rowId) {
		innerTable.setRowId(rowId);
	}

	/**
	 * Forwarding toString makes the wrapper print exactly as the inner table does, for example in
	 * logs.
	 */
	@Override
	public String toString() {
		return innerTable.toString();
	}

	@Override
	public String getSubselect() {
		return innerTable.getSubselect();
	}

	@Override
	public void setSubselect(String subselect) {
		innerTable.setSubselect(subselect);
	}

	@Override
	public boolean isSubselect() {
		return innerTable.isSubselect();
	}

	@Override
	public boolean isAbstractUnionTable() {
		return innerTable.isAbstractUnionTable();
	}

	@Override
	public boolean hasDenormalizedTables() {
		return innerTable.hasDenormalizedTables();
	}

	@Override
	public void setAbstract(boolean isAbstract) {
		innerTable.setAbstract(isAbstract);
	}

	@Override
	public boolean isAbstract() {
		return innerTable.isAbstract();
	}

	@Override
	public boolean isPhysicalTable() {
		return innerTable.isPhysicalTable();
	}

	@Override
	public String getComment() {
		return innerTable.getComment();
	}

	@Override
	public void setComment(String comment) {
		innerTable.setComment(comment);
	}

	@Override
	public Iterator<?> getCheckConstraintsIterator() {
		return innerTable.getCheckConstraintsIterator();
	}

	/**
	 * The comment SQL is produced by the inner table from its own comment, whether that comment
	 * was set through setComment here or on the inner object.
	 */
	@Override
	public Iterator<?> sqlCommentStrings(Dialect dialect, String defaultCatalog, String defaultSchema) {
		return innerTable.sqlCommentStrings(dialect, defaultCatalog, defaultSchema);
	}
	
	
	
}
