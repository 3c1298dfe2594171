/*
 * Abstract base mapped superclass for persisted entities. It maps a required name and an
 * optimistic-lock version, and keeps per-instance state that is never stored: a dirty flag, read
 * permission, delete mode, inner entities and security delete issues. getDomainObject builds a
 * domain wrapper by reflection the first time it is asked for, then caches it. It first unwraps
 * any Hibernate proxy, then asks the subclass for the domain class, and finally calls that class's
 * constructor that takes the entity's concrete class. The registered
 * HibernateInventoryEventListener calls getDomainObject, so persistence lifecycle events reach
 * that wrapper. Most relation hooks return empty defaults for subclasses to override.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.security.Permissible;
import com.veldetia.cose.session.DeleteMode;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Base entity class
 **/
@MappedSuperclass
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@EntityListeners(HibernateInventoryEventListener.class)
public abstract class HibernateEntity implements InventoryEntity, Serializable, CoseEntity, Permissible {


	private static final long serialVersionUID = 2L;

	/*
	 * Persistence-related constants
	 */
	public static final String OBJECT_ID_COLUMN = "OBJECT_ID";
	public static final String OBJECT_ID_SEQ = "OBJECT_ID_SEQ";
	public static final String OPTLOCK_COLUMN = "OPTLOCK";
	
	protected transient Map<String, HibernateEntity> securityDeleteIssues = new HashMap<String, HibernateEntity>();



	/**
	 * Name of the read permission field.
	 */
	public static final String READ_PERMITTED_FIELD = "readPermitted";
	
	/*
	 * Read permissions
	 */
	@Transient
	protected boolean readPermitted = true;

	/**
	 * Null names are rejected by the column when the entity is flushed; setName does no check of
	 * its own.
	 */
	@Column(name = "NAME", nullable = false, length = 100)
	private String name;

	/**
	 * The persistence provider increments this on every update and compares it to detect
	 * concurrent modification.
	 */
	@Version
	@Column(name = OPTLOCK_COLUMN)
	private Integer lockVersion;

	/**
	 * Cache for getDomainObject; setDomainObject can replace it, and setting it to null makes the
	 * next get build a new one.
	 */
	@Transient
	private DomainObject domainObject;

	/**
	 * Records whether entity has been changed.
	 */
	@Transient
	private boolean dirty;
	
	/**
	 * Inner entities.
	 */
	@Transient
	protected Set<CoseEntity> innerEntities = new HashSet<CoseEntity>();
	
	/**
	 * New instances start in SAFE mode until setDeleteMode is called.
	 */
	@Transient
	private DeleteMode deleteMode = DeleteMode.SAFE;
	

	public HibernateEntity() {
	    //empty
	}
	
	public HibernateEntity(String name) {
		setName(name);
	}
	
	@Override
	public Integer getLockVersion() {
		return lockVersion;
	}

