/*
 * Adapts a Hibernate CompositeType to the AbstractComponentType interface by forwarding each
 * component accessor to the wrapped type, which the superclass holds and returns through
 * getInnerType. No method adds logic of its own, so property values, nullability, cascade style
 * and fetch mode all come straight from the inner type.
 */
package com.veldetia.cose.hibernate.utils;

import java.lang.reflect.Method;

import org.hibernate.EntityMode;
import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.engine.CascadeStyle;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.AbstractComponentType;
import org.hibernate.type.CompositeType;
import org.hibernate.type.Type;

public class WrappedComponentType extends WrappedType implements AbstractComponentType {

	private static final long serialVersionUID = 1L;
	
	// stock 3.6 ComponentType implements CompositeType only, no longer AbstractComponentType
	protected WrappedComponentType(CompositeType innerType) {
		super(innerType);
	}

	/**
	 * Narrows the superclass accessor to CompositeType; this class's only constructor passes a
	 * CompositeType up, which is what the cast expects back.
	 */
	@Override
	protected CompositeType getInnerType() {
		return (CompositeType)super.getInnerType();
	}
	
	public Type[] getSubtypes() {
		return getInnerType().getSubtypes();
	}

	public String[] getPropertyNames() {
		return getInnerType().getPropertyNames();
	}

	public boolean[] getPropertyNullability() {
		return getInnerType().getPropertyNullability();
	}

	/**
	 * There are two overloads: one resolves values with the session, the other by entity mode, and
	 * both leave the choice of strategy to the inner type.
	 */
	public Object[] getPropertyValues(Object component, SessionImplementor session) throws HibernateException {
		return getInnerType().getPropertyValues(component, session);
	}

	public Object[] getPropertyValues(Object component, EntityMode entityMode) throws HibernateException {
		return getInnerType().getPropertyValues(component, entityMode);
	}

	public void setPropertyValues(Object component, Object[] values, EntityMode entityMode) throws HibernateException {
		getInnerType().setPropertyValues(component, values, entityMode);
	}

	public Object getPropertyValue(Object component, int i, SessionImplementor session) throws HibernateException {
		return getInnerType().getPropertyValue(component, i, session);
	}

	public CascadeStyle getCascadeStyle(int i) {
		return getInnerType().getCascadeStyle(i);
	}

	public FetchMode getFetchMode(int i) {
		return getInnerType().getFetchMode(i);
	}

	public boolean isMethodOf(Method method) {
		return getInnerType().isMethodOf(method);
	}

	public boolean isEmbedded() {
		return getInnerType().isEmbedded();
	}
}
