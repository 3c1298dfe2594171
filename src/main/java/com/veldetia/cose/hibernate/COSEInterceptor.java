/*
 * Adjusts Hibernate state while entities are saved or flushed dirty. For each unique key with
 * optional relationship elements, it writes a value into the entity's matching "<element>Uniq"
 * property. The related object's id is written when present, and a null marker when absent. Each
 * value is written both into the state array Hibernate persists and into the entity field, so the
 * two stay equal.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.utils.UORParamString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.hibernate.EmptyInterceptor;
import org.hibernate.property.DirectPropertyAccessor;
import org.hibernate.property.Setter;
import org.hibernate.type.Type;

/**
 * Keeps the local unique key columns of optional relationships in sync with the related objects on save and flush.
 */
public class COSEInterceptor extends EmptyInterceptor {
	private static final long serialVersionUID = -5316375703784171440L;

	/**
	 * Written alone when every optional relation of a key is null. Otherwise it prefixes the
	 * owning object's id for a single missing relation.
	 */
	private static final String NULL_LITERAL = "null:";

	/**
	 * Appended to an element name to find the property that holds its local unique value.
	 */
	private static final String LOCAL_UNIQ_SUFFIX = "Uniq";

	/**
	 * Besides adjusting local keys, it marks every HibernateEntity that Hibernate reports as dirty
	 * with the entity's own dirty flag.
	 */
	@Override
	public boolean onFlushDirty(final Object entity, final Serializable id, final Object[] currentState, final Object[] previousState,
			final String[] propertyNames, final Type[] types) {
		boolean modifiedState = false;
		if (entity instanceof HibernateEntity) {
			final HibernateEntity hibernateEntity = (HibernateEntity) entity;

			modifiedState = handleLocalKeys(hibernateEntity, currentState, propertyNames);

			hibernateEntity.setDirty(true);
		}
		return modifiedState;
	}

	@Override
	public boolean onSave(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames,
			final Type[] types) {

		boolean modifiedState = false;
		if (entity instanceof HibernateEntity) {
			final HibernateEntity hibernateEntity = (HibernateEntity) entity;
			modifiedState = handleLocalKeys(hibernateEntity, state, propertyNames);
		}
		return modifiedState;
	}

	/**
	 * Example: a key with optional elements owner and site, where owner points to object "42",
	 * site is null and the own id is "7". This gives ownerUniq "42" and siteUniq "null:7". If both
	 * are null, both properties get "null:".
	 */
	private boolean handleLocalKeys(final HibernateEntity hibernateEntity, final Object[] currentState, final String[] propertyNames) {
		final DomainObject domainObject = hibernateEntity.getDomainObject();
		final Map<UORParamString, UniqueKeyMetaData> keyMap = domainObject.getClassMetaData().getUniqueKeyMetaData();
		// Returns at once when no unique key has an optional element.
		if (hasOptionalRelationships(keyMap)) {
			// Indexes set to the bare null marker by an earlier key are recorded here, and later
			// keys do not overwrite them.
			final List<Integer> allLocalKeysNullPropertyIndexes = new ArrayList<Integer>();
			final List<String> propertyNamesAsList = Arrays.asList(propertyNames);
			// The accessor writes fields directly, so entity setter methods are not invoked.
			final DirectPropertyAccessor propertyAccessor = new DirectPropertyAccessor();
			for (final UniqueKeyMetaData keyMetadata : keyMap.values()) {
				boolean allLocalKeysNull = true;
				final Map<Integer, String> localKeys = new HashMap<Integer, String>();
				final Map<String, UniqueKeyMetaDataElement> elementsMap = keyMetadata.getUniqueKeyElements();
				for (final UniqueKeyMetaDataElement keyElement : elementsMap.values()) {
					if (keyElement.isOptional()) {
						final DomainObject relatedObject = (DomainObject) domainObject.getRelation(keyElement.getElementName());
						final String uniqValue;

						if (relatedObject != null) {
							// One non-null optional relation is enough for the key to keep
							// distinct per-element values.
							allLocalKeysNull = false;
							uniqValue = relatedObject.getObjectId();
						} else {
							// Adding the own id keeps rows with the same missing relation
							// distinct, for example "null:7" and "null:8".
							uniqValue = NULL_LITERAL + domainObject.getObjectId();
						}
						final Integer uniqColPRopertyIndex = propertyNamesAsList.indexOf(keyElement.getElementName()
								+ LOCAL_UNIQ_SUFFIX);
						if (!allLocalKeysNullPropertyIndexes.contains(uniqColPRopertyIndex)) {
							localKeys.put(uniqColPRopertyIndex, uniqValue);
						}
					}
				}
				if (allLocalKeysNull) {
					for (final Entry<Integer, String> entry : localKeys.entrySet()) {
						allLocalKeysNullPropertyIndexes.add(entry.getKey());
						// Only indexes whose state differs are written, both in the array and in
						// the entity field.
						if (!NULL_LITERAL.equals(currentState[entry.getKey()])) {
							currentState[entry.getKey()] = NULL_LITERAL;
							final Setter setter = propertyAccessor.getSetter(hibernateEntity.getClass(),
									propertyNames[entry.getKey()]);
							setter.set(hibernateEntity, NULL_LITERAL, null);
						}
					}
				} else {
					for (final Entry<Integer, String> entry : localKeys.entrySet()) {
						if (!entry.getValue().equals(currentState[entry.getKey()])) {
							currentState[entry.getKey()] = entry.getValue();
							final Setter setter = propertyAccessor
									.getSetter(hibernateEntity.getClass(), propertyNames[entry.getKey()]);
							setter.set(hibernateEntity, entry.getValue(), null);
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true at the first optional element of any unique key; an empty map gives false.
	 */
	private boolean hasOptionalRelationships(final Map<UORParamString, UniqueKeyMetaData> uniqueKeyMetadata) {
		for (final UniqueKeyMetaData keyMetadata : uniqueKeyMetadata.values()) {
			for (final UniqueKeyMetaDataElement keyElement : keyMetadata.getUniqueKeyElements().values()) {
				if (keyElement.isOptional()) {
					return true;
				}
			}
		}
		return false;
	}
}
