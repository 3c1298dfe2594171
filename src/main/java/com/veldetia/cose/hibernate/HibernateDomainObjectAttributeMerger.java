/*
 * Copies the persistent state of one domain object's entity onto another's through reflection.
 * merge unwraps both domain objects to their entities and delegates to attachEntity. attachEntity
 * runs four passes in order: @Column fields are assigned directly, and @Embedded objects are
 * copied field by field, with a target instance created when it is missing. Large-object fields
 * are reconciled through getters and the domain object's setAttributeValue, and
 * dynamic-enumeration references are replaced by the instance that the domain manager looks up.
 * Each field list is built by walking the class hierarchy up to Object, and annotation lookups are
 * cached in a map held by the instance and shared by every call.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.annotations.DynamicEnumeration;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.ObjectVersionMismatch;
import com.veldetia.cose.model.CoseLob;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.DomainObjectAttributeMerger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embedded;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.HibernateProxyHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is used for synchronizing JPA entity attributes
 */
public class HibernateDomainObjectAttributeMerger implements DomainObjectAttributeMerger {

    /**
     * Field names that getAttributeFields skips when ignoreInternalValues is true, so the target
     * keeps its own lock version, discrepancy and staleness bookkeeping instead of taking the
     * source's.
     */
    private static final Set<String> INTERNAL_ATTRIBUTES;
    /**
     * Name of the LOB content field; it is only compared and copied when the source LOB reports
     * isLobDataSet, so a source whose data was never set does not overwrite the target's content.
     */
    private static final String DATA = "data";

    /**
     * When both source and target LOB exist, only declared CoseLob fields with these names are
     * compared and copied; any other LOB fields keep the target's values.
     */
    private static final Set<String> LOB_FIELDS;

    private static final Logger LOGGER = LoggerFactory.getLogger(HibernateDomainObjectAttributeMerger.class);

    /**
     * Keyed by Field and filled lazily by hasAnnotation; entries are added for every distinct
     * field examined and are never removed.
     */
    private Map<Field, List<? extends Annotation>> fieldAnnotations = new HashMap<Field, List<? extends Annotation>>();

