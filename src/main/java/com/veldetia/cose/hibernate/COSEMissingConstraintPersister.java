/*
 * Checks Hibernate delete operations on unversioned domain objects before the row is removed. The
 * check covers properties without an orphan-delete cascade that point at an
 * UnversionedHibernateEntity. Such a property is either a one-to-one with the foreign key to the
 * parent or a collection. If a referenced entity is non-null and not marked deleted, a
 * ConstraintViolationException names the object and property. Otherwise the parent persister
 * deletes as usual.
 */
package com.veldetia.cose.hibernate;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.MessageFormat;

import org.hibernate.HibernateException;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.collection.PersistentSet;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.ForeignKeyDirection;
import org.hibernate.type.Type;

/**
 * This class handles the delete cascading before parent entity is deleted. If a child object does reference a parent entity and it is not marked as
 * deleted an ConstraintViolationException is thrown.
 */
public class COSEMissingConstraintPersister extends UnversionedDomainObjectTablePerClassPersister {
	/**
	 * The mapped class is kept so each property's backing field can be found by name during
	 * delete.
	 */
	private Class<?> persistentClassMappedClass;
	/**
	 * This is true when the mapping declares at least one subclass, which changes which properties
	 * are checked.
	 */
	private boolean isSubClassed;

	public COSEMissingConstraintPersister(final PersistentClass persistentClass, final EntityRegionAccessStrategy cacheAccessStrategy,
			final SessionFactoryImplementor factory, final Mapping mapping) throws HibernateException {
		super(persistentClass, cacheAccessStrategy, factory, mapping);
		persistentClassMappedClass = persistentClass.getMappedClass();
		isSubClassed = persistentClass.getSubclassIterator().hasNext();
	}

	@Override
	protected void delete(final Serializable id, final Object version, final int j, final Object object, final String sql, final SessionImplementor session,
			final Object[] loadedState) throws HibernateException {
		final Type[] types = getPropertyTypes();
		for (int i = 0; i < types.length; i++) {
			// Only properties without an orphan-delete cascade are examined.
			if (!getCascadeStyle(i).hasOrphanDelete()) {
				String propertyName = getPropertyNames()[i];
				Field field = getField(persistentClassMappedClass, propertyName);
				// Without subclasses, fields declared directly on the mapped class are skipped, so
				// only inherited fields are checked. With subclasses, every such property is
				// checked.
				if (!isSubClassed && persistentClassMappedClass == field.getDeclaringClass()) {
					continue;
				}

				if (types[i].isEntityType()) {
					EntityType entityType = (EntityType) types[i];
					// Only one-to-one relations whose foreign key points to the parent and whose
					// target is an UnversionedHibernateEntity are checked.
					if (entityType.isOneToOne() && entityType.getForeignKeyDirection().equals(ForeignKeyDirection.FOREIGN_KEY_TO_PARENT)
							&& UnversionedHibernateEntity.class.isAssignableFrom(entityType.getReturnedClass())) {
						UnversionedHibernateEntity relatedEntity = (UnversionedHibernateEntity) getPropertyValue(object, propertyName, session
								.getEntityMode());
						// A null relation or one already marked deleted lets the delete continue.
						if (relatedEntity != null && !relatedEntity.isDeleted()) {
							String message = MessageFormat.format("Could not delete: {0}. Relation {1} references this entity", object, propertyName);
							throw new ConstraintViolationException(message, null, object.getClass().getName() + "." + propertyName);
						}
					}
				} else if (types[i].isCollectionType()) {
					CollectionType collectionType = (CollectionType) types[i];
					if (UnversionedHibernateEntity.class.isAssignableFrom(collectionType.getElementType(getFactory()).getReturnedClass())) {
						// The resolved collection is cast to PersistentSet, so these relations are
						// expected to be mapped as sets.
						PersistentSet relatedEntities = (PersistentSet) collectionType.resolve(object, session, object);
						if (relatedEntities != null && hasNonDeleted(relatedEntities)) {
							String message = MessageFormat.format("Could not delete: {0}. Relation {1} references this entity", object, propertyName);
							throw new ConstraintViolationException(message, null, object.getClass().getName() + "." + propertyName);
						}
					}
				}
			}
		}

		// Reached only when no checked property still references a live entity.
		super.delete(id, version, j, object, sql, session, loadedState);
	}

	/**
	 * Returns true at the first non-null element not marked deleted; an empty set gives false.
	 */
	private static boolean hasNonDeleted(final PersistentSet relatedEntities) {
		for (Object relatedEntity : relatedEntities) {
			if (relatedEntity != null && !((UnversionedHibernateEntity) relatedEntity).isDeleted()) {
				return true;
			}
		}
		return false;
	}

}
