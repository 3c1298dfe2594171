/*
 * Decorates a Hibernate Query by holding one inner query and forwarding every call of the Query
 * interface to it unchanged, with no state of its own beyond that reference. Metadata reads,
 * execution calls and all parameter and option setters reach the inner query in the order the
 * caller makes them, so binding parameters and then calling list or executeUpdate behaves as it
 * would on the inner query itself. Setters return whatever the inner query returns rather than
 * this wrapper, so a fluent chain continues on that returned object instead of on the wrapper.
 */
package com.veldetia.cose.hibernate.utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.CacheMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.Type;

public class WrappedHibernateQuery implements Query {
	/**
	 * This is the only state. It is fixed at construction and is never null once the constructor
	 * returns, so every method dereferences it without a check.
	 */
	private final Query innerQuery;

    /**
     * The constructor is protected, so wrappers are created through subclasses or from within this
     * package.
     */
    protected WrappedHibernateQuery(Query innerQuery)
    {
        // Failing here moves a missing query from the first forwarded call, where it would be a
        // NullPointerException, to construction, with a clear message.
        if (innerQuery == null)
        {
            throw new IllegalArgumentException("WrappedHibernateQuery: missing innerQuery");
        }
        this.innerQuery = innerQuery;
    }
	
	public String getQueryString() {
		return innerQuery.getQueryString();
	}

	public Type[] getReturnTypes() throws HibernateException {
		return innerQuery.getReturnTypes();
	}

	public String[] getReturnAliases() throws HibernateException {
		return innerQuery.getReturnAliases();
	}

	public String[] getNamedParameters() throws HibernateException {
		return innerQuery.getNamedParameters();
	}

	/**
	 * iterate, scroll, list, uniqueResult and executeUpdate run whatever the inner query has
	 * gathered from earlier setter calls. Any HibernateException they raise passes through
	 * unchanged, since nothing here catches it.
	 */
	public Iterator iterate() throws HibernateException {
		return innerQuery.iterate();
	}

	public ScrollableResults scroll() throws HibernateException {
		return innerQuery.scroll();
	}

	public ScrollableResults scroll(ScrollMode scrollMode) throws HibernateException {
		return innerQuery.scroll(scrollMode);
	}

	public List list() throws HibernateException {
		return innerQuery.list();
	}

	public Object uniqueResult() throws HibernateException {
		return innerQuery.uniqueResult();
	}

	public int executeUpdate() throws HibernateException {
		return innerQuery.executeUpdate();
	}

	/**
	 * Paging and execution options are stored on the inner query, not here. Because the returned
	 * object is the inner query's own result, a chained call such as setMaxResults(10).list()
	 * executes on that object without passing back through this wrapper.
	 */
	public Query setMaxResults(int maxResults) {
		return innerQuery.setMaxResults(maxResults);
	}

	public Query setFirstResult(int firstResult) {
		return innerQuery.setFirstResult(firstResult);
	}

	public Query setReadOnly(boolean readOnly) {
		return innerQuery.setReadOnly(readOnly);
	}

	public Query setCacheable(boolean cacheable) {
		return innerQuery.setCacheable(cacheable);
	}

	public Query setCacheRegion(String cacheRegion) {
		return innerQuery.setCacheRegion(cacheRegion);
	}

	public Query setTimeout(int timeout) {
		return innerQuery.setTimeout(timeout);
	}

	public Query setFetchSize(int fetchSize) {
		return innerQuery.setFetchSize(fetchSize);
	}

	public Query setLockMode(String alias, LockMode lockMode) {
		return innerQuery.setLockMode(alias, lockMode);
	}

	public Query setComment(String comment) {
		return innerQuery.setComment(comment);
	}

	public Query setFlushMode(FlushMode flushMode) {
		return innerQuery.setFlushMode(flushMode);
	}

	public Query setCacheMode(CacheMode cacheMode) {
		return innerQuery.setCacheMode(cacheMode);
	}

	/**
	 * Parameter binding by position or by name goes straight to the inner query, which decides how
	 * an unknown name, an out-of-range position or a null value is handled.
	 */
	public Query setParameter(int position, Object val, Type type) {
		return innerQuery.setParameter(position, val, type);
	}

	public Query setParameter(String name, Object val, Type type) {
		return innerQuery.setParameter(name, val, type);
	}

	public Query setParameter(int position, Object val) throws HibernateException {
		return innerQuery.setParameter(position, val);
	}

	public Query setParameter(String name, Object val) throws HibernateException {
		return innerQuery.setParameter(name, val);
	}

	/**
	 * values and types are handed over as given; how the two arrays are paired, and what happens
	 * when their lengths differ, is up to the inner query.
	 */
	public Query setParameters(Object[] values, Type[] types) throws HibernateException {
		return innerQuery.setParameters(values, types);
	}

	/**
	 * This is list-valued binding for a named parameter. An empty collection or array is forwarded
	 * like any other, so its effect on the query comes from the inner query.
	 */
	public Query setParameterList(String name, Collection vals, Type type) throws HibernateException {
		return innerQuery.setParameterList(name, vals, type);
	}

	public Query setParameterList(String name, Collection vals) throws HibernateException {
		return innerQuery.setParameterList(name, vals);
	}

	public Query setParameterList(String name, Object[] vals, Type type) throws HibernateException {
		return innerQuery.setParameterList(name, vals, type);
	}

	public Query setParameterList(String name, Object[] vals) throws HibernateException {
		return innerQuery.setParameterList(name, vals);
	}

