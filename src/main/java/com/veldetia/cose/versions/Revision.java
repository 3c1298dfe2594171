package com.veldetia.cose.versions;

import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.RevisionEntity;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.session.DomainManager;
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
 * A Revision represents a commit to a branch on the system. A revision will always be related to one
 * specific branch.
 *
 * @see Branch
 */
@FlexEntity
public class Revision extends DomainObject implements VersionedQueryContext {

	private static final long serialVersionUID = 1L;

	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
	 */
	private static final ThreadLocal<DateFormat> REVISION_NAME_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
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

	/**
	 * Property name: Source branch
	 */
	@FlexTransient
	public final static String SOURCE_BRANCH = "sourceBranch";

	/**
	 * Property name: When the object was created
	 */
	@FlexTransient
	public final static String CREATED_DATE = "createdDate";

	/**
	 * Property name: Which user created the object.
	 */
	@FlexTransient
	public final static String MODIFYING_USER = "modifyingUser";

	@FlexTransient
	@XmlTransient
	protected static final ClassMetaData CLASS_METADATA;

	// initialize metaData
	static {
		final Map<String, RelationMetaData> relationMetaDataTmp = new HashMap<>();
		final Map<String, AttributeMetaData> attributeMetaDataTmp = new HashMap<>();

		// Each revision points at one branch; "revisions" pairs with Branch's one-to-many relation
		// mapped by "branch".
		RelationMetaData relation = new RelationMetaData(Branch.class, BRANCH,
				RelationCategory.ASSOCIATION, "ManyToOne",
				RelationMultiplicity.OneToOne, true, Arrays.asList("REFRESH", "PERSIST"),
				"revisions", false, false);
		relationMetaDataTmp.put(BRANCH, relation);

		// no source branch relation - the source branch can be null

		final Map<UORParamString, UniqueKeyMetaData> uniqueKeyMetaData = new HashMap<>();

		CLASS_METADATA = new ClassMetaData(Revision.class, true, Collections
				.unmodifiableMap(relationMetaDataTmp), Collections
				.unmodifiableMap(attributeMetaDataTmp), "Revision",
				"A revision represents a single changeset on a Branch - a collection of changes committed to the database in one request",
				uniqueKeyMetaData, false, false);
	}

	public Revision(){
		// Named after the creation time in the default time zone, at millisecond resolution; two
		// revisions created in the same millisecond share a name.
		super(ENTITY_CLASS, REVISION_NAME_FORMAT.get().format(new Date()));
	}

	/**
	 * Constructor
	 *
	 * @param entity
	 */
	public Revision(RevisionEntity entity) {
		super(entity);
	}

	@Override
	public RevisionEntity getEntity() {
		return (RevisionEntity) super.getEntity();
	}

	/**
	 * Returns the {@link Branch} which this revision belongs to.
	 *
	 * @return the {@link Branch} which this revision belongs to
	 */
	@FlexProperty
	@XmlElement(name=BRANCH)
	public Branch getBranch() {
		final BranchEntity targetEntity = getEntity().getBranch();
		return targetEntity != null ? targetEntity.getDomainObject() : null;
	}

	/**
	 * <p>Returns the Source {@link Branch} which this revision belongs to.</p>
	 *
	 * <p>The stored value can be null. If so, the {@link #getBranch()} value is returned.</p>
	 *
	 * @return the Source {@link Branch} which this revision belongs to.
	 */
	@FlexProperty
	@XmlElement(name=SOURCE_BRANCH)
	public Branch getSourceBranch() {
		final BranchEntity sourceBranch = getEntity().getSourceBranch();

		// Returns null only when both the source branch and the branch are missing. A revision
		// without a stored source branch reports its own branch.
		return sourceBranch != null ? sourceBranch.getDomainObject() : getBranch();
	}

	/**
	 * Set the Source {@link Branch} of this Revision
	 *
	 * @param branch - the new {@link Branch} value
	 */
	public void setSourceBranch(Branch branch) {
		// Storing null clears the source branch, and the getter then falls back to getBranch().
		if (branch != null) {
			getEntity().setSourceBranch(branch.getEntity());
		} else {
			getEntity().setSourceBranch(null);
		}
	}

	/**
	 * returns the date this revision was committed
	 *
	 * @return Date
	 */
	public Date getCreatedDate() {
		return getEntity().getCreatedDate();
	}

	/**
	 * set the date this revision was committed
	 *
	 * @param createdDate
	 */
	public void setCreatedDate(Date createdDate) {
		getEntity().setCreatedDate(createdDate);
	}

	/**
	 * returns the user that committed the revision
	 *
	 * @return String
	 */
	public String getModifyingUser() {
		return getEntity().getModifyingUser();
	}

	/**
	 * sets the user that committed this revision.
	 *
	 * @param modifyingUser
	 *
	 */
	public void setModifyingUser(String modifyingUser) {
		getEntity().setModifyingUser(modifyingUser);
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

	@Override
	public String toString() {
		// The entity check keeps a revision without an entity from failing in toString.
		return getEntity() != null ? getEntity().toString() : "Revision[]";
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

	@Override
	public void setQueryContext(DomainManager domainManager) {
		if (domainManager != null) {
			// A null manager is ignored, leaving the querying revision unchanged.
			domainManager.setQueryingRevision(this);
		}
	}
	@Override
	public Object getAttributeValue(String attributeName) {
		// sourceBranch has no relation metadata, so generic attribute access is routed to the
		// accessors here. Reading it also applies the fallback to the owning branch.
		if (SOURCE_BRANCH.equals(attributeName)) {
			return getSourceBranch();
		} else {
			return super.getAttributeValue(attributeName);
		}
	}

	@Override
	public void setAttributeValue(String attributeName, Object attributeValue) {
		if (SOURCE_BRANCH.equals(attributeName)) {
			// The value must be a Branch or null, or the cast throws ClassCastException. After a
			// null is set, reading the attribute returns getBranch().
			setSourceBranch((Branch) attributeValue);
		} else {
			super.setAttributeValue(attributeName, attributeValue);
		}
	}
}
