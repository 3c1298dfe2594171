package com.veldetia.cose.versions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Class representing the difference between two query contexts.
 * VersionedDifferenceTree is not built on a tree data structure as you may expect.
 * It is built on an object graph hanging off one or more root nodes.
 *
 * @see    com.veldetia.cose.versions.VersionedDifferenceObject
 *
 */
public class VersionedDifferenceTree {

   // Query source context
   private final VersionedQueryContext sourceQueryContext;

   // Query target context
   private final VersionedQueryContext targetQueryContext;

   // Nodes kept apart from the root nodes; only the nodes themselves
   // are searched, not their children.
   private Set<VersionedDifferenceObject> dummyNodes = new HashSet<>();

   // The object differences that form this difference tree
   private Set<VersionedDifferenceObject> rootNodes = new HashSet<>();

   /**
    * VersionedDifferenceTree constructor.
    *
    * @param        sourceQuery: The source query context for this difference tree.
    *
    * @param        targetQuery: The target query context for this difference tree.
    *
    */
   public VersionedDifferenceTree(VersionedQueryContext sourceQuery, VersionedQueryContext targetQuery) {
      // Every root and dummy node added later must carry contexts equal to these two.
      this.sourceQueryContext = sourceQuery;
      this.targetQueryContext = targetQuery;
   }

   /**
    * Checks if an object difference can be added to the difference tree.
    * called for the root nodes and dummy nodes added to a difference tree.
    *
    * @param        node check against the query contexts of the difference tree.
    * @return       true is it is allowed, false if not.
    *
    */
   private boolean nodeAllowed(VersionedDifferenceObject node) {
      // addRootNode and addDummyNode drop nodes with other contexts without notice.
      return (node.getObjectDelta().getSourceContext().equals(this.sourceQueryContext) &&
            node.getObjectDelta().getTargetContext().equals(this.targetQueryContext));
   }

   // Public Methods

   public VersionedQueryContext getSourceQueryContext() {
      return this.sourceQueryContext;
   }

   public VersionedQueryContext getTargetQueryContext() {
      return this.targetQueryContext;
   }

   /**
    * Adds a new VersionedDifferenceObject (usually a dummy node)
    * to the dummyNodes set of this VersionedDifferenceTree,
    * if it has the query contexts of this difference tree.
    *
    * @param        dummyNode a VersionedDifferenceObject to add as a dummy node.
    *
    */
   public void addDummyNode(VersionedDifferenceObject dummyNode) {
      if (this.nodeAllowed(dummyNode)) {
         this.dummyNodes.add(dummyNode);
      }
   }

   /**
    * This returns the live set, so adding to it directly skips nodeAllowed.
    */
   public Set<VersionedDifferenceObject> getRootNodes() {
      return this.rootNodes;
   }

   /**
    * Adds each of the given object differences to the rootNodes set
    * of this VersionedDifferenceTree through addRootNode.
    *
    * @param        rootNodes a VersionedDifferenceObjects
    * to add to this difference tree.
    *
    */
   public void setRootNodes(Set<VersionedDifferenceObject> rootNodes) {
      // Each root goes through addRootNode, so roots with other contexts are skipped without
      // notice.
      for (VersionedDifferenceObject root : rootNodes) {
         this.addRootNode(root);
      }
   }

   /**
    * Adds a VersionedDifferenceObject to the rootNodes set
    * of the difference tree, if it has the query contexts of this difference tree.
    *
    * @param        rootNode: the VersionedDifferenceObject to add as a root node
    * to this tree.
    *
    */
   public void addRootNode(VersionedDifferenceObject rootNode) {
      if (this.nodeAllowed(rootNode)) {
         // A root whose object id matches a root already held is not added, because node equality
         // is by object id.
         this.rootNodes.add(rootNode);
      }
   }

   /**
    * Only the roots themselves are checked; their children are not searched.
    */
   public VersionedDifferenceObject getRootNode(String objectId) {
      for (VersionedDifferenceObject rootNode : this.rootNodes) {
         if (rootNode.getObjectId().equals(objectId)) {
            return rootNode;
         }
      }
      return null;
   }

