package com.veldetia.cose.versions;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.DomainObjectReference;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.Difference;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Class representing the difference between the source and target
 * query contexts for a specific object.
 *
 * @see    com.veldetia.cose.versions.VersionedDifferenceTree
 *
 */
public class VersionedDifferenceObject {

   // The state of object difference
   private final Difference state;

   // All the child (component) instances of this object difference instance.
   private Set<VersionedDifferenceRelation> children = new HashSet<>();

   // All the link (reference) instances of this object difference instance.
   private Set<VersionedDifferenceRelation> links = new HashSet<>();

   // The relationship to another VersionedDomainObject giving rise to the difference
   // in this VersionedDifferenceObject instance.
   protected final VersionedObjectDelta<VersionedDomainObject> objectDelta;

   /**
    * VersionedDifferenceObject constructor. To be called when the state of the
    * VersionedDifferenceObject is determined from the VersionedObjectDelta itself.
    *
    * @param        objectDelta the relationship to another VersionedDomainObject
    *               giving rise to the difference in this VersionedDifferenceObject instance.
    * @see com.veldetia.cose.versions.VersionedContextDelta
    *
    */
   public VersionedDifferenceObject(VersionedObjectDelta<VersionedDomainObject> objectDelta) {
      // Passing null leaves the state to determineDifference, which reads both the source and the
      // target object of the delta.
      this(objectDelta, null);
   }

   /**
    * VersionedDifferenceObject constructor.
    *
    * @param        objectDelta the relationship to another VersionedDomainObject
    *               giving rise to the difference in this VersionedDifferenceObject instance.
    * @param        differenceOverride to be provided if the state of the VersionedObjectDelta
    *               does not determine the state of this VersionedDifferenceObject;
    *               if null the state is determined from the objectDelta.
    * @see com.veldetia.cose.versions.VersionedContextDelta
    *
    */
   public VersionedDifferenceObject(VersionedObjectDelta<VersionedDomainObject> objectDelta,
                                    Difference differenceOverride) {
      // This check comes first because determineDifference and every getter dereference
      // objectDelta.
      if (objectDelta == null) {
         throw new COSERuntimeException("Must provide a VersionDifferenceDelta to create a VersionDifferenceNode");
      }
      this.objectDelta = objectDelta;
      // The state must be worked out before a context delta's source and target objects are
      // cleared below, since determineDifference reads them. Moving the clearing earlier would
      // change the result.
      if (differenceOverride == null) {
         this.state = this.determineDifference();
      } else {
         this.state = differenceOverride;
      }

      // a context delta does not keep the compared objects once the state is known
      if (this.objectDelta instanceof VersionedContextDelta) {
         ((VersionedContextDelta) this.objectDelta).clearSourceObject();
         ((VersionedContextDelta) this.objectDelta).clearTargetObject();
      }
   }

   /**
    * Determines the state of a VersionedObjectDelta from its source
    * and target objects and contexts.
    *
    */
   private Difference determineDifference() {
      VersionedDomainObject sourceObject = this.objectDelta.getSourceObject();
      VersionedDomainObject targetObject = this.objectDelta.getTargetObject();

      // If both objects are null there is no state, so this throws. A missing source with a
      // present target counts as DELETED, and a present source with a missing target counts as
      // NEW.
      if (sourceObject == null) {
         if (targetObject == null) {
            throw new IllegalArgumentException
                  ("ObjectDelta refers to an Object that is null on both the Source and Target Context");
         } else {
            return Difference.DELETED;
         }
      }
      if (targetObject == null) {
         return Difference.NEW;
      }
      // The classes must match exactly, so a subclass instance on one side also throws.
      if (sourceObject.getClass() != targetObject.getClass()) {
         throw new IllegalArgumentException
               ("ObjectDelta refers to 2 Objects of different classes");
      }

      // Both source and target objects exist, work out if they are different
      boolean modified = true;

      // This target-revision rule is checked first, so when both contexts are revisions only this
      // rule applies. The entity object ids are compared as numbers: a source revision id of 40 or
      // 42 against a target revision id of 42 gives NONE, and 45 gives MODIFIED.
      if (this.objectDelta.getTargetContext() instanceof Revision) {
         // TargetContext is a revision, not MODIFIED if the sourceObject's
         // revision is the same as or earlier than the target revision.
         if (sourceObject.getRevision().getEntity().getObjectId() <= ((Revision) this.objectDelta.getTargetContext()).getEntity().getObjectId()) {
            modified = false;
         }
      } else if (this.objectDelta.getSourceContext() instanceof Revision) {
         // TargetContext is a branch, SourceContext is a revision
         // not MODIFIED if its the same object revision
         if (sourceObject.getRevision().getEntity().getObjectId() == targetObject.getRevision().getEntity().getObjectId()) {
            // With a branch target and a revision source, both objects must have the same revision
            // id. Any other id, lower or higher, gives MODIFIED.
            modified = false;
         }
      } else {
         // TargetContext is a branch, SourceContext is a branch
         // not MODIFIED if the sourceObject's branch is the target context.
         if (sourceObject.getBranch().equals(this.objectDelta.getTargetContext())) {
            // Between two branches, an object whose branch is the target context itself is
            // unchanged. An object on any other branch counts as MODIFIED.
            modified = false;
         }
      }
      if (modified) {
         return Difference.MODIFIED;
      } else {
         return Difference.NONE;
      }
   }

