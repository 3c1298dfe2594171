/*
 * Copies Hibernate-managed inventory entities into detached object graphs that no longer depend on
 * a session. detach and detachAll take each domain object's entity and call detachEntity at depth
 * 1. detachEntity builds a new instance with the same object id. While the depth is within
 * maxDepth it copies every instance field by reflection, recursing into related entities and
 * collections at depth + 1; otherwise it falls back to an attribute-level shallow copy. Two maps
 * keyed by class name and object id hold the copies already made, so repeated or cyclic references
 * reuse one copy; nothing in this class clears them, so they persist across calls on one instance.
 * Per-field relation rules come from the relation map, the keepKeys flag and the defaults, and LOB
 * fields are rebuilt as non-contextual Blob and Clob values.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.CoseBlobType;
import com.veldetia.cose.model.CoseClobType;
import com.veldetia.cose.model.CoseLob;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.UniqueKeyMetaDataElement;
import com.veldetia.cose.security.COSESecurityManager;
import com.veldetia.cose.session.DetachParameters;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.RelationMapEntry;
import com.veldetia.cose.session.RelationParameter;
import com.veldetia.cose.utils.UORParamString;
import com.veldetia.cose.utils.vo.ClassFieldFilter;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.QueryResult;
import com.veldetia.cose.versions.VersionedQueryContext;
import com.veldetia.cose.versions.Versioning;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.Embeddable;

import org.hibernate.Hibernate;
import org.hibernate.bytecode.javassist.FieldHandled;
import org.hibernate.engine.jdbc.NonContextualLobCreator;
import org.hibernate.intercept.FieldInterceptionHelper;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainObjectDetacher implements DetachParameters {
	
	private final COSERealm realm;
	private final DomainManager domainManager;
	/**
	 * Entities that have been deep copied, or are being deep copied, keyed by getUniqueCacheId. An
	 * entry is added before the recursion starts, so a cycle back to the same entity finds it.
	 */
	private final Map<Serializable, InventoryEntity> deepCopies = new HashMap<Serializable, InventoryEntity>();
	/**
	 * Copies made when the depth limit or a repeat prevented a deep copy. A later visit at a
	 * shallower depth reuses the same instance and may then deep copy into it.
	 */
	private final Map<Serializable, InventoryEntity> shallowCopies = new HashMap<Serializable, InventoryEntity>();
	/**
	 * Keyed by entity class, converted from each entry's domain class in setRelationMap. It stays
	 * null until that setter runs, and getRelationMapForClass treats null like an empty map,
	 * meaning no rules.
	 */
	private Map<Class<? extends InventoryEntity>, RelationMapEntry> relationMap = null;
	/**
	 * When true, a repeated entity gets its existing deep copy. When false, a repeated entity goes
	 * down the shallow path instead, which yields a separate instance from the deep copy.
	 */
	private boolean allowCyclic = false;
	/**
	 * The root is detached at depth 1, so the default deep copies only the root. Its related
	 * entities sit at depth 2 and get shallow copies.
	 */
	private int maxDepth = 1;
	/**
	 * When false, a shallow copy carries only its object id and whatever its constructor sets.
	 */
	private boolean shallowCopyAttributes = true;
	private boolean keepRelationsByDefault = true;
	/**
	 * Set through detachKeys. When true, unique-key fields are kept in
	 * determineRelationshipInstructions, and unique-key relations are detached in shallowCopy.
	 */
	private boolean keepKeys = false;
	private boolean keepClobsByDefault = true;
	private boolean keepBlobsByDefault = true;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DomainObjectDetacher.class);
	
	public DomainObjectDetacher(COSERealm realm, DomainManager domainManager) {
		this.realm = realm;
		this.domainManager = domainManager;
	}
	
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#getMaxDepth()
	 */
	@Override
	public int getMaxDepth() {
		return maxDepth;
	}
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#setMaxDepth(int)
	 */
	@Override
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#isAllowCyclic()
	 */
	@Override
	public boolean isAllowCyclic() {
		return allowCyclic;
	}
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#setAllowCyclic(boolean)
	 */
	@Override
	public void setAllowCyclic(boolean allowCyclic) {
		this.allowCyclic = allowCyclic;
	}
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#isShallowCopyAttributes()
	 */
	@Override
	public boolean isShallowCopyAttributes() {
		return shallowCopyAttributes;
	}
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#setShallowCopyAttributes(boolean)
	 */
	@Override
	public void setShallowCopyAttributes(boolean shallowCopyAttributes) {
		this.shallowCopyAttributes = shallowCopyAttributes;
	}
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#isKeepRelationsByDefault()
	 */
	@Override
	public boolean isKeepRelationsByDefault() {
		return keepRelationsByDefault;
	}
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#setKeepRelationsByDefault(boolean)
	 */
	@Override
	public void setKeepRelationsByDefault(boolean keepRelationsByDefault) {
		this.keepRelationsByDefault = keepRelationsByDefault;
	}

	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#isKeepBlobsByDefault()
	 */
	@Override
	public boolean isKeepBlobsByDefault() {
		return keepBlobsByDefault;
	}

	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#setKeepBlobsByDefault(boolean)
	 */
	@Override
	public void setKeepBlobsByDefault(boolean keepBlobsByDefault) {
		this.keepBlobsByDefault = keepBlobsByDefault;
	}

	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#isKeepClobsByDefault()
	 */
	@Override
	public boolean isKeepClobsByDefault() {
		return keepClobsByDefault;
	}

	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#setKeepClobsByDefault(boolean)
	 */
	@Override
	public void setKeepClobsByDefault(boolean keepClobsByDefault) {
		this.keepClobsByDefault = keepClobsByDefault;
	}

	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#getRelationMap()
	 */
	@Override
	public RelationMapEntry[] getRelationMap() {
		// Entries come back in hash-map order, not in the order given to setRelationMap.
		return relationMap.values().toArray(new RelationMapEntry[relationMap.size()]);
	}
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#setRelationMap(com.veldetia.cose.session.RelationMapEntry[])
	 */
	@Override
	public void setRelationMap(RelationMapEntry[] map) {
		// Each entry is re-keyed by the entity class of its domain class, so a later entry for the
		// same domain class replaces an earlier one.
		relationMap = new HashMap<Class<? extends InventoryEntity>, RelationMapEntry>(map.length);
		for (int i = 0; i < map.length; i++) {
			Class<? extends DomainObject> domainClass = map[i].getDomainClass();
			Class<? extends InventoryEntity> entityClass = realm.getModel().getEntityClass(domainClass);
			if (entityClass == null) {
				throw new IllegalArgumentException("Domain class " + domainClass.getName() + " not known to COSE");
			}
			relationMap.put(entityClass, map[i]);
		}
	}
	


	/**
	 * For a proxy, the id is read from the lazy initializer without loading the entity. A
	 * RevisionKey identifier yields its object id, and any other identifier is cast to Long.
	 */
	private long getObjectId(InventoryEntity entity) {
		if (entity instanceof HibernateProxy) {
			Serializable identifier = ((HibernateProxy)entity).getHibernateLazyInitializer().getIdentifier();
			if (identifier instanceof RevisionKey) {
				return ((RevisionKey)identifier).getObjectId();
			}
			else {
				return (Long)identifier;
			}
		}
		else {
			return entity.getObjectId();
		}
	}
	
	/**
	 * A class a.b.Port with object id 42 yields "a.b.Port:42". The name comes from the runtime
	 * class, so a proxy's class name is used when a proxy is passed.
	 */
	private String getUniqueCacheId(InventoryEntity entity) {
		return entity.getClass().getName() + ":" + getObjectId(entity);
	}
	
	/**
	 * Initializes a proxy, which may load it, so that the concrete implementation class is
	 * returned rather than the proxy class. Copies are then built from the real subclass.
	 */
	private Class<?> getEntityClass(Object entity) {
		Object targetEntity = entity;
		if (targetEntity instanceof HibernateProxy) {
			Hibernate.initialize(targetEntity);
			targetEntity = ((HibernateProxy)targetEntity).getHibernateLazyInitializer().getImplementation();
		}
		return targetEntity.getClass();
	}
	
	@SuppressWarnings({ "unchecked" })
	private <T extends InventoryEntity> T getNewInstance(T entity) throws IllegalAccessException, InstantiationException {
		// Needs a no-arg constructor that Class.newInstance can reach. Only the object id is set
		// here; the callers fill in everything else.
		T newInstance = (T) getEntityClass(entity).newInstance();
		newInstance.setObjectId(getObjectId(entity));
		return newInstance;
	}
	
	/**
	 * Embeddable values may have a private no-arg constructor, so accessibility is raised for the
	 * call and then restored. A class without a declared no-arg constructor throws
	 * NoSuchMethodException.
	 */
	private <T> T getEmbeddedNewInstance(T entity) throws IllegalAccessException, InstantiationException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
		Constructor<? extends Object> defaultConstructor = entity.getClass().getDeclaredConstructor();
		boolean accessModifierFlag=false; 
		if (!defaultConstructor.isAccessible()){
			defaultConstructor.setAccessible(true);
			accessModifierFlag = true;
		}
		T newInstance = (T) defaultConstructor.newInstance();
		if (accessModifierFlag){
			defaultConstructor.setAccessible(false);
		}
		return newInstance;	
	}
	
	/**
	 * Walks from the concrete class up to, but not including, Object. The result is a HashSet, so
	 * fields are visited in no fixed order.
	 */
	private Set<Field> getFields(Object entity) {
		Class<?> clazz = getEntityClass(entity);
		Set<Field> fields = new HashSet<Field>();
		while ((clazz != null) && (clazz != Object.class)) {
			fields.addAll(getInstanceFields(clazz));
			clazz = clazz.getSuperclass();
		}
		return fields;
	}
	
	/**
	 * Collects only fields named revisionKey anywhere in the hierarchy, whatever their modifiers.
	 * shallowCopy copies these for versioned entities.
	 */
	private Set<Field> getVersionedCoseFields(Object entity) {
		Class<?> clazz = getEntityClass(entity);
		Set<Field> fields = new HashSet<Field>();
		while ((clazz != null) && (clazz != Object.class)) {
			Field[] declaredFields = clazz.getDeclaredFields();
			for (Field field : declaredFields) {
				if ("revisionKey".equals(field.getName())) {
					fields.add(field);
				}
			}
			clazz = clazz.getSuperclass();
		}
		return fields;
	}
	
	private List<Field> getInstanceFields(Class<?> clazz) {
		Field[] declaredFields = clazz.getDeclaredFields();
		List<Field> fields = new ArrayList<Field>(declaredFields.length);
		for (Field field : declaredFields) {
			if (!Modifier.isStatic(field.getModifiers())) {
				// Fields whose type name contains "javassist" are skipped, so they are never
				// copied onto the new instance.
				if (!field.getType().getName().contains("javassist")) {
					fields.add(field);
				}
			}
		}
		return fields;
	}
	
	
	/**
	 * True when the field name matches an element name of any unique key in the entity's class
	 * metadata. It is always false for objects that are not InventoryEntity.
	 */
	private <T> boolean isKey(T object, String fieldName) {
		if (InventoryEntity.class.isAssignableFrom(object.getClass())) {
			DomainObject domainObject = ((InventoryEntity)object).getDomainObject();
			for (Entry<UORParamString, UniqueKeyMetaData> uniqueKeyEntry : domainObject.getClassMetaData().getUniqueKeyMetaData().entrySet()) {
				for (Entry<String, UniqueKeyMetaDataElement> uniqueKeyElement : uniqueKeyEntry.getValue().getUniqueKeyElements().entrySet()) {
					UniqueKeyMetaDataElement keyElement = uniqueKeyElement.getValue();
					if (keyElement.getElementName().equals(fieldName)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * Walks from the concrete class up through its InventoryEntity superclasses, consulting the
	 * relation-map entry of each class. An entry naming the field decides at once and stops the
	 * walk. A "*" entry decides only if nothing nearer the subclass already has, so an explicit
	 * name on a superclass overrides a wildcard on a subclass. Example: a subclass exclude map
	 * with "*" sets keep to false; an include map on the superclass naming the field then sets
	 * keep to true and stops.
	 */
	private RelationshipInstruction determineRelationshipInstructions(Object object, String fieldName) {
		Boolean keepField = null;
		Set<Class<?>> specificTypes = new HashSet<Class<?>>();
		
		RelationMapEntry lastRelMapEntry = null;
		Class<?> entityClass = getEntityClass(object);
		Class<?> clazz = entityClass;
		while (clazz != null) {
			RelationMapEntry relMapEntry = getRelationMapForClass(clazz);
			if (relMapEntry != null) {
				Map<String, RelationParameter> relationships = relMapEntry.getRelationships();
				boolean isExcludeRelationMap = relMapEntry.isExclude();
				RelationParameter thisFieldInstructions = relationships.get(fieldName);
				// When an entry holds both "*" and this field name, only the wildcard branch below
				// runs, so the walk does not stop at that entry.
				boolean anyField = relationships.containsKey("*");
				boolean thisField = thisFieldInstructions != null;
				// Type filters come only from include maps; an exclude entry leaves the set empty,
				// which means no filtering.
				if (thisField && !isExcludeRelationMap){ //If we are INCLUDING this field, extract the classes
					specificTypes = thisFieldInstructions.getTypesToDetach();
				}
				
				
				if (isExcludeRelationMap) {
					if (anyField) {
						if (keepField == null) {
							keepField = false;
						}
					}
					else if (thisField) {
						keepField = false;
						break;
					}
				}
				else {
					if (anyField) {
						if (keepField == null) {
							keepField = true;
						}
					}
					else if (thisField) {
						keepField = true;
						break;
					}
				}
				
				lastRelMapEntry = relMapEntry;
			}
			// The walk stops at the first superclass that is not an InventoryEntity.
			if ((clazz.getSuperclass() != null) && (InventoryEntity.class.isAssignableFrom(clazz.getSuperclass()))) {
				clazz = clazz.getSuperclass();
			}
			else {
				clazz = null;
			}
		}
		if (keepField != null) {
			return new RelationshipInstruction(keepField,specificTypes);
		}
		// Only consulted when no map entry decided the field, so an explicit exclude still wins
		// over keepKeys.
		if (keepKeys && isKey(object, fieldName)) {
			return new RelationshipInstruction(true,Collections.<Class<?>>emptySet());
		}
		// An entry was found, but none mentioned the field or "*". The topmost such entry decides:
		// an exclude map keeps fields it does not list, and an include map drops them.
		if (lastRelMapEntry != null) {
			return new RelationshipInstruction(lastRelMapEntry.isExclude(),specificTypes);
		}
		// No class in the hierarchy has an entry, so the global default applies.
		return new RelationshipInstruction(keepRelationsByDefault,specificTypes);
	}
	
	
	/**
	 * Exact class lookup only; the caller walks the superclasses itself.
	 */
	private RelationMapEntry getRelationMapForClass(Class<?> entityClass) {
		if ((relationMap != null) && (!relationMap.isEmpty())) {
			return relationMap.get(entityClass); 
		}
		else {
			return null;
		}
	}
	
	/**
	 * Copies values through the attribute metadata rather than raw fields, while the security
	 * manager forces the source readable; the finally block undoes this. Read-only attributes are
	 * set by reflection, LOB attributes go through detachLob, and the rest go through the domain
	 * object's setAttributeValue. Unique-key relations are detached only when keepKeys is set.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void shallowCopy(InventoryEntity sourceEntityOrProxy, InventoryEntity target, int depth)
			throws IllegalAccessException, SecurityException, NoSuchFieldException, InstantiationException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException {
		// The source proxy is unwrapped here so reflection reads the real entity's fields.
		InventoryEntity source = HibernateEntity.getRealHibernateEntity(sourceEntityOrProxy);
		LOGGER.trace("Creating shallow copy for " + source.getClass().getSimpleName() + "[" + source.getObjectId() + "]");
		
		COSESecurityManager securityManager = new COSESecurityManager();
		try {
			securityManager.forceReadable(source.getDomainObject());
			for (Entry<String, AttributeMetaData> attribute : source.getDomainObject().getClassMetaData().getAttributeMetaData().entrySet()) {
				
				String attributeName = attribute.getKey();
				AttributeMetaData attrMetaData = attribute.getValue();
				if(attrMetaData.isReadOnly()){
					// A dotted name such as "a.b" means field b inside the embedded value held in
					// field a. A missing embedded value on the target is created first, so b has
					// somewhere to go.
					if(attributeName.contains(".")){
						String[] splitString = attributeName.split("\\.");
						String embeddedClassField = splitString[0];
						Field embeddedClass = getDeclaredField(target.getClass(), embeddedClassField);
						
						boolean accessModifierFlag=false; 
						if (!embeddedClass.isAccessible()){
							embeddedClass.setAccessible(true);
							accessModifierFlag = true;
						}
						
						Object embeddedType = embeddedClass.get(target);
						if(embeddedType==null){
							 embeddedType = embeddedClass.getType().newInstance();
							 embeddedClass.set(target, embeddedType);
						}	
						
						Field readOnlyField = getDeclaredField(embeddedClass.getType(), splitString[1]);
						
						boolean accessModifierFlagTwo=false; 
						if (!readOnlyField.isAccessible()){
							readOnlyField.setAccessible(true);
							accessModifierFlagTwo = true;
						}
						Object sourceEmbeddedType = embeddedClass.get(source);
						// A null embedded value on the source leaves the target's newly created
						// embedded value with its defaults.
						if (sourceEmbeddedType != null) {
							readOnlyField.set(embeddedType, readOnlyField.get(sourceEmbeddedType));
						}
						
						if (accessModifierFlag){
							embeddedClass.setAccessible(false);
						}
						if (accessModifierFlagTwo){
							readOnlyField.setAccessible(false);
						}
					}else{
					
						// Derived read-only fields are not copied
						if(!attrMetaData.isDerived()){
							Field field = getDeclaredField(target.getClass(), attributeName);
							
							boolean accessModifierFlag=false; 
							if (!field.isAccessible()){
								field.setAccessible(true);
								accessModifierFlag = true;
							}
							field.set(target, field.get(source));
							if (accessModifierFlag){
								field.setAccessible(false);
							}
						}
					}
				}
				else if(attrMetaData.getAttributeType() != null && CoseLob.class.isAssignableFrom(attrMetaData.getAttributeType())) {
					// The field is looked up on the source class and then set on the target. This
					// works because getNewInstance builds the target from the same concrete class.
					Field field = getDeclaredField(source.getClass(), attributeName);					
					boolean accessModifierFlag=false; 
					if (!field.isAccessible()){
						field.setAccessible(true);
						accessModifierFlag = true;
					}					
					HibernateLob sourceFieldValue = (HibernateLob) field.get(source);
					HibernateLob targetFieldValue = detachLob(sourceFieldValue);
					field.set(target, targetFieldValue);

					if (accessModifierFlag){
						field.setAccessible(false);
					}
				}
				else{
					if (!attrMetaData.isCollection()) {
						// This relies on the target's domain object being initialized, which
						// detachEntity does before calling here.
						target.getDomainObject().setAttributeValue(attributeName, source.getDomainObject().getAttributeValue(attributeName));
					}
					else {
						// We do a shallow copy of collections as well
						List<?> sourceList = (List<?>)source.getDomainObject().getAttributeValue(attributeName);
						if (sourceList != null) {
							// The list is copied, so the detached entity does not share the
							// source's list, though its elements are shared. A null source list
							// leaves the target's value unchanged.
							List<?> targetList = new ArrayList(sourceList); 
							target.getDomainObject().setAttributeValue(attributeName, targetList);
						}
					}
				}
			}
			// The lock version is copied for every entity, versioned or not.
			target.setLockVersion(source.getLockVersion());
			if ((source instanceof VersionedHibernateEntity)) {
				((VersionedHibernateEntity)target).setDeleted(((VersionedHibernateEntity)source).isDeleted());
				((VersionedHibernateEntity)target).setLatestInBranch(((VersionedHibernateEntity)source).isLatestInBranch());
				((VersionedHibernateEntity)target).setLocalDiscrepancyStatus(((VersionedHibernateEntity)source).getLocalDiscrepancyStatus());
				((VersionedHibernateEntity)target).setPlannedDiscrepancyStatusAsString(((VersionedHibernateEntity)source).getPlannedDiscrepancyStatusAsString());
				for (Field field : getVersionedCoseFields(source)) {
					boolean accessModifierFlag=false; 
					if (!field.isAccessible()){
						field.setAccessible(true);
						accessModifierFlag = true;
					}
					field.set(target, field.get(source));	
					if (accessModifierFlag){
						field.setAccessible(false);
					}
				}
			}
			if (keepKeys) {
				for (Entry<UORParamString, UniqueKeyMetaData> uniqueKeyEntry : source.getDomainObject().getClassMetaData().getUniqueKeyMetaData().entrySet()) {
					for (Entry<String, UniqueKeyMetaDataElement> uniqueKeyElement : uniqueKeyEntry.getValue().getUniqueKeyElements().entrySet()) {
						UniqueKeyMetaDataElement keyElement = uniqueKeyElement.getValue();
						if (DomainObject.class.isAssignableFrom(keyElement.getElementType())) {
							Object relation = source.getDomainObject().getRelation(keyElement.getElementName());
							if ((relation != null) && (relation instanceof DomainObject)) {
								// The key relation is detached at depth + 1, so the usual depth
								// and cache rules decide whether it is deep or shallow.
								InventoryEntity copy = detachEntity(((DomainObject)relation).getEntity(), depth + 1);
								target.getDomainObject().setRelation(keyElement.getElementName(), copy.getDomainObject());
							}
						}
					}
				}
			}
		}
		finally {
			securityManager.unforceReadable(source.getDomainObject());
		}
		// readPermitted is copied after the forced-readable state has been undone.
		if ((source instanceof HibernateEntity) && (target instanceof HibernateEntity)) {
			boolean readPermitted = ((HibernateEntity)source).isReadPermitted();
			((HibernateEntity)target).setReadPermitted(readPermitted);
		}
	}
	
	/**
	 * Searches the class and then each superclass in turn. NoSuchFieldException is thrown only
	 * once the chain passes Object.
	 */
	private Field getDeclaredField(Class<?> clazz , String fieldPointer) throws NoSuchFieldException{
			
		if(clazz!=null){
			try{
				return clazz.getDeclaredField(fieldPointer);
			}catch(NoSuchFieldException nsfe){
				return getDeclaredField(clazz.getSuperclass(), fieldPointer);		
			}
		}else{
			throw new NoSuchFieldException("Field not found: " + fieldPointer);
		}		
	}
	
	/**
	 * Copies every instance field of the real source onto the target. Entity and proxy values are
	 * detached recursively, collections are refilled member by member, Embeddable values are
	 * cloned, and other values are assigned as they are. The two object ids are used only in log
	 * messages. sourceDomainObject drives filtered relation queries, including for fields of
	 * embedded values.
	 */
	@SuppressWarnings("unchecked")
	private <T> void deepCopy(T sourceEntityOrProxy, T target, long sourceObjectId, long targetObjectId, int depth, DomainObject sourceDomainObject)
			throws IllegalAccessException, InstantiationException, SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, NoSuchFieldException {
		T source = sourceEntityOrProxy;
		if (source instanceof HibernateProxy) {
			source = (T) ((HibernateProxy)source).getHibernateLazyInitializer().getImplementation();
		}
			
		LOGGER.trace("Deep copying " + source.getClass().getSimpleName() + "["+ sourceObjectId +"] at depth " + depth);
		for (Field field : getFields(source)) {
			boolean accessModifierFlag=false; 
			if (!field.isAccessible()){
				field.setAccessible(true);
				accessModifierFlag = true;
			}
			
			Object fieldValue = field.get(source);
			String fieldName = field.getName();
			
								
			// A null value fails this test and the Collection test, so it is assigned as null in
			// the last branch.
			if (isInventoryEntityOrHibernateProxyKeepField(fieldValue)) {
				RelationshipInstruction relationInstruction = determineRelationshipInstructions(source, fieldName);
				// A relation that is not kept leaves the target field as the new instance's
				// constructor left it.
				if (relationInstruction.keep()) {
					LOGGER.trace("Keeping entity field " + fieldName);					
					
					// LOB-valued relations are rebuilt by detachLob rather than detached as
					// entities.
					if (fieldValue instanceof CoseLob){
						HibernateLob targetFieldValue = detachLob((HibernateLob)fieldValue);
						field.set(target, targetFieldValue);
					}
					else{
						InventoryEntity childEntity = null;
						// Instead of the loaded value, the relation is queried again, filtered to
						// the requested classes, and only the first result is detached. An empty
						// result sets the field to null.
						if (relationInstruction.keepSpecificTypes()) {
							LOGGER.trace(fieldName + " - Keep specific types: " + relationInstruction.getSpecificTypesAsString());
							
							QueryResult<? extends DomainObject> result = getRelationValueWithClassFilters(sourceDomainObject, fieldName, relationInstruction.getSpecificTypes());
							if (!result.getList().isEmpty()) {
								// The relation should be one-to-one
								childEntity = detachEntity(result.getList().get(0).getEntity(), depth + 1);
							}
						}
						else {
							childEntity = detachEntity((InventoryEntity)fieldValue, depth + 1);
						}
						try{
							field.set(target, childEntity);
						}
						catch(IllegalArgumentException e){
							LOGGER.error("Error setting field value, " +
									"source object [" + sourceObjectId + "], target object [" + targetObjectId + "], "
											+ "field name [" + fieldName + "], childEntity [" + childEntity.getObjectId()
											+ "], childEntity Class [" + childEntity.getClass().getName() + "]" + ", fieldValue [" + ((InventoryEntity)fieldValue).getObjectId()
											+ "], fieldValue Class [" + fieldValue.getClass().getName() + "]", e);
							throw e;
						}
					}
				}
			}
			else if (fieldValue instanceof Collection) {
				// We only detach collections in the detailed model (those that have a domain class)
				RelationshipInstruction relationInstruction = determineRelationshipInstructions(source, fieldName);
				// Collections not described in the owner's attribute or relation metadata count as
				// back references and are never followed.
				if (relationInstruction.keep() && !isBackReference(fieldName, source)) {
					LOGGER.trace("Keeping collection field " + fieldName);
					
					Collection<?> detachableValues = (Collection<?>)fieldValue;
					
					if (relationInstruction.keepSpecificTypes()) {
						Collection<InventoryEntity> detachableEntities = new HashSet<InventoryEntity>();
						LOGGER.trace(fieldName + " - Keep specific types: " + relationInstruction.getSpecificTypesAsString());
						QueryResult<? extends DomainObject> results = getRelationValueWithClassFilters(sourceDomainObject, fieldName, relationInstruction.getSpecificTypes());
					
						for (DomainObject result : results.getList()) {
							detachableEntities.add(result.getEntity());
						}
						detachableValues = detachableEntities;
					}
					
					// Members are added to the collection the target's constructor created. If
					// that collection is null, nothing is copied.
					Collection<Object> targetCollection = (Collection)field.get(target);
					
					if (targetCollection != null && detachableValues != null) {
						for (Object member : detachableValues) {
							try{
								if (member instanceof InventoryEntity) {
									// Each entity member is detached at depth + 1. Other members,
									// such as plain values, are added as the same objects.
									targetCollection.add(detachEntity((InventoryEntity)member, depth + 1));
								}
								else {
									targetCollection.add(member);
								}
							}catch(IllegalArgumentException e){
								LOGGER.error("Error setting field value, " +
										"source object [" + sourceObjectId + "], target object [" + targetObjectId + "], "
										+ "field name [" + fieldName + "]", e);
								throw e;
							}
						}
					}
				}
			}
			else {
				Object replacementValue = fieldValue;
				// An Embeddable value gets a fresh instance that is deep copied at the same depth,
				// so embedding does not count as a level. Other values, strings included, are
				// assigned by reference.
				if ((fieldValue != null) && (fieldValue.getClass().isAnnotationPresent(Embeddable.class))) {
					replacementValue = getEmbeddedNewInstance(fieldValue);
					deepCopy(fieldValue, replacementValue, sourceObjectId, targetObjectId, depth, sourceDomainObject);
				}
				field.set(target, replacementValue);					
			}
				
			if (accessModifierFlag){
				field.setAccessible(false);
			}
		}
	}

	/**
	 * Applies only to HibernateEntity owners. A name missing from both the attribute and the
	 * relation metadata counts as a back reference.
	 */
	private boolean isBackReference(String relationName, Object owner) {
		if (owner instanceof HibernateEntity) {
			ClassMetaData metaData = ((HibernateEntity)owner).getDomainObject().getClassMetaData();
			return (metaData.getAttributeMetaData().get(relationName) == null) && 
					(metaData.getRelationMetaData().get(relationName) == null);
		}
		else {
			return false;
		}
	}
	
	/**
	 * For versioned driving objects, the manager's current querying revision is saved, or the
	 * branch if there is no revision. The driving object's own context is then applied, and the
	 * query runs with a class filter. The finally block clears both the branch and the revision
	 * and re-applies the saved context. The save must happen before the context is applied, or the
	 * caller's context would be lost.
	 */
	private QueryResult<? extends DomainObject> getRelationValueWithClassFilters(DomainObject drivingObject,
			String relationName, Set<Class<?>> specificTypes){
		DomainObject object = null;  
		try {
			// For versioned objects, remember the current querying context and apply the driving object's context
			if(Versioning.isVersioned(drivingObject.getClass())) {
				object = domainManager.getQueryingRevision();
				if(object == null) {
					object = domainManager.getQueryingBranch();	
				}
				if(drivingObject.getEntity() instanceof VersionedHibernateEntity) { // put keys to same domain manager
					RevisionKey key = ((VersionedHibernateEntity)drivingObject.getEntity()).getRevisionKey();
					VersionedQueryContext drivingObjectContext = (VersionedQueryContext) key.getQueryingBranchOrRevision();
					if(drivingObjectContext != null) {
						drivingObjectContext.setQueryContext(domainManager);	
					}					
				}				
			}
			
			QueryRequest request = new QueryRequest();
			ClassFieldFilter filter = new ClassFieldFilter(specificTypes);
			request.getFilterList().add(filter);
			// Offset 0 and limit -1 are passed through to queryRelatedObjects; the only filter is
			// the class filter.
			return domainManager.queryRelatedObjects(drivingObject, relationName, 0, -1, request);
			
		} finally{			
			if(Versioning.isVersioned(drivingObject.getClass())) {
				domainManager.setQueryingBranch(null);
				domainManager.setQueryingRevision(null);
				if(object != null) { // re-set back previous context
					((VersionedQueryContext)object).setQueryContext(domainManager);
				}				 
			}
		}
	}
	
	/**
	 * True for proxies and loaded entities alike; false for null.
	 */
	private boolean isInventoryEntityOrHibernateProxyKeepField(Object fieldValue) {
		boolean result = false;
		if ((fieldValue instanceof HibernateProxy) || (fieldValue instanceof InventoryEntity)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Creates or reuses the copy for an entity at the given depth and returns it. An id of zero
	 * returns the same object, not a copy. Example with maxDepth 1: root A at depth 1 is deep
	 * copied, and its relation B at depth 2 fails the depth test and is stored as a shallow copy.
	 * A second reference to B at depth 2 finds that shallow copy and returns it unchanged.
	 */
	private InventoryEntity detachEntity(InventoryEntity entity, int depth) throws InstantiationException, IllegalAccessException, SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, NoSuchFieldException {
		if (entity == null) {
			return null;
		}
		
		if (entity.getObjectId() == 0L){
			LOGGER.warn("Cannot detach an entity that is not managed (id is zero), class [{}], name [{}]", entity.getClass().getName(), entity.getName());
			return entity;
		}
		
		LOGGER.trace("Detaching entity " + entity.getClass().getSimpleName() + "["+ entity.getObjectId() +"] at depth " + depth);
		
		String cacheId = getUniqueCacheId(entity);
		// The cached deep copy is returned only when cyclic reuse is allowed. Dynamic enums never
		// take this path.
		if (deepCopies.containsKey(cacheId) && isAllowCyclic() && !entity.getDomainObject().getClassMetaData().isDynamicEnum()) {
			LOGGER.trace("Returning cached deep copy");
			return deepCopies.get(cacheId);
		}
		
		InventoryEntity newCopy;
		// Reusing the shallow instance means a later deep pass fills the same object that earlier
		// references already point to.
		if (shallowCopies.containsKey(cacheId)) {
			LOGGER.trace("Getting cached shallow copy");
			newCopy = shallowCopies.get(cacheId);
		}
		else {
			LOGGER.trace("Creating new copy");
			newCopy = getNewInstance(entity);
			// The domain object is created here because shallowCopy writes through the target's
			// domain object.
			newCopy.getDomainObject(); // Make sure it is initialized and the readPermitted field is initialized
		}
		
		// With allowCyclic true, an entity already deep copied has returned at the check above, so
		// this test really guards the case where allowCyclic is false. Dynamic enums always take
		// the shallow path.
		if ((depth <= getMaxDepth())
				&& (!deepCopies.containsKey(cacheId) || isAllowCyclic())
				&& (!entity.getDomainObject().getClassMetaData().isDynamicEnum())) {

				// The entry is registered before copying, so a cycle that reaches this entity
				// during deepCopy sees it.
				deepCopies.put(cacheId, newCopy);
				deepCopy(entity, newCopy, entity.getObjectId(), newCopy.getObjectId(), depth, entity.getDomainObject());
		}
		// If maximum depth has been reached or cyclic relationship is detected we only create a shallow copy (attributes only)
		else if (!shallowCopies.containsKey(cacheId)){
			shallowCopies.put(cacheId, newCopy);
			if (isShallowCopyAttributes()) {
				shallowCopy(entity, newCopy, depth);
			}
		}
		
		// Drop the domain object and field handler from the detached copy
		newCopy.setDomainObject(null);
		if (FieldInterceptionHelper.isInstrumented(newCopy)){
			((FieldHandled)newCopy).setFieldHandler(null);
		}

		LOGGER.trace("Returning detached entity [" + newCopy.getObjectId() + "]");
		return newCopy;
	}
	
	/**
	 * Public entry point; the root always starts at depth 1.
	 */
	public InventoryEntity detachEntity(InventoryEntity entity) throws IllegalAccessException, InstantiationException, SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, NoSuchFieldException {
		return detachEntity(entity, 1);
	}
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#detach(T)
	 */
	@Override
	public <T extends DomainObject> T detach(T object) {
		if (object == null) {
			return null;
		}
		InventoryEntity entity = object.getEntity();
		try {
			return (T)detachEntity(entity).getDomainObject();
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(e);
		} catch (SecurityException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(e);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(e);
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.veldetia.cose.session.DetachParameters#detachAll(java.util.Collection)
	 */
	@Override
	public <T extends DomainObject> List<T> detachAll(Collection<T> objectList) {
		// Results keep the input's order, and a null element maps to null. Every element shares
		// this instance's caches, so an entity reachable from several inputs is copied only once.
		List<T> result = new ArrayList<T>(objectList.size());
		for (T t : objectList) {
			result.add(detach(t));
		}
		return result;
	}	
	
	// lob support:
		private HibernateLob detachLob(HibernateLob lobOrProxy) throws InstantiationException, IllegalAccessException, SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException {
			if (lobOrProxy == null) {
				return null;
			}
			if (lobOrProxy.getObjectId() == 0L){
				LOGGER.warn("Cannot detach an lob that is not managed (id is zero), class [{}]", lobOrProxy.getClass().getName());
				return lobOrProxy;
			}
			
			LOGGER.trace("Detaching lob " + lobOrProxy.getClass().getSimpleName() + "["+ lobOrProxy.getObjectId() +"]");
			HibernateLob lob = HibernateLob.getRealHibernateLob(lobOrProxy);			
			HibernateLob newCopy = getNewLobInstance(lob);

			LOGGER.trace("Creating copy for " + lob.getClass() + "[" + lob.getObjectId() + "]");		
			for (Field field : getFields(lob)) {
				
				// lobDataSet keeps the value from the new instance's constructor unless a dropped
				// Blob or Clob clears it below.
				if(field.getName().equals("lobDataSet")){
					continue;
				}
				
				boolean accessModifierFlag=false; 
				if (!field.isAccessible()){
					field.setAccessible(true);
					accessModifierFlag = true;
				}
				
				Object fieldValue = null;			
				if (Blob.class.isAssignableFrom(field.getType())) {
					if(keepBlobsByDefault) {
						byte[] byteArray =  ((CoseBlobType)lob).getBlobData();		            				
		            	if(byteArray == null) {
		            		fieldValue = null;
		            	} else { // session-independent lob creation
		            		fieldValue = NonContextualLobCreator.INSTANCE.createBlob(byteArray);
		            	}
					} else {
						newCopy.setLobDataSet(false);
					}
		        } else if (Clob.class.isAssignableFrom(field.getType())) {
		        	if(keepClobsByDefault) {
		        		String clobData = ((CoseClobType)lob).getClobData();
		        		if(clobData == null) {
		        			fieldValue = null;
		        		} else {
		        			fieldValue = NonContextualLobCreator.INSTANCE.createClob(clobData);
		        		}
		        	} else {
		        		newCopy.setLobDataSet(false);
		        	}
		        } else {
		        	// Transient fields are not read, so the new copy gets null for them.
		        	if ((field.getModifiers() & Modifier.TRANSIENT) == 0) {
		        		fieldValue = field.get(lob);
		        	}
		        }
				field.set(newCopy, fieldValue);
				if (accessModifierFlag){
					field.setAccessible(false);
				}
			}
			return newCopy;
		}	

	@SuppressWarnings({ "unchecked"})
	private <T extends HibernateLob> T getNewLobInstance(T lob) throws IllegalAccessException, InstantiationException {
		T newInstance = (T) getEntityClass(lob).newInstance();
		newInstance.setObjectId(getObjectId(lob));
		return newInstance;
	}
	private long getObjectId(HibernateLob lob) {
			return lob.getObjectId();
	}
	
	/**
	 * Takes effect for later detach calls only; copies already cached are not revisited.
	 */
	public void detachKeys(boolean keepKeys) {
		this.keepKeys = keepKeys;
	}
	
	public boolean isDetachKeys() {
		return this.keepKeys;
	}
	
	
	/**
	 * An immutable decision for one field: whether to keep it, and which classes to filter by. An
	 * empty type set means the loaded value is used without a filter query.
	 */
	private static class RelationshipInstruction {
		
		private final boolean keepField;
		private final Set<Class<?>> specificTypes;
		
		public RelationshipInstruction(boolean keepField, Set<Class<?>> specificTypes) {
			super();
			this.keepField = keepField;
			this.specificTypes = specificTypes;
		}
		
		public boolean keep() {
			return keepField;
		}
		
		public boolean keepSpecificTypes() {
			return !specificTypes.isEmpty();
		}
		
		public Set<Class<?>> getSpecificTypes() {
			return specificTypes;
		}
		
		/**
		 * Comma-separated canonical class names, used only in trace logs. An empty set gives an
		 * empty string.
		 */
		public String getSpecificTypesAsString() {
			StringBuilder sb = new StringBuilder();
			boolean firstType = true;
			for (Class<?> clazz : specificTypes) {
				if (firstType) {
					firstType = false;
				}
				else {
					sb.append(", ");
				}
				sb.append(clazz.getCanonicalName());
			}
			return sb.toString();
		}
	}
}