    static {
        Set<String> internalAttributes = new HashSet<String>(Arrays.asList("lockVersion",
                "localDiscrepancyStatus",
                "plannedDiscrepancyStatus",
                "deleted",
                "latestInBranch",
                "versionHash",
                "versionHUR",
                "discrepantChildCount",
                "staleChildCount",
                "stale"));
        INTERNAL_ATTRIBUTES = Collections.unmodifiableSet(internalAttributes);

        LOB_FIELDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("mimeType", "fileName", DATA)));
    }

    /**
     * Returns the target untouched when either argument is null. ignoreInternalValues is passed as
     * true, so lock versions are not compared and internal attributes are not copied. The result
     * is the domain object of the entity attachEntity returns, which is the resolved target. Any
     * ClassCastException thrown during the call, including the CoseLob casts inside attachEntity,
     * is reported with the "HibernateDomainManager expected" message.
     */
    @Override
    public <T extends DomainObject> T merge(DomainManager domainManager, T sourceObject, T targetObject) {
        if (sourceObject == null || targetObject == null) {
            return targetObject;
        }
        InventoryEntity sourceEntity = sourceObject.getEntity();
        InventoryEntity targetEntity = targetObject.getEntity();
        try {
            return (T) attachEntity((HibernateDomainManager) domainManager, sourceEntity, targetEntity, true).getDomainObject();
        } catch (ClassCastException e) {
            throw new COSERuntimeException("HibernateDomainManager expected", e);
        } catch (IllegalAccessException e) {
            throw new COSERuntimeException(e);
        } catch (InstantiationException e) {
            throw new COSERuntimeException(e);
        }
    }

    /**
     * Overwrites the resolved target entity in place and returns it; both arguments go through
     * HibernateEntity.getRealHibernateEntity before any field is read. When ignoreInternalValues
     * is false, internal attributes are copied too, and both lock versions must be present and
     * equal first.
     */
    protected InventoryEntity attachEntity(HibernateDomainManager domainManager, InventoryEntity sourceEntityOrProxy, InventoryEntity targetEntityOrProxy, boolean ignoreInternalValues)
            throws InstantiationException, IllegalAccessException {
        if (sourceEntityOrProxy == null || targetEntityOrProxy == null) {
            return targetEntityOrProxy;
        }
        InventoryEntity source = HibernateEntity.getRealHibernateEntity(sourceEntityOrProxy);
        InventoryEntity target = HibernateEntity.getRealHibernateEntity(targetEntityOrProxy);

        // Example: source lock version 3 and target 4, or either one null, throws
        // ObjectVersionMismatch; 3 and 3 lets the copy proceed.
        if (!ignoreInternalValues && ((source.getLockVersion() == null || target.getLockVersion() == null) || source.getLockVersion().intValue() != target.getLockVersion().intValue())) {
            throw new ObjectVersionMismatch("Version mismatch when attaching objects [source=" + source.getLockVersion()
                    + " Object Class: " + source.getClass().getName() + " Object ID: " + source.getObjectId() + ", target="
                    + target.getLockVersion() + "]");
        }

        // Values are assigned as they are, nulls included, and object references are shared rather
        // than cloned. The accessible flag is switched back off only when it was off before.
        for (Field field : getAttributeFields(source, ignoreInternalValues)) {
            boolean accessModifierFlag = false;
            if (!field.isAccessible()) {
                field.setAccessible(true);
                accessModifierFlag = true;
            }
            Object fieldValue = field.get(source);
            field.set(target, fieldValue);

            if (accessModifierFlag) {
                field.setAccessible(false);
            }
        }

        // A null embedded object in the source sets the target's to null. Otherwise the target's
        // existing instance is reused, or a new one is built with the no-arg constructor of the
        // source's runtime class. InstantiationException or IllegalAccessException from that
        // constructor propagates. Only the @Column fields of the embedded object are copied, with
        // the same internal-name filter.
        for (Field field : getEmbeddedFields(source)) {
            boolean accessModifierFlag = false;
            if (!field.isAccessible()) {
                field.setAccessible(true);
                accessModifierFlag = true;
            }
            Object embeddedSource = field.get(source);
            if (embeddedSource != null) {
                Object embeddedTarget = field.get(target);
                if (embeddedTarget == null) {
                    embeddedTarget = embeddedSource.getClass().newInstance();
                    field.set(target, embeddedTarget);
                }
                for (Field embeddedField : getAttributeFields(embeddedSource, ignoreInternalValues)) {
                    boolean accessModifierFlag2 = false;
                    if (!embeddedField.isAccessible()) {
                        embeddedField.setAccessible(true);
                        accessModifierFlag2 = true;
                    }
                    Object fieldValue = embeddedField.get(embeddedSource);
                    embeddedField.set(embeddedTarget, fieldValue);

                    if (accessModifierFlag2) {
                        embeddedField.setAccessible(false);
                    }
                }
            } else {
                field.set(target, null);
            }

            if (accessModifierFlag) {
                field.setAccessible(false);
            }
        }

        // LOB fields are chosen by declared type but read through getters on the domain objects.
        // The target is written only through setAttributeValue, and only when updateRequired shows
        // that something changed.
        for (Field field : getLargeObjectFields(source)) {
            boolean accessModifierFlag = false;
            if (!field.isAccessible()) {
                field.setAccessible(true);
                accessModifierFlag = true;
            }

            try {
                // The getter name is built from the field name, for example field "attachment"
                // gives getAttachment(). It is resolved on the source domain object's class and
                // invoked on both domain objects, so the target's domain object must be of a type
                // that declares it.
                Method getter = getGetterForField(source.getDomainObject(), field);
                CoseLob sourceLob = (CoseLob) getter.invoke(source.getDomainObject());
                CoseLob targetLob = (CoseLob) getter.invoke(target.getDomainObject());

                boolean updateRequired = false;
                if (sourceLob != null) {
                    // The target has no LOB, so the source's CoseLob instance itself is handed to
                    // the target, and both objects then share it.
                    if (targetLob == null) {
                        targetLob = sourceLob;
                        updateRequired = true;
                    } else {
                        // copy changed lob field values from source into target
                        for (Field lobField : sourceLob.getClass().getDeclaredFields()) {
                            if (LOB_FIELDS.contains(lobField.getName())) {
                                boolean accessModifierFlag2 = false;
                                if (!lobField.isAccessible()) {
                                    lobField.setAccessible(true);
                                    accessModifierFlag2 = true;
                                }
                                // mimeType and fileName are always compared; data is compared only
                                // when the source LOB reports its data as set.
                                if (!DATA.equals(lobField.getName()) || sourceLob.isLobDataSet()) {
                                    Object lobFieldValue = lobField.get(sourceLob);
                                    Object otherLobFieldValue = lobField.get(targetLob);
                                    // Arrays.equals compares byte arrays by content, because
                                    // equals on arrays would only compare identity; two different
                                    // arrays with the same bytes cause no update.
                                    if (lobField.getType() == byte[].class) {
                                        if (!Arrays.equals((byte[]) lobFieldValue,
                                                (byte[]) otherLobFieldValue)) {
                                            lobField.set(targetLob, lobFieldValue);
                                            updateRequired = true;
                                        }
                                    } else {
                                        // A null source value clears a non-null target value;
                                        // otherwise equals decides. Example: "a.txt" against
                                        // "a.txt" changes nothing, while null against "b.txt" sets
                                        // null and marks an update.
                                        if ((lobFieldValue == null && otherLobFieldValue != null) ||
                                                (lobFieldValue != null && !lobFieldValue.equals(lobField.get(targetLob)))) {
                                            lobField.set(targetLob, lobFieldValue);
                                            updateRequired = true;
                                        }
                                    }
                                    if (accessModifierFlag2) {
                                        lobField.setAccessible(false);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The source has no LOB but the target does, so the target's LOB is cleared by
                    // passing null to setAttributeValue.
                    if (targetLob != null) {
                        targetLob = null;
                        updateRequired = true;
                    }
                }
                // When the target LOB was changed in place, the same instance is passed back, so
                // the domain object is still told of the change.
                if (updateRequired) {
                    target.getDomainObject().setAttributeValue(field.getName(), targetLob);
                }
            } catch (NoSuchMethodException e) {
                throw new COSERuntimeException("Cannot find lob value for field " + field.getName(), e);
            } catch (InvocationTargetException e) {
                throw new COSERuntimeException("Cannot find lob value for field " + field.getName(), e);
            }
            if (accessModifierFlag) {
                field.setAccessible(false);
            }
        }

        // A null source value leaves the target field as it is rather than clearing it. A non-null
        // value must be an InventoryEntity. Its domain object is looked up with findByUniqueKey,
        // and that result's entity is set on the target through its setter, so the target refers
        // to the instance the manager returns and not to the source's.
        for (Field field : getDynamicEnumFields(source)) {
            LOGGER.trace("Updating dynamic enumeration for {}", field.getName());
            Object value;
            boolean accessModifierFlag = false;
            if (!field.isAccessible()) {
                field.setAccessible(true);
                accessModifierFlag = true;
            }

            value = field.get(source);

            if (accessModifierFlag) {
                field.setAccessible(false);
            }

            if (value != null) {
                if (!(value instanceof InventoryEntity)) {
                    throw new COSERuntimeException("Dynamic enumeration field '" + field.getName() + "' is not of type InventoryEntity");
                }
                InventoryEntity dynamicEnumValue = (InventoryEntity) value;

                DomainObject dynamicEnum = dynamicEnumValue.getDomainObject();
                DomainObject liveDynamicEnumValue = null;
                LOGGER.trace("Finding dynamic enumeration value for {}", dynamicEnumValue.getName());
                try {
                    liveDynamicEnumValue = domainManager.findByUniqueKey(dynamicEnum);
                } catch (Exception e) {
                    throw new COSERuntimeException("Cannot find dynamic enumeration value for field " + field.getName(), e);
                }

                try {
                    // The setter is resolved on the target's class from the field name and its
                    // declared type, for example field "status" gives setStatus with that type as
                    // the parameter.
                    Method setterMethod = getSetterForField(target, field);
                    setterMethod.invoke(target, liveDynamicEnumValue.getEntity());
                } catch (SecurityException e) {
                    throw new COSERuntimeException("Unable to set dynamic enumeration value for field " + field.getName(), e);
                } catch (NoSuchMethodException e) {
                    throw new COSERuntimeException("Unable to set dynamic enumeration value for field " + field.getName(), e);
                } catch (IllegalArgumentException e) {
                    throw new COSERuntimeException("Unable to set dynamic enumeration value for field " + field.getName(), e);
                } catch (InvocationTargetException e) {
                    throw new COSERuntimeException("Unable to set dynamic enumeration value for field " + field.getName(), e);
                }
            }
        }
        return target;
    }

    private Set<Field> getAttributeFields(Object entity, boolean ignoreInternalValues) {
        Class<?> clazz;
        if (entity instanceof HibernateProxy) {
            clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(entity);
        } else {
            clazz = entity.getClass();
        }
        Set<Field> fields = new HashSet<Field>();


        Collection<String> hashProperties = null;
        Collection<String> hurProperties = null;

        // data model entities
        if (entity instanceof VersionedHibernateEntity) {
            hashProperties = ((VersionedHibernateEntity) entity).getEntityMetaData().getRelationHashProperties().values();
            hurProperties = ((VersionedHibernateEntity) entity).getEntityMetaData().getRelationHURProperties().values();
        }

        while (clazz != null && clazz != Object.class) {
            List<Field> declaredFields = Arrays.asList(clazz.getDeclaredFields());
            for (Field declaredField : declaredFields) {

                if (ignoreInternalValues && INTERNAL_ATTRIBUTES.contains(declaredField.getName())) {
                    continue;
                }

                // data model entities
                if ((entity instanceof VersionedHibernateEntity) && (hashProperties.contains(declaredField.getName()) || hurProperties.contains(declaredField.getName()))) {
                    continue;
                }
                if (hasAnnotation(clazz, declaredField, Column.class)) {
                    fields.add(declaredField);
                }
            }
            clazz = clazz.getSuperclass();
        }
        return fields;
    }

    private Set<Field> getEmbeddedFields(InventoryEntity entity) {
        Class<?> clazz;
        if (entity instanceof HibernateProxy) {
            clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(entity);
        } else {
            clazz = entity.getClass();
        }
        Set<Field> fields = new HashSet<Field>();
        while (clazz != null && clazz != Object.class) {
            List<Field> declaredFields = Arrays.asList(clazz.getDeclaredFields());
            for (Field declaredField : declaredFields) {
                if (hasAnnotation(clazz, declaredField, Embedded.class)) {
                    fields.add(declaredField);
                }
            }
            clazz = clazz.getSuperclass();
        }
        return fields;
    }

    /**
     * Selects fields by declared type rather than annotation: any field typed HibernateLob or a
     * subtype of it, at any level of the hierarchy.
     */
    private Set<Field> getLargeObjectFields(InventoryEntity entity) throws IllegalArgumentException, IllegalAccessException {
        Class<?> clazz;
        if (entity instanceof HibernateProxy) {
            clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(entity);
        } else {
            clazz = entity.getClass();
        }

        Set<Field> fields = new HashSet<Field>();
        while (clazz != null && clazz != Object.class) {
            List<Field> declaredFields = Arrays.asList(clazz.getDeclaredFields());
            for (Field declaredField : declaredFields) {
                if (HibernateLob.class.isAssignableFrom(declaredField.getType())) {
                    fields.add(declaredField);
                }
            }
            clazz = clazz.getSuperclass();
        }
        return fields;
    }

    private Set<Field> getDynamicEnumFields(InventoryEntity entity) {
        Class<?> clazz;
        if (entity instanceof HibernateProxy) {
            clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(entity);
        } else {
            clazz = entity.getClass();
        }
        Set<Field> fields = new HashSet<Field>();

        while (clazz != null && clazz != Object.class) {
            List<Field> declaredFields = Arrays.asList(clazz.getDeclaredFields());
            for (Field declaredField : declaredFields) {
                if (declaredField.getType().getAnnotation(DynamicEnumeration.class) != null) {
                    fields.add(declaredField);
                }
            }
            clazz = clazz.getSuperclass();
        }
        return fields;
    }

    /**
     * getMethod finds only public methods, inherited ones included; the parameter type must match
     * the field's declared type exactly, or NoSuchMethodException is thrown.
     */
    private Method getSetterForField(Object object, Field field) throws SecurityException, NoSuchMethodException {
        Class<?> clazz;
        if (object instanceof HibernateProxy) {
            clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(object);
        } else {
            clazz = object.getClass();
        }
        String fieldName = field.getName();
        String methodName = "set" + ("" + fieldName.charAt(0)).toUpperCase() + fieldName.substring(1);
        return clazz.getMethod(methodName, field.getType());
    }

    /**
     * Takes no arguments and, like the setter lookup, finds only public methods.
     */
    private Method getGetterForField(Object object, Field field) throws SecurityException, NoSuchMethodException {
        Class<?> clazz;
        if (object instanceof HibernateProxy) {
            clazz = HibernateProxyHelper.getClassWithoutInitializingProxy(object);
        } else {
            clazz = object.getClass();
        }
        String fieldName = field.getName();
        String methodName = "get" + ("" + fieldName.charAt(0)).toUpperCase() + fieldName.substring(1);
        return clazz.getMethod(methodName);
    }

    /**
     * The first call for a Field stores its getAnnotations() list, and later calls reuse it. A
     * match requires exactly the same annotation type, so meta-annotations do not count.
     */
    @SuppressWarnings("unchecked")
    private boolean hasAnnotation(Class clazz, Field field, Class<? extends Annotation> annotationClass) {
        if (!fieldAnnotations.containsKey(field)) {
            fieldAnnotations.put(field, Arrays.asList(field.getAnnotations()));
        }
        for (Annotation annotation : fieldAnnotations.get(field)) {
            if (annotation.annotationType().equals(annotationClass)) {
                return true;
            }
        }
        return false;
    }
}
