/*
 * Implements java.sql.Connection by forwarding every call, with its arguments and result
 * unchanged, to one inner connection fixed at construction. The class is abstract, so it is only
 * used through a subclass, which can override single methods to add behavior while all others pass
 * straight through. Each forwarding method reads the inner connection through getInnerConnection
 * rather than the field, so a subclass that overrides that getter redirects every call at once.
 * Exceptions from the inner connection propagate unchanged, since no method catches anything.
 */
package com.veldetia.cose.utils.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

abstract public class WrappedConnection implements Connection {

	/**
	 * Set once in the constructor and never null afterwards, because the constructor rejects null.
	 */
	private final Connection innerConnection;
	
	protected WrappedConnection(Connection innerConnection) {
		// Fails at construction rather than on the first forwarded call, which would otherwise
		// throw a NullPointerException far from where the wrapper was built.
		if (innerConnection == null) {
			throw new IllegalArgumentException("WrappedConnection: missing innerConnection");
		}
		this.innerConnection = innerConnection;
	}
	
	/**
	 * Single access point for the delegate used by all forwarding methods below; overriding it
	 * changes the target of every call, not just one.
	 */
	protected Connection getInnerConnection() {
		return innerConnection;
	}

	/**
	 * The executor is handed to the inner connection, which performs the abort; no state of the
	 * wrapper is changed.
	 */
	public void abort(Executor executor) throws SQLException {
		getInnerConnection().abort(executor);
	}

	public void clearWarnings() throws SQLException {
		getInnerConnection().clearWarnings();
	}

	/**
	 * Closing the wrapper closes the inner connection itself; this class records nothing about the
	 * close, so isClosed also reports the inner connection's state.
	 */
	public void close() throws SQLException {
		getInnerConnection().close();
	}

	/**
	 * Transaction control (commit, rollback, savepoints, auto-commit) acts directly on the inner
	 * connection, so the wrapper and the inner connection always share one transaction state.
	 */
	public void commit() throws SQLException {
		getInnerConnection().commit();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return getInnerConnection().createArrayOf(typeName, elements);
	}

	public Blob createBlob() throws SQLException {
		return getInnerConnection().createBlob();
	}

	public Clob createClob() throws SQLException {
		return getInnerConnection().createClob();
	}

	public NClob createNClob() throws SQLException {
		return getInnerConnection().createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return getInnerConnection().createSQLXML();
	}

	/**
	 * Statements are created by the inner connection, so by JDBC rules their getConnection returns
	 * the inner connection, not this wrapper; calls made through a returned statement do not pass
	 * through any subclass overrides.
	 */
	public Statement createStatement() throws SQLException {
		return getInnerConnection().createStatement();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return getInnerConnection().createStatement(resultSetType, resultSetConcurrency);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return getInnerConnection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return getInnerConnection().createStruct(typeName, attributes);
	}

	public boolean getAutoCommit() throws SQLException {
		return getInnerConnection().getAutoCommit();
	}

	public String getCatalog() throws SQLException {
		return getInnerConnection().getCatalog();
	}

	public Properties getClientInfo() throws SQLException {
		return getInnerConnection().getClientInfo();
	}

	public String getClientInfo(String name) throws SQLException {
		return getInnerConnection().getClientInfo(name);
	}

	public int getHoldability() throws SQLException {
		return getInnerConnection().getHoldability();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return getInnerConnection().getMetaData();
	}

	public int getNetworkTimeout() throws SQLException {
		return getInnerConnection().getNetworkTimeout();
	}

	public String getSchema() throws SQLException {
		return getInnerConnection().getSchema();
	}

	public int getTransactionIsolation() throws SQLException {
		return getInnerConnection().getTransactionIsolation();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return getInnerConnection().getTypeMap();
	}

	public SQLWarning getWarnings() throws SQLException {
		return getInnerConnection().getWarnings();
	}

	public boolean isClosed() throws SQLException {
		return getInnerConnection().isClosed();
	}

	public boolean isReadOnly() throws SQLException {
		return getInnerConnection().isReadOnly();
	}

	public boolean isValid(int timeout) throws SQLException {
		return getInnerConnection().isValid(timeout);
	}

	/**
	 * Answers from the inner connection's point of view: the wrapper's own type is not checked
	 * here, only what the inner connection implements or wraps.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return getInnerConnection().isWrapperFor(iface);
	}

	public String nativeSQL(String sql) throws SQLException {
		return getInnerConnection().nativeSQL(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return getInnerConnection().prepareCall(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return getInnerConnection().prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return getInnerConnection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * All prepareStatement overloads forward the SQL text and options as given; only the chosen
	 * overload differs, e.g. prepareStatement(sql, columnIndexes) asks for generated keys by
	 * column position.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return getInnerConnection().prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return getInnerConnection().prepareStatement(sql, columnNames);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return getInnerConnection().prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return getInnerConnection().prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return getInnerConnection().prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return getInnerConnection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		getInnerConnection().releaseSavepoint(savepoint);
	}

	public void rollback() throws SQLException {
		getInnerConnection().rollback();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		getInnerConnection().rollback(savepoint);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		getInnerConnection().setAutoCommit(autoCommit);
	}

	public void setCatalog(String catalog) throws SQLException {
		getInnerConnection().setCatalog(catalog);
	}

	/**
	 * Declares SQLClientInfoException, the narrower exception the Connection interface uses for
	 * client info setters, so callers see the same failure type as from the inner connection.
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		getInnerConnection().setClientInfo(properties);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		getInnerConnection().setClientInfo(name, value);
	}

	public void setHoldability(int holdability) throws SQLException {
		getInnerConnection().setHoldability(holdability);
	}

	/**
	 * The timeout is in milliseconds and is handed to the inner connection together with the
	 * executor it uses; the wrapper adds no timing of its own.
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		getInnerConnection().setNetworkTimeout(executor, milliseconds);
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		getInnerConnection().setReadOnly(readOnly);
	}

	public Savepoint setSavepoint() throws SQLException {
		return getInnerConnection().setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return getInnerConnection().setSavepoint(name);
	}

	public void setSchema(String schema) throws SQLException {
		getInnerConnection().setSchema(schema);
	}

	public void setTransactionIsolation(int level) throws SQLException {
		getInnerConnection().setTransactionIsolation(level);
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		getInnerConnection().setTypeMap(map);
	}

	/**
	 * Unwrapping is likewise delegated, so the result comes from the inner connection and does not
	 * consider this wrapper itself.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return getInnerConnection().unwrap(iface);
	}

}
