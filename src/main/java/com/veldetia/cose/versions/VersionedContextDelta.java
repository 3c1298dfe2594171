package com.veldetia.cose.versions;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.DomainManager;

/**
 * VersionedContextDelta is a value object that is used to describe the difference of a {@link VersionedDomainObject}
 * between two different branches (source/target)
 *
 * @param <T>
 */
public class VersionedContextDelta<T extends VersionedDomainObject> implements VersionedObjectDelta<T>{

	protected final DomainManager domainManager;

	protected final DomainObjectReference domainObjectReference;

	protected final VersionedQueryContext sourceContext;
	protected final VersionedQueryContext targetContext;

	/**
	 * The source is fetched again on every getSourceObject call. The target stays cached until
	 * clearTargetObject or replaceTargetObject.
	 */
	protected T sourceObject;
	protected T targetObject;
	private final boolean includeDeleted;

	private final boolean followComposite;

	/**
	 * Creates a new VersionedObjectDelta between two branches (source and target).
	 *
	 * @param domainManager    - the {@link DomainManager} to use when loading stuff from source/target branches
	 * @param domainObjectReference  - the {@link DomainObjectReference} to get source and target objects using the correct ids.
	 * @param sourceContext - the source branch (the branch to compare "from")
	 * @param targetContext - the target branch (the branch to compare "to")
	 */
	public VersionedContextDelta(DomainManager domainManager, DomainObjectReference domainObjectReference,
			VersionedQueryContext sourceContext, VersionedQueryContext targetContext) {
		// Defaults to following composites and, through the next constructor, to including deleted
		// objects.
		this(domainManager, domainObjectReference, sourceContext, targetContext, true);
	}

	/**
	 * Creates a new VersionedObjectDelta between two branches (source and target).
	 *
	 * @param domainManager    - the {@link DomainManager} to use when loading stuff from source/target branches
	 * @param domainObjectReference  - the {@link DomainObjectReference} to get source and target objects using the correct ids.
	 * @param sourceContext - the source branch (the branch to compare "from")
	 * @param targetContext - the target branch (the branch to compare "to")
	 * @param followComposite - boolean value to ignore composite parent and children when processing
	 */
	public VersionedContextDelta(DomainManager domainManager, DomainObjectReference domainObjectReference,
			VersionedQueryContext sourceContext, VersionedQueryContext targetContext, boolean followComposite) {
		this(domainManager, domainObjectReference, sourceContext, targetContext, followComposite, true);
	}

	/**
	 * Creates a new VersionedObjectDelta between two branches (source and target).
	 *
	 * @param domainManager    - the {@link DomainManager} to use when loading stuff from source/target branches
	 * @param domainObjectReference  - the {@link DomainObjectReference} to get source and target objects using the correct ids.
	 * @param sourceContext - the source branch (the branch to compare "from")
	 * @param targetContext - the target branch (the branch to compare "to")
	 * @param followComposite - boolean value to ignore composite parent and children when processing
	 * @param includeDeleted - boolean value to include deleted object in comparison
	 */
	public VersionedContextDelta(DomainManager domainManager, DomainObjectReference domainObjectReference,
			VersionedQueryContext sourceContext, VersionedQueryContext targetContext, boolean followComposite, boolean includeDeleted) {
		if (domainManager == null) {
			throw new IllegalArgumentException("VersionDifferenceDelta: missing domainManager");
		}
		this.domainManager = domainManager;

		if (domainObjectReference == null) {
			throw new IllegalArgumentException("VersionDifferenceDelta: missing domainObjectReference");
		}
		this.domainObjectReference = domainObjectReference;

		if (sourceContext == null) {
			throw new IllegalArgumentException("VersionDifferenceDelta: missing source context");
		}
		this.sourceContext = sourceContext;

		if (targetContext == null) {
			throw new IllegalArgumentException("VersionDifferenceDelta: missing target context");
		}
		this.targetContext = targetContext;

		// validate that the queryingContexts are not equal.
		if (this.sourceContext.equals(this.targetContext)) {
			throw new IllegalArgumentException("VersionDifferenceDelta: source context and target context are equals");
		}

		this.followComposite = followComposite;

		this.includeDeleted = includeDeleted;
	}

	@Override
	public Branch getSourceBranch() {
		// A revision maps to its own branch; any other context type gives null.
		if (sourceContext instanceof Revision) {
			return ((Revision) sourceContext).getBranch();
		} else if (sourceContext instanceof Branch) {
			return (Branch) sourceContext;
		} else {
			return null;
		}
	}

	@Override
	public T getSourceObject() {
		// Records the thread's querying branch or revision before switching. The finally block
		// restores it even if the lookup throws, so the caller's query context is left unchanged.
		final QueryingBranchOrRevision cache = new QueryingBranchOrRevision(domainManager);
		try {
			sourceContext.setQueryContext(domainManager);
			// Unlike the target lookup, this one does not pass includeDeleted.
			sourceObject = (T) domainManager.findByReference(domainObjectReference);
		} finally {
			cache.setQueryingBranchOrRevision(domainManager);
		}

		return sourceObject;
	}

	@Override
	public Branch getTargetBranch() {
		if (targetContext instanceof Revision) {
			return ((Revision) targetContext).getBranch();
		} else if (targetContext instanceof Branch) {
			return (Branch) targetContext;
		} else {
			return null;
		}

	}

	@Override
	public T getTargetObject() {

		// A cached target skips the lookup entirely. A changed target context is not seen until
		// clearTargetObject is called.
		if (targetObject != null) {
			return targetObject;
		}
		final QueryingBranchOrRevision cache = new QueryingBranchOrRevision(domainManager);
		try {
			targetContext.setQueryContext(domainManager);
			targetObject = (T) domainManager.findByReference(domainObjectReference, includeDeleted);
		} finally {
			cache.setQueryingBranchOrRevision(domainManager);
		}

		return targetObject;
	}

	@Override
	public void replaceTargetObject(T newTargetObject) {
		// Only the object id is compared. Call this after the target has been loaded.
		if (!targetObject.getObjectId().equals(newTargetObject.getObjectId())) {
			throw new COSERuntimeException(
					"Attempting to replace targetObject in ObjectDelta with a new instance with a different objectId or branch");
		}

		this.targetObject = newTargetObject;
	}

	@Override
	public String getObjectId() {
		// Taken from the reference, so no object is loaded to answer it.
		return domainObjectReference.getDomainObjectId();
	}

	@Override
	public String toString() {
		return "VersionDifferenceDelta [domainObjectReference=" + domainObjectReference + "]";
	}

	@Override
	public DomainObjectReference getObjectReference() {
		return domainObjectReference;
	}

	@Override
	public VersionedQueryContext getSourceContext() {
		return sourceContext;
	}

	@Override
	public VersionedQueryContext getTargetContext() {
		return targetContext;
	}

	public void clearSourceObject() {
		this.sourceObject = null;
	}
	/**
	 * The next getTargetObject call reloads from the target context.
	 */
	public void clearTargetObject() {
		this.targetObject = null;
	}

	@Override
	public boolean isFollowComposite() {
		return followComposite;
	}

}
