package com.veldetia.cose.versions;

import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.VersionedDomainObject;

public interface VersionedObjectDelta<T extends VersionedDomainObject> {
	
	/** Source object of the delta */
	public T getSourceObject();
	public Branch getSourceBranch();
	/** Target object of the delta */
	public T getTargetObject();
	
    public void replaceTargetObject(T newTargetObject);

	public Branch getTargetBranch();
    /** Get objectId of delta */ 
	public String getObjectId();
    public DomainObjectReference getObjectReference();
    public VersionedQueryContext getSourceContext();
    public VersionedQueryContext getTargetContext();
    /**
     * Whether composite children are walked and linked from this object; the walker reads it for
     * both its walk and link passes.
     */
    public boolean isFollowComposite();
}