	@Override
	public void setLockVersion(Integer lockVersion) {
		this.lockVersion = lockVersion;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Transient //tell hibernate not to persist this
	public Object getDelegate()
	{
		return this;
	}

	@Transient //tell hibernate not to persist this
	public boolean isPersistent()
	{
		return true;
	}
	
	protected abstract Class<? extends DomainObject> getDomainClass();
	
	/**
	 * This is the runtime class, which for a proxy is the proxy subclass, so getDomainObject calls
	 * it on the unwrapped instance.
	 */
	@SuppressWarnings("unchecked")
    protected Class<? extends InventoryEntity> getEntityClass(){
		return (Class<? extends InventoryEntity>) this.getClass();
	}
	
	@Override
	public DomainObject getDomainObject() {
		// The wrapper is built only once per instance; later calls return the cached object.
		if(domainObject == null){
			try {
				// Unwrapping makes sure the constructor lookup below uses the real entity class
				// rather than a proxy class.
				HibernateEntity realHibernateEntity = getRealHibernateEntity(this);

				Class<? extends DomainObject> domainClass = getDomainClass();
				if(domainClass == null){
					throw new COSERuntimeException("Unable to find matching domain class for entity class \"" + realHibernateEntity.getClass().getName() + "\".  Please check if:\n"
						+ "- the COSE Realm has been initialized\n"
						+ "- the corresponding domain classes are available (on the class path, or in a J2EE application)\n"
						+ "- the generated ModelProviderImpl class is available\n"
						+ "- the matching META-INF/services/com.veldetia.cose.model.ModelProvider file is available");
				}

				// getConstructor matches parameter types exactly and only finds public
				// constructors, so the domain class needs a public constructor whose parameter is
				// this concrete entity class.
				Constructor<? extends DomainObject> domainConstructor = domainClass.getConstructor(realHibernateEntity.getEntityClass());
	
				// The wrapper receives this instance, which may be the proxy, not the unwrapped
				// one.
				domainObject = domainConstructor.newInstance(this);
			} catch (Exception e) {
				// Reflection failures are rethrown unchecked with the cause kept, for example a
				// missing constructor or one that throws.
				throw new COSERuntimeException("Exception getting domain object from entity object: " + e.getMessage(), e);
			}
		}

		return domainObject;
	}

	@Override
	public void setDomainObject(DomainObject domainObject) {
		this.domainObject = domainObject;
	}

	/**
	 * Returns <code>true</code> if entity has been changed by a write operation.
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Flags the entity as being changed by a write operation.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Makes sure the object passed in is not a proxy.
	 */
	static <T extends InventoryEntity> T getRealHibernateEntity(final T entity){
		T  entityLocal = null;
		if(entity == null){
			throw new IllegalArgumentException("Entity passed for initialisation is null");
		}

		// Forces a lazy proxy to load, so getImplementation below returns a loaded object; a
		// non-proxy entity is returned unchanged.
		Hibernate.initialize(entity);
		entityLocal = entity;
		if (entity instanceof HibernateProxy) {
			final HibernateProxy hibernateProxy = (HibernateProxy) entity;
			@SuppressWarnings("unchecked")
            T instance = (T)hibernateProxy.getHibernateLazyInitializer()
					.getImplementation();
			entityLocal = instance; 
		}
		return entityLocal;
	}

	/**
	 * Tests entity equivalence by comparing the entity class and the Object ID (PK).
	 */
	@Transient //tell hibernate not to persist this
	public boolean isEquivalent(InventoryEntity entity) {
		if(this == entity) return true; 
		if( ! (entity instanceof HibernateEntity)) return false; //this includes null check

		// Hibernate.getClass resolves proxies to their underlying class, so a proxy and a loaded
		// instance of the same entity can still match.
		if( ! Hibernate.getClass(entity).equals(Hibernate.getClass(this)) ) return false;

		final HibernateEntity inventoryEntity = (HibernateEntity) entity;
		// An id of 0 never matches: two distinct objects that both have id 0 are not equivalent.
		if(getObjectId() == 0) return false;
		if(getObjectId() != inventoryEntity.getObjectId()) return false;
		return true;
	}
	
	@Override
	@Transient //tell hibernate not to persist this
    public Map<String, Object> getUniqueKeyParameters()
    {
		//Optimally sub-classes will implement this method for the implementation of their own unique key parameters.
    	return new HashMap<String, Object>();
    }
	
	@Override
	public void verifyKeyFieldsPopulated() throws UniqueKeyException{
		//no key fields to verify by default
	}
	

	protected Set<CoseEntity> getInnerEntities() {
		return innerEntities;
	}

	/**
	 * This replaces the set reference, so later add and remove calls act on the caller's set.
	 */
	protected void setInnerEntities(Set<CoseEntity> newEntities) {
		this.innerEntities = newEntities;
	}
	
	/**
	 * Membership follows the entities' equals and hashCode.
	 */
	protected void addInnerEntity(CoseEntity newEntity){
		if(!innerEntities.contains(newEntity))
		{
			innerEntities.add(newEntity);
		}
	}

	protected void removeInnerEntity(CoseEntity entity){
		if(innerEntities.contains(entity))
		{
			innerEntities.remove(entity);
		}
	}

	/**
	 * The removal runs first, so if oldEntity equals newEntity, the entity is still present
	 * afterwards.
	 */
	protected void swapInnerEntities(CoseEntity oldEntity, CoseEntity newEntity){
		removeInnerEntity(oldEntity);
		addInnerEntity(newEntity);
	}


	@Transient
	public void reconcileBackReference(String relationName)
	{
		// by default do nothing
	}

	/**
	 * These defaults return the immutable empty set, so callers cannot add to the result.
	 */
	@Transient
	public Set<? extends InventoryEntity> getDelayedBackReferencesToAdd(String relationName)
	{
		return Collections.emptySet();
	}

	@Transient
	public Set<? extends InventoryEntity> getDelayedBackReferencesToRemove(String relationName)
	{
		return Collections.emptySet();
	}

	@Transient
	public Set<? extends InventoryEntity> getRelationToAdd(String relationName)
	{
		return Collections.emptySet();
	}

	@Override
	@Transient
	public Set<? extends InventoryEntity> getRelationToRemove(String relationName)
	{
		return Collections.emptySet();
	}

	@Transient
	@Deprecated
	public Set<String> getCompositeParentRelations()
	{
		// Answered from the entity metadata, not from a per-instance default.
		return getEntityMetaData().getCompositeParentRelations();
	}

	@Transient
	public Set<String> getAggregateParentRelations() {
		return Collections.emptySet();
	}

	@Transient
	@Deprecated
	public Set<String> getCompositeChildRelations()
	{
		return getEntityMetaData().getCompositeChildRelations();
	}

	public DeleteMode getDeleteMode()
	{
		return deleteMode;
	}
	
	public void setDeleteMode(DeleteMode deleteMode)
	{
		this.deleteMode = deleteMode;
	}

	public boolean isInitialised(String propertyName)
	{
		// Reports whether a lazily loaded property has been fetched, without triggering a load.
		return Hibernate.isPropertyInitialized(this, propertyName);
	}
	
	public Map<String, HibernateEntity> getSecurityDeleteIssues() {
		return this.securityDeleteIssues;
	}
	
	@Override
	public Set<? extends InventoryEntity> getCompositionParents(){
		return Collections.emptySet();
	}
	
	public Set<? extends InventoryEntity> getCompositionChildren(){
		return Collections.emptySet();
	}

    @Override
    public Object getRelation(String relationName)
    {
        // default implementation, may be overridden
        return null;
    }	
	
	 /**
	  * Defaults to true and is never stored, so each newly built or loaded instance starts out
	  * permitted.
	  */
	 public boolean isReadPermitted() {
		return readPermitted;
	}


	public void setReadPermitted(boolean readPermitted) {
		this.readPermitted = readPermitted;
	}
}
