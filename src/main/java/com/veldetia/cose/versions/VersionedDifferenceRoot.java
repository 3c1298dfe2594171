package com.veldetia.cose.versions;

import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.Difference;

/**
 *
 * A VersionedDifferenceObject that is a root; isRoot returns true
 * to tell them apart from other VersionedDifferenceObject instances.
 *  
 * VersionedDifferenceRoot instances also hold a reference to the 
 * VersionedObjectDelta the difference tree was started from.
 *
 * @see    com.veldetia.cose.versions.VersionedDifferenceObject
 * 
 */
public class VersionedDifferenceRoot extends VersionedDifferenceObject {

   private final VersionedObjectDelta<VersionedDomainObject> startingObjectDelta;

     
   /**
    * VersionedDifferenceRoot constructor. To be called when the state of the VersionedDifferenceObject
    * is determined from the VersionedObjectDelta itself.
    *
    * @param        objectDelta the relationship to another VersionedDomainObject
    *               giving rise to the difference in this VersionedDifferenceObject instance.
    *               
    * @param        startingObjectDelta: the VersionedObjectDelta the difference tree was started from.
    *               
    * @see com.veldetia.cose.versions.VersionedContextDelta
    * 
    */  
   public VersionedDifferenceRoot(VersionedObjectDelta<VersionedDomainObject> objectDelta, 
                                  VersionedObjectDelta<VersionedDomainObject> startingObjectDelta) {
      // Passing null lets the state be derived from objectDelta, as in VersionedDifferenceObject.
      this(objectDelta, startingObjectDelta, null);
   }
   
     
   /**
    * VersionedDifferenceRoot constructor.
    *
    * @param        objectDelta the relationship to another VersionedDomainObject
    *               giving rise to the difference in this VersionedDifferenceObject instance.
    *
    * @param        startingObjectDelta: the VersionedObjectDelta the difference tree was started from.
    * 
    * @param        differenceOverride to be provided if the state of the VersionedObjectDelta does not
    * determine the state of this VersionedDifferenceObject; if null the state is determined from the objectDelta.
    *               
    * @see com.veldetia.cose.versions.VersionedContextDelta
    * 
    */  
   public VersionedDifferenceRoot(VersionedObjectDelta<VersionedDomainObject> objectDelta, 
                                  VersionedObjectDelta<VersionedDomainObject> startingObjectDelta,
                                  Difference differenceOverride) {   
      // super clears the source and target objects when objectDelta is a VersionedContextDelta. If
      // startingObjectDelta is that same instance, it is cleared as well.
      super(objectDelta, differenceOverride);
      this.startingObjectDelta = startingObjectDelta;
   }
   
   // Public Methods

   public VersionedObjectDelta<VersionedDomainObject> getStartingObjectDelta() {
      return this.startingObjectDelta;
   }
   
   @Override
   public boolean isRoot() {
      // A root still compares equal to any node with the same object id, because equals is
      // inherited.
      return true;
   }
   
}