   /**
    * Gets a VersionedDifferenceObject from the tree.
    * Searches the root nodes first, then the children of the root nodes recursively,
    * then the dummy nodes.
    *
    * @see    com.veldetia.cose.versions.VersionedDifferenceTree
    */
   public VersionedDifferenceObject getNode(String objectId) {
      VersionedDifferenceObject retVal;
      // If root node then dont search recursively
      if ((retVal = this.getRootNode(objectId)) != null) {
         return retVal;
      }

      // search the root nodes recursively
      for (VersionedDifferenceObject versionDifferenceNode : this.rootNodes) {
         VersionedDifferenceObject retVal2;
         if ((retVal2 = this.getNode(versionDifferenceNode, objectId)) != null) {
            return retVal2;
         }
      }

      // search the dummy nodes themselves, not their children

      for (VersionedDifferenceObject versionDifferenceNode : this.dummyNodes) {
         if (versionDifferenceNode.getObjectId().equals(objectId)) {
            return versionDifferenceNode;
         }
      }
      return null;
   }

   /**
    * Gets a VersionedDifferenceObject from the tree.
    * recursive.
    * Search the children sets of each passed part of the difference tree passed.
    *
    * @see     com.veldetia.cose.versions.VersionedDifferenceTree
    *
    * @param   versionDifferenceNode the node from where the search starts.
    *          A root node for the first call
    *          and the children of this node for all later recursive calls.
    *
    * @param   objectId the id of the domain object to find.
    *
    */
   private VersionedDifferenceObject getNode(VersionedDifferenceObject versionDifferenceNode, String objectId) {
      // search my children
      for (VersionedDifferenceRelation versionDifferenceLink : versionDifferenceNode.getChildren()) {
         // The first matching child in set iteration order is returned, and that order is
         // unspecified.
         if (versionDifferenceLink.getRelatedNode().getObjectId().equals(objectId)) {
            return versionDifferenceLink.getRelatedNode();
         } else {
            // search these children's children etc.
            VersionedDifferenceObject retVal2;
            if ((retVal2 = this.getNode(versionDifferenceLink.getRelatedNode(), objectId)) != null) {
               return retVal2;
            }
         }
      }
      return null;
   }

   /**
    * Returns a count of the VersionedDifferenceObjects that form this difference tree,
    * counting each object id once, using a DifferenceTreeCounter.
    *
    * @return the count of the VersionedDifferenceObjects that form this difference tree
    *
    */
   public int countNodes() {
      // a node can be reached more than once, so the counter keeps track
      // of the object ids already counted.
      DifferenceTreeCounter counter = new DifferenceTreeCounter(this);
      return counter.result();
   }

   /**
    * DifferenceTreeCounter counts the VersionedDifferenceObjects reachable
    * from the root and dummy nodes of a difference tree, counting each object id once.
    *
    * @see    com.veldetia.cose.versions.VersionedDifferenceTree
    */
   private static class DifferenceTreeCounter {

      /**
       * This list holds the object ids already counted. A node reached from several parents, or
       * from both a root and a dummy, is counted once. Each lookup is a linear scan of the list.
       */
      private List<String> cache = new ArrayList<>();
      private int count = 0;
      // the difference tree whose nodes are counted
      private final VersionedDifferenceTree tree;

      /**
       * DifferenceTreeCounter constructor.
       *
       * @param   tree the difference tree for which its nodes are to be counted.
       */
      public DifferenceTreeCounter(VersionedDifferenceTree tree) {
         this.tree = tree;
         // The whole count runs in the constructor, so each countNodes call walks the tree afresh.
         this.startCount();
      }

      /**
       * Starts counting the nodes of the VersionedDifferenceTree
       * from its root nodes and dummy nodes.
       *
       */
      private void startCount() {
         // recursively count the children of the roots and the dummy nodes
         for (VersionedDifferenceObject root : this.tree.rootNodes) {
            this.count(root);
         }
         // Unlike getNode, this also counts the children of dummy nodes.
         for (VersionedDifferenceObject dummy : this.tree.dummyNodes) {
            this.count(dummy);
         }
      }

      /**
       * delves into the children and updates the count.
       *
       */
      private void count(VersionedDifferenceObject node) {
         // stop any recursion chains where the objects have been counted
         // already.
         if (!this.cache.contains(node.getObjectId())) {
            // The id is recorded before descending into children, which also stops the recursion
            // if a child leads back to a node already on the path.
            this.count++;
            this.cache.add(node.getObjectId());
            for (VersionedDifferenceRelation child : node.getChildren()) {
               this.count(child.getRelatedNode());
            }
         }
      }

      /**
       * Returns the final count.
       */
      public int result() {
         return this.count;
      }
   }
}