	/**
	 * The bean and Map forms bind named parameters from matching properties or keys, and that
	 * matching is done by the inner query.
	 */
	public Query setProperties(Object bean) throws HibernateException {
		return innerQuery.setProperties(bean);
	}

	public Query setProperties(Map bean) throws HibernateException {
		return innerQuery.setProperties(bean);
	}

	/**
	 * The typed positional setters follow. Each pairs with a named form below that takes the same
	 * value type, and both forward the value without conversion.
	 */
	public Query setString(int position, String val) {
		return innerQuery.setString(position, val);
	}

	public Query setCharacter(int position, char val) {
		return innerQuery.setCharacter(position, val);
	}

	public Query setBoolean(int position, boolean val) {
		return innerQuery.setBoolean(position, val);
	}

	public Query setByte(int position, byte val) {
		return innerQuery.setByte(position, val);
	}

	public Query setShort(int position, short val) {
		return innerQuery.setShort(position, val);
	}

	public Query setInteger(int position, int val) {
		return innerQuery.setInteger(position, val);
	}

	public Query setLong(int position, long val) {
		return innerQuery.setLong(position, val);
	}

	public Query setFloat(int position, float val) {
		return innerQuery.setFloat(position, val);
	}

	public Query setDouble(int position, double val) {
		return innerQuery.setDouble(position, val);
	}

	public Query setBinary(int position, byte[] val) {
		return innerQuery.setBinary(position, val);
	}

	public Query setText(int position, String val) {
		return innerQuery.setText(position, val);
	}

	public Query setSerializable(int position, Serializable val) {
		return innerQuery.setSerializable(position, val);
	}

	public Query setLocale(int position, Locale locale) {
		return innerQuery.setLocale(position, locale);
	}

	public Query setBigDecimal(int position, BigDecimal number) {
		return innerQuery.setBigDecimal(position, number);
	}

	public Query setBigInteger(int position, BigInteger number) {
		return innerQuery.setBigInteger(position, number);
	}

	public Query setDate(int position, Date date) {
		return innerQuery.setDate(position, date);
	}

	public Query setTime(int position, Date date) {
		return innerQuery.setTime(position, date);
	}

	public Query setTimestamp(int position, Date date) {
		return innerQuery.setTimestamp(position, date);
	}

	public Query setCalendar(int position, Calendar calendar) {
		return innerQuery.setCalendar(position, calendar);
	}

	public Query setCalendarDate(int position, Calendar calendar) {
		return innerQuery.setCalendarDate(position, calendar);
	}

	/**
	 * These are the named counterparts of the positional setters above.
	 */
	public Query setString(String name, String val) {
		return innerQuery.setString(name, val);
	}

	public Query setCharacter(String name, char val) {
		return innerQuery.setCharacter(name, val);
	}

	public Query setBoolean(String name, boolean val) {
		return innerQuery.setBoolean(name, val);
	}

	public Query setByte(String name, byte val) {
		return innerQuery.setByte(name, val);
	}

	public Query setShort(String name, short val) {
		return innerQuery.setShort(name, val);
	}

	public Query setInteger(String name, int val) {
		return innerQuery.setInteger(name, val);
	}

	public Query setLong(String name, long val) {
		return innerQuery.setLong(name, val);
	}

	public Query setFloat(String name, float val) {
		return innerQuery.setFloat(name, val);
	}

	public Query setDouble(String name, double val) {
		return innerQuery.setDouble(name, val);
	}

	public Query setBinary(String name, byte[] val) {
		return innerQuery.setBinary(name, val);
	}

	public Query setText(String name, String val) {
		return innerQuery.setText(name, val);
	}

	public Query setSerializable(String name, Serializable val) {
		return innerQuery.setSerializable(name, val);
	}

	public Query setLocale(String name, Locale locale) {
		return innerQuery.setLocale(name, locale);
	}

	public Query setBigDecimal(String name, BigDecimal number) {
		return innerQuery.setBigDecimal(name, number);
	}

	public Query setBigInteger(String name, BigInteger number) {
		return innerQuery.setBigInteger(name, number);
	}

	public Query setDate(String name, Date date) {
		return innerQuery.setDate(name, date);
	}

	public Query setTime(String name, Date date) {
		return innerQuery.setTime(name, date);
	}

	public Query setTimestamp(String name, Date date) {
		return innerQuery.setTimestamp(name, date);
	}

	public Query setCalendar(String name, Calendar calendar) {
		return innerQuery.setCalendar(name, calendar);
	}

	public Query setCalendarDate(String name, Calendar calendar) {
		return innerQuery.setCalendarDate(name, calendar);
	}

	/**
	 * How the entity instance is turned into a bound value is left to the inner query.
	 */
	public Query setEntity(int position, Object val) {
		return innerQuery.setEntity(position, val);
	}

	public Query setEntity(String name, Object val) {
		return innerQuery.setEntity(name, val);
	}

	/**
	 * The transformer is set on the inner query, so results later fetched through this wrapper or
	 * directly from the inner query see the same setting.
	 */
	public Query setResultTransformer(ResultTransformer transformer) {
		return innerQuery.setResultTransformer(transformer);
	}

	/**
	 * Reports the inner query's read-only flag, so it reflects setReadOnly calls made through this
	 * wrapper or directly on the inner query.
	 */
	public boolean isReadOnly() {
		return innerQuery.isReadOnly();
	}
	
	/**
	 * Lock settings from setLockMode and setLockOptions both land on the same inner query, so how
	 * they combine follows its rules.
	 */
	public Query setLockOptions(LockOptions lockOptions)
	{
		return innerQuery.setLockOptions(lockOptions);
	}

}
