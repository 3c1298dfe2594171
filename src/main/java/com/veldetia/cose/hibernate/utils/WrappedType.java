/*
 * Implements a Hibernate Type decorator that forwards every Type method, unchanged, to one wrapped
 * inner type. The constructor is protected, so instances come only from subclasses. A subclass
 * passes in the type to delegate to, overrides the methods whose behaviour it wants to change, and
 * inherits plain forwarding for all the others. Every forwarding method reads the delegate through
 * getInnerType rather than the field. A subclass that overrides that accessor therefore redirects
 * all calls at once.
 */
package com.veldetia.cose.hibernate.utils;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.dom4j.Node;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.ForeignKeyDirection;
import org.hibernate.type.Type;

/**
 * Serializable is declared next to Type. Serializing an instance succeeds only if the inner type
 * is serializable too, because the delegate is held in a non-transient field.
 */
public class WrappedType implements Type, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor and never null afterwards. Because of this, no forwarding method
	 * checks it.
	 */
	private final Type innerType;

	protected WrappedType(Type innerType) {
		// Rejecting null here makes a wiring mistake fail at construction time. Otherwise it would
		// surface later as a NullPointerException inside the first Hibernate call on this type.
		if (innerType == null) {
			throw new IllegalArgumentException("WrappedType: missing innerType");
		}
		this.innerType = innerType;
	}

	/**
	 * This is the single point every forwarding method goes through. It is protected so that
	 * subclasses can read the delegate or override the accessor.
	 */
	protected Type getInnerType() {
		return innerType;
	}

	public boolean isAssociationType() {
		return getInnerType().isAssociationType();
	}

	public boolean isCollectionType() {
		return getInnerType().isCollectionType();
	}

	public boolean isEntityType() {
		return getInnerType().isEntityType();
	}

	public boolean isAnyType() {
		return getInnerType().isAnyType();
	}

	public boolean isComponentType() {
		return getInnerType().isComponentType();
	}

	/**
	 * The SQL types and the column span both come from the same inner type. The array length and
	 * the span therefore agree whenever they agree for the inner type.
	 */
	public int[] sqlTypes(Mapping mapping) throws MappingException {
		return getInnerType().sqlTypes(mapping);
	}

	public int getColumnSpan(Mapping mapping) throws MappingException {
		return getInnerType().getColumnSpan(mapping);
	}

	public Class getReturnedClass() {
		return getInnerType().getReturnedClass();
	}

	public boolean isXMLElement() {
		return getInnerType().isXMLElement();
	}

	public boolean isSame(Object x, Object y, EntityMode entityMode) throws HibernateException {
		return getInnerType().isSame(x, y, entityMode);
	}

	public boolean isEqual(Object x, Object y, EntityMode entityMode) throws HibernateException {
		return getInnerType().isEqual(x, y, entityMode);
	}

	/**
	 * Each overload that takes a factory forwards to the inner type's matching overload, not to
	 * the shorter one. This keeps whatever the inner type does with the factory.
	 */
	public boolean isEqual(Object x, Object y, EntityMode entityMode, SessionFactoryImplementor factory) throws HibernateException {
		return getInnerType().isEqual(x, y, entityMode, factory);
	}

	public int getHashCode(Object x, EntityMode entityMode) throws HibernateException {
		return getInnerType().getHashCode(x, entityMode);
	}

	public int getHashCode(Object x, EntityMode entityMode, SessionFactoryImplementor factory) throws HibernateException {
		return getInnerType().getHashCode(x, entityMode, factory);
	}

	public int compare(Object x, Object y, EntityMode entityMode) {
		return getInnerType().compare(x, y, entityMode);
	}

	public boolean isDirty(Object old, Object current, SessionImplementor session) throws HibernateException {
		return getInnerType().isDirty(old, current, session);
	}

	/**
	 * The checkable flags are passed through untouched. Their length must follow the inner type's
	 * column layout, one flag per column.
	 */
	public boolean isDirty(Object oldState, Object currentState, boolean[] checkable, SessionImplementor session) throws HibernateException {
		return getInnerType().isDirty(oldState, currentState, checkable, session);
	}

	public boolean isModified(Object dbState, Object currentState, boolean[] checkable, SessionImplementor session) throws HibernateException {
		return getInnerType().isModified(dbState, currentState, checkable, session);
	}

	/**
	 * The two nullSafeGet overloads forward separately. A multi-column read and a single-column
	 * read each reach the inner type's own implementation.
	 */
	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException {
		return getInnerType().nullSafeGet(rs, names, session, owner);
	}

	public Object nullSafeGet(ResultSet rs, String name, SessionImplementor session, Object owner) throws HibernateException, SQLException {
		return getInnerType().nullSafeGet(rs, name, session, owner);
	}

	/**
	 * The settable flags and the starting parameter index go to the inner type unchanged. The
	 * inner type decides how many statement parameters it binds from that index on.
	 */
	public void nullSafeSet(PreparedStatement st, Object value, int index, boolean[] settable, SessionImplementor session) throws HibernateException, SQLException {
		getInnerType().nullSafeSet(st, value, index, settable, session);
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) throws HibernateException, SQLException {
		getInnerType().nullSafeSet(st, value, index, session);
	}

	public void setToXMLNode(Node node, Object value, SessionFactoryImplementor factory) throws HibernateException {
		getInnerType().setToXMLNode(node, value, factory);
	}

	public String toLoggableString(Object value, SessionFactoryImplementor factory) throws HibernateException {
		return getInnerType().toLoggableString(value, factory);
	}

	public Object fromXMLNode(Node xml, Mapping factory) throws HibernateException {
		return getInnerType().fromXMLNode(xml, factory);
	}

	public String getName() {
		return getInnerType().getName();
	}

	public Object deepCopy(Object value, EntityMode entityMode, SessionFactoryImplementor factory) throws HibernateException {
		return getInnerType().deepCopy(value, entityMode, factory);
	}

	public boolean isMutable() {
		return getInnerType().isMutable();
	}

	/**
	 * disassemble and assemble form a pair around the cached form. Both forward, so a value cached
	 * through this wrapper is rebuilt by the same inner type that produced it.
	 */
	public Serializable disassemble(Object value, SessionImplementor session, Object owner) throws HibernateException {
		return getInnerType().disassemble(value, session, owner);
	}

	public Object assemble(Serializable cached, SessionImplementor session, Object owner) throws HibernateException {
		return getInnerType().assemble(cached, session, owner);
	}

	public void beforeAssemble(Serializable cached, SessionImplementor session) {
		getInnerType().beforeAssemble(cached, session);
	}

	/**
	 * hydrate reads raw column state and resolve turns that state into the final value. Both steps
	 * use the inner type, so the intermediate form only has to match what that type expects.
	 */
	public Object hydrate(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException {
		return getInnerType().hydrate(rs, names, session, owner);
	}

	public Object resolve(Object value, SessionImplementor session, Object owner) throws HibernateException {
		return getInnerType().resolve(value, session, owner);
	}

	public Object semiResolve(Object value, SessionImplementor session, Object owner) throws HibernateException {
		return getInnerType().semiResolve(value, session, owner);
	}

	public Type getSemiResolvedType(SessionFactoryImplementor factory) {
		return getInnerType().getSemiResolvedType(factory);
	}

	public Object replace(Object original, Object target, SessionImplementor session, Object owner, Map copyCache) throws HibernateException {
		return getInnerType().replace(original, target, session, owner, copyCache);
	}

	/**
	 * The overload with a foreign key direction forwards the direction too, instead of falling
	 * back to the five-argument version.
	 */
	public Object replace(Object original, Object target, SessionImplementor session, Object owner, Map copyCache, ForeignKeyDirection foreignKeyDirection) throws HibernateException {
		return getInnerType().replace(original, target, session, owner, copyCache, foreignKeyDirection);
	}

	public boolean[] toColumnNullness(Object value, Mapping mapping) {
		return getInnerType().toColumnNullness(value, mapping);
	}

}
