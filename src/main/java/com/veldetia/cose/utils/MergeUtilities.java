package com.veldetia.cose.utils;

import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.DomainObjectAttributeMerger;

/**
 * Branching optimistic locking and branch merging handling
 * 
 */
public interface MergeUtilities {
    /**
     * Branching optimistic locking and branch merging handling
     * @param domainObject to verify
     * @param attributeName to test
     */
	public void beforeLoadingCollection(DomainObject domainObject, String attributeName);

	/**
     * Branching optimistic locking and branch merging handling
	 * @param <T> Type of domainObject
     * @param domainObject to clone
     * @param domainManager to use
     * @param merger to use
     * @return entity clone
     */
	public <T extends DomainObject> T cloneToBranch(T domainObject, DomainManager domainManager, DomainObjectAttributeMerger merger);

	/**
     * Branching optimistic locking and branch merging handling
     * @param domainObject to update
     * @param branchObject to use for merging
     * @param domainManager to use
     * @param merger to use
     * @return entity clone
     */
	public DomainObject restore(DomainObject domainObject, DomainObject branchObject, DomainManager domainManager, DomainObjectAttributeMerger merger);
	
	/**
     * Branching optimistic locking and branch merging handling
	 * @param parentProxy to use
     * @param domainManager to use
     */
	public void delayedRestore(DomainObject parentProxy, DomainManager domainManager);

	/**
     * Branching optimistic locking and branch merging handling
     * @param parentObject to verify
     * @param removedRelatedObject to update
     * @param domainManager to use
     */
	public void handleRemovalOfRelatedObjectForUndeletingObject(DomainObject parentObject, DomainObject removedRelatedObject, DomainManager domainManager);
}
