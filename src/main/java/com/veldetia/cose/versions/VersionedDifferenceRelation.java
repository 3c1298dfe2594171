package com.veldetia.cose.versions;

import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.session.Difference;

/**
 *
 * Holds the state of a VersionedDifferenceObject, relates it to other
 * VersionedDifferenceObject instances modelling relationships / links, and
 * captures the nature of the relationship.
 *
 */
public class VersionedDifferenceRelation {

   // The state of a link (related) instance of this object difference instance.
   private final Difference state;

   // The meta data describing the relationship between the nodes.
   private final RelationMetaData relationMetaData;

   // Used to check if the nodes are already related,
   // using the same relationship direction.
   private final String relationName;

   // A link (reference) Related object difference instance.
   private final VersionedDifferenceObject relatedNode;

   // isAChild determines if this relation/link is also a COSE v2 'Child' relation/link.
   private final boolean isAChild;

   // The parentEndRelationName is only relevant if the relationship is a COSE v2 'Child' relationship.
   // It is the relationName of the parent's VersionedDifferenceRelation/link for this
   // 'Child' relationship.
   private final String parentEndRelationName;

   /**
    * Constructor used for links/relationships that are deemed NOT be of the 'Child' type.
    *
    * @param relatedNode node to which the linkNode / relationship is associated.
    * @param relationMetaData: metadata describing the direction and nature of the link.
    * @param state: the state of the result of the relationship.
    *
    */
   public VersionedDifferenceRelation(VersionedDifferenceObject relatedNode,
                                      RelationMetaData relationMetaData,
                                      Difference state) {
      // Non-child relations get isAChild false and an empty parent end name, so
      // getParentEndRelationName never returns null for them.
      this(relatedNode, relationMetaData, state, false, "");
   }

   /**
    * The more elaborate constructor used for links/relationships that
    * ARE deemed to be of the 'Child' type.
    *
    * @param relatedNode node to which the linkNode / relationship is associated.
    * @param relationMetaData: metadata describing the nature of the link or child and its direction.
    * @param state: the state of the result of the relationship.
    * @param isAChild flag determines if this relation is also a COSE v2 'Child' relation.
    * @param parentEndRelationName the relationName of the parent's VersionedDifferenceRelation
    *        for this 'Child' relationship.
    *
    */
   public VersionedDifferenceRelation(VersionedDifferenceObject relatedNode,
                                      RelationMetaData relationMetaData,
                                      Difference state, boolean isAChild, String parentEndRelationName) {
      // relatedNode is not checked for null, but equals, getChild and getLink dereference it.
      this.relatedNode = relatedNode;
      this.relationMetaData = relationMetaData;
      // The name is cached from the metadata once, and a null relationMetaData throws here. equals
      // and hashCode depend on this name.
      this.relationName = relationMetaData.getRelationName();
      this.state = state;
      this.isAChild = isAChild;
      this.parentEndRelationName = parentEndRelationName;
   }

   // Public Methods

   public Difference getState() {
      return this.state;
   }

   public RelationMetaData getRelationMetaData() {
      return this.relationMetaData;
   }

   public String getRelationName() {
      return this.relationName;
   }

   public VersionedDifferenceObject getRelatedNode() {
      return this.relatedNode;
   }

   public boolean isNew() {
      if (this.state == null) {
         return false;
      }
      return this.state.equals(Difference.NEW);
   }

   public boolean isDeleted() {
      if (this.state == null) {
         return false;
      }
      return this.state.equals(Difference.DELETED);
   }

   public boolean needsRepair() {
      if (this.state == null) {
         return false;
      }
      return this.state.equals(Difference.NEEDS_REPAIR);
   }

   /**
    * Determines if this relation is a COSE v2 'Child' relation/link
    *
    * @return true iff the relation is a COSE v2 'Child' relation/link
    *
    */
   public boolean isAChild() {
      return this.isAChild;
   }

   /**
    * Get the relation name on the parent's RelationMetaData iff
    * this relationship is a COSE v2 'Child' relation/link
    *
    * @return the required relation name on the parent's RelationMetaData
    *
    */
   public String getParentEndRelationName() {
      // This value is only meaningful when isAChild is true.
      return this.parentEndRelationName;
   }

   /**
    * Compares this VersionedDifferenceRelation instance
    * to another VersionedDifferenceRelation instance.
    *
    * @param        comparisonLink instance of VersionedDifferenceRelation
    *               to which this VersionedDifferenceRelation is being compared.
    * @return       true if equals otherwise false.
    *
    */
   @Override
   public boolean equals(Object comparisonLink) {
      if (comparisonLink == this) {
         return true;
      }
      if (comparisonLink == null) {
         return false;
      }
      if (!(comparisonLink instanceof VersionedDifferenceRelation)) {
         return false;
      }
      VersionedDifferenceRelation other = (VersionedDifferenceRelation) comparisonLink;
      // State, metadata, isAChild and parentEndRelationName play no part here. A set therefore
      // holds only one relation per name and related object id, and keeps whichever was added
      // first.
      return (this.relationName.equals(other.relationName) && this.relatedNode.equals(other.relatedNode));
   }

   @Override
   public int hashCode() {
      int hash = 12;
      hash = 31 * hash + (null == this.relationName ? 0 : this.relationName.hashCode());
      // This uses the related node's hashCode, which depends only on its object id, so it stays
      // consistent with equals.
      hash = 31 * hash + (null == this.relatedNode ? 0 : this.relatedNode.hashCode());
      return hash;
   }

}