   /**
    * Checks if a related VersionedDifferenceObject can be added
    * to this VersionedDifferenceObject's children / links
    *
    * @param node a VersionedDifferenceObject representing a child or link
    * @return        true is it is allowed, false if not.
    *
    */
   private boolean childOrLinkAllowed(VersionedDifferenceObject node) {
      // A node is only related when both its source and target contexts equal this node's
      // contexts.
      return (node.getObjectDelta().getSourceContext().equals(this.objectDelta.getSourceContext()) &&
            node.getObjectDelta().getTargetContext().equals(this.objectDelta.getTargetContext()));
   }

   // Public Methods

   public Difference getState() {
      return this.state;
   }

   /**
    * This returns the live set, so adding to it directly skips the context check in addChild.
    */
   public Set<VersionedDifferenceRelation> getChildren() {
      return this.children;
   }

   /**
    * Adds each of the given children through addChild.
    *
    * @param        children: to add to this difference object.
    *
    */
   public void setChildren(Set<VersionedDifferenceRelation> children) {
      // Relations that fail the context check are skipped without notice, so the held set can end
      // up smaller than the argument. A null argument throws.
      for (VersionedDifferenceRelation child : children) {
         this.addChild(child);
      }
   }

   public void addChild(VersionedDifferenceRelation child) {
      // The set drops a relation equal to one it already holds (same relation name and related
      // object id), even if the state differs.
      if (this.childOrLinkAllowed(child.getRelatedNode())) {
         this.children.add(child);
      }
   }

   /**
    * This is a linear scan. If several relations with different names point to the same object id,
    * which one is returned is unspecified, because the set has no order. Returns null when nothing
    * matches.
    */
   public VersionedDifferenceRelation getChild(String objectId) {
      for (VersionedDifferenceRelation child : this.children) {
         if (child.getRelatedNode().getObjectId().equals(objectId)) {
            return child;
         }
      }
      return null;
   }

   /**
    * This is also the live set, so adding to it directly skips the check in addLink.
    */
   public Set<VersionedDifferenceRelation> getLinks() {
      return this.links;
   }

   /**
    * Adds each of the given links through addLink.
    *
    * @param        links: to add to this difference object.
    *
    */
   public void setLinks(Set<VersionedDifferenceRelation> links) {
      for (VersionedDifferenceRelation link : links) {
         this.addLink(link);
      }
   }

   public void addLink(VersionedDifferenceRelation link) {
      if (this.childOrLinkAllowed(link.getRelatedNode())) {
         this.links.add(link);
      }
   }

   public VersionedDifferenceRelation getLink(String objectId) {
      for (VersionedDifferenceRelation link : this.links) {
         if (link.getRelatedNode().getObjectId().equals(objectId)) {
            return link;
         }
      }
      return null;
   }

   public String getObjectId() {
      return this.objectDelta.getObjectId();
   }

   public VersionedDomainObject getSourceObject() {
      return this.objectDelta.getSourceObject();
   }

   public VersionedDomainObject getTargetObject() {
      return this.objectDelta.getTargetObject();
   }

   public VersionedQueryContext getSourceContext() {
      return this.objectDelta.getSourceContext();
   }

   public VersionedQueryContext getTargetContext() {
      return this.objectDelta.getTargetContext();
   }

   public DomainObjectReference getObjectReference() {
      return this.objectDelta.getObjectReference();
   }

   public VersionedObjectDelta<VersionedDomainObject> getObjectDelta() {
      return this.objectDelta;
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

   public boolean isModified() {
      if (this.state == null) {
         return false;
      }
      return this.state.equals(Difference.MODIFIED);
   }

   public boolean isRoot() {
      return false;
   }

   /**
    * Compares this VersionedDifferenceObject instance
    * to another VersionedDifferenceObject instance.
    *
    * @param        comparisonNode instance of VersionedDifferenceObject
    *               to which this VersionedDifferenceObject is being compared.
    * @return       true if equals otherwise false.
    *
    */
   @Override
   public boolean equals(Object comparisonNode) {
      if (comparisonNode == this) {
         return true;
      }
      if (comparisonNode == null) {
         return false;
      }
      if (!(comparisonNode instanceof VersionedDifferenceObject)) {
         return false;
      }
      VersionedDifferenceObject other = (VersionedDifferenceObject) comparisonNode;
      // Identity is the object id only. Contexts, state and children are ignored, so nodes for the
      // same object from different contexts compare equal, and so do a root and a non-root.
      return (other.getObjectId().equals(this.getObjectId()));
   }

   @Override
   public int hashCode() {
      int hash = 12;
      // Only the object id is used, which keeps this consistent with equals.
      hash = 31 * hash + (null == this.getObjectId() ? 0 : this.getObjectId().hashCode());
      return hash;
   }

}
