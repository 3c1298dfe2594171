package com.veldetia.cose.versions;

import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.LockEntity;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.utils.UORParamString;
import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexProperty;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A Lock represents a locked branch on the system.
 *
 */
@FlexEntity
public class Lock extends DomainObject {

	private static final long serialVersionUID = 1L;

	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
	 */
	private static final ThreadLocal<DateFormat> LOCK_NAME_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			// Millisecond resolution in the default time zone, so two locks created in the same
			// millisecond get the same name.
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		}
	};

	@FlexTransient
	private static Class<? extends InventoryEntity> ENTITY_CLASS;

	/**
	 * Property name: Branch
	 */
	@FlexTransient
	public final static String BRANCH = "branch";

	@FlexTransient
	@XmlTransient
	protected static final ClassMetaData CLASS_METADATA;

	 // initialize metaData
	static {
		Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<String, RelationMetaData>();
		Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<String, AttributeMetaData>();

		// Each lock points at one branch; the relation cascades REFRESH and PERSIST.
		RelationMetaData relation = new RelationMetaData(Branch.class, BRANCH,
				RelationCategory.ASSOCIATION, "ManyToOne",
				RelationMultiplicity.OneToOne, true, Arrays.asList("REFRESH", "PERSIST"),
				"revisions", false, false);
		relationMetaDataTmp.put(BRANCH, relation);

		// Left empty, so Lock has no unique key and nothing here makes the timestamp names unique.
		Map<UORParamString, UniqueKeyMetaData> uniqueKeyMetaData = new HashMap<UORParamString, UniqueKeyMetaData>();

		CLASS_METADATA = new ClassMetaData(Lock.class, true, Collections
				.unmodifiableMap(relationMetaDataTmp), Collections
				.unmodifiableMap(attributeMetaDataTmp), "Lock",
				"A Lock represents lock on a branch", uniqueKeyMetaData, false, false);
	}

	public Lock(){
		// The new lock is named after its creation time, in the form yyyy/MM/dd HH:mm:ss.SSS. Call
		// setEntityClass first, or a null entity class reaches the superclass constructor.
		super(ENTITY_CLASS, LOCK_NAME_FORMAT.get().format(new Date()));
	}

	/**
	 * Constructor
	 *
	 * @param entity
	 */
	public Lock(LockEntity entity) {
		super(entity);
	}

	@Override
	public LockEntity getEntity() {
		return (LockEntity) super.getEntity();
	}

	/**
	 * Returns the branch which is locked.
	 *
	 * @return the branch which is locked.
	 */
	@FlexProperty
	@XmlElement(name=BRANCH)
	public Branch getBranch() {
		final BranchEntity targetEntity = getEntity().getBranch();
		return targetEntity != null ? targetEntity.getDomainObject() : null;
	}

	/**
	 * Set the branch of the lock.
	 *
	 * @param branch
	 *            the new branch.
	 */
	public void setBranch(Branch branch) {
		// A null branch fails here with a NullPointerException from branch.getEntity().
		getEntity().setBranch(branch.getEntity());
	}

	/**
	 * <p>Sets the Lock locking object ({@link VersionedDomainObject#getObjectReference()}).</p>
	 *
	 * @param domainObject - the {@link VersionedDomainObject} into the lockingObject value
	 * @return the {@link DomainObjectReference} that was set on the {@link #getLockingObject()}
	 *
	 * @throws IllegalArgumentException if the supplied {@link VersionedDomainObject} is null
	 */
	public DomainObjectReference addLockingObject(VersionedDomainObject domainObject) {
		if (domainObject == null) {
			throw new IllegalArgumentException("Lock.addLockingObject() - missing domainObject argument");
		}

		// Returns the reference the entity created for the locking object.
		return getEntity().addLockingObject(domainObject.getEntity());
	}

	/**
	 * Removes the lockingObject reference from this Lock.
	 *
	 */
	public void removeLockingObject() {
		getEntity().removeLockingObject();
	}

	/**
	 * Return an {@link DomainObjectReference} of the object that created the lock on the Branch - the
	 * object this lock is locking.
	 *
	 * @return {@link DomainObjectReference} - the {@link VersionedDomainObject#getObjectReference()} of the object
	 *         this lock was created for - locking it.
	 */
	public DomainObjectReference getLockingObject() {
		return getEntity().getLockingObject();
	}

	@Override
	public Set<DomainObject> getCompositionParents() {
		// no composite relations
		return Collections.emptySet();
	}

	@Override
	public Set<DomainObject> getCompositionChildren() {
		// no composite relations
		return Collections.emptySet();
	}

	@Override
	public Class<? extends InventoryEntity> getEntityClass() {
		// Fails until setEntityClass has supplied a class.
		if (ENTITY_CLASS == null) {
			throw new IllegalStateException(MessageFormat.format(
					"{0} class not initialized with entity class", this
							.getClass().getName()));
		}
		return ENTITY_CLASS;
	}

	@Override
	@FlexProperty
	public ClassMetaData getClassMetaData() {
		return CLASS_METADATA;
	}

	public static void setEntityClass(
			Class<? extends InventoryEntity> entityClass) {
		// Before the first set, any value including null is accepted; afterwards only a class with
		// the same name passes, and null or another class throws.
		if (ENTITY_CLASS != null
				&& (entityClass == null || !ENTITY_CLASS.getName().equals(entityClass.getName()))) {
			throw new IllegalStateException(MessageFormat.format(
					"{0} class already initialized", ENTITY_CLASS.getName()));
		}

		ENTITY_CLASS = entityClass;
	}
}
