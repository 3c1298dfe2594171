package com.veldetia.cose.versions;

import com.veldetia.cose.model.VersionedDomainObject;

/**
 *
 * Request object for a version difference starting from a domain object.
 *
 */
public class VersionedDifferenceRequest {

   private final VersionedDomainObject domainObject;
   private final boolean followComposites;


   /**
    * Creates a request that follows composites.
    *
    * @param domainObject The VersionedDomainObject instance from which the difference
    * processing should start.
    *
    */

   public VersionedDifferenceRequest(VersionedDomainObject domainObject) {
      this.domainObject = domainObject;
      // The single-argument form always follows composites; the two-argument constructor can turn
      // this off. domainObject is not checked for null in either constructor.
      this.followComposites = true;
   }

   /**
    *
    * @param domainObject The VersionedDomainObject instance from which the difference
    * processing should start.
    * @param followComposites whether composites are followed.
    *
    */
   public VersionedDifferenceRequest(VersionedDomainObject domainObject, boolean followComposites) {
      this.domainObject = domainObject;
      this.followComposites = followComposites;
   }


   public VersionedDomainObject getDomainObject() {
      return this.domainObject;
   }

   public boolean isFollowComposites() {
      return this.followComposites;
   }


}
