/*
 * Integration tests that run VersionedDifferenceWalker over a small model in the "Versioned"
 * realm. Each step runs in its own transaction via begin and commit, and objects are looked up
 * again by id in each one, so objects from earlier transactions are not reused. The first test
 * changes data on a child branch and on main, then checks node counts, states, links between peers
 * and composition children. It compares branch against main and main against its first revision.
 * The second turns on discrepancy statuses and batch loading and checks that clean racks are
 * neither walked nor have their slots loaded. newSlot and assertChild are shared helpers.
 */
package com.veldetia.cose.versioned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.hibernate.HibernateMergeUtilities;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.Difference;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.VersionedDifferenceObject;
import com.veldetia.cose.versions.VersionedDifferenceRelation;
import com.veldetia.cose.versions.VersionedDifferenceTree;
import com.veldetia.cose.versions.VersionedDifferenceWalker;
import com.veldetia.cose.versions.VersionedDifferenceWalkerParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Hibernate;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tree of changed objects and relations that VersionedDifferenceWalker determines
 * between a child branch and its parent, and between a branch and an earlier revision.
 */
public class VersionedDifferenceTest extends RealmTest {

  @BeforeClass
  public static void startEngine() {
    // Starts the engine once for the class, with the versioned configuration file and the
    // "Versioned" realm.
    start("versioned-configuration.xml", "Versioned");
  }

  @Test
  public void differencesBetweenBranchesAndRevisionsFormATree() throws TransactionException {
    // Revision 1 on main: a site with a device, a rack composed of three slots
    DomainManager dm = begin();
    Site site = dm.newInstance(Site.class);
    site.setName("East");
    site.setLocation("Hall 1");
    dm.persist(site);
    Device router = dm.newInstance(Device.class);
    router.setName("Core");
    router.setSite(site);
    dm.persist(router);
    Rack rack = dm.newInstance(Rack.class);
    rack.setName("R2");
    dm.persist(rack);
    // Each slot's name doubles as its label, so "relabelled" means the label moves away from the
    // name.
    String relabelled = newSlot(dm, "T1", rack);
    String removed = newSlot(dm, "T2", rack);
    String untouched = newSlot(dm, "T3", rack);
    // Read before commit, while the revision is still open; it is looked up again by id in the
    // last transaction.
    Revision firstRevision = dm.getOpenRevision();
    dm.getTransaction().commit();

    // On a child branch: the site moves and gets a second device, one slot is relabelled, one removed, one added
    dm = begin();
    Branch plan = dm.newBranch();
    plan.setName("Plan C");
    dm.persist(plan);
    // From here on, writes land on the plan branch instead of main.
    dm.setPersistenceBranch(plan);
    Site siteOnPlan = dm.findById(Site.class, site.getObjectId());
    siteOnPlan.setLocation("Hall 3");
    Device access = dm.newInstance(Device.class);
    access.setName("Access");
    access.setSite(siteOnPlan);
    dm.persist(access);
    dm.findById(Slot.class, relabelled).setLabel("moved");
    dm.remove(dm.findById(Slot.class, removed));
    // The rack is fetched again in this transaction so the new slot attaches to its version on the
    // branch.
    String added = newSlot(dm, "T4", dm.findById(Rack.class, rack.getObjectId()));
    dm.getTransaction().commit();

    // Main relabels the untouched slot afterwards
    dm = begin();
    // Changed on main after the branch exists, so this edit is absent from plan.
    dm.findById(Slot.class, untouched).setLabel("main");
    dm.getTransaction().commit();

    // Child branch against main, from the starting objects of the child branch
    dm = begin();
    Branch main = dm.getPersistenceBranch();
    plan = dm.findById(Branch.class, plan.getObjectId());
    // Compares plan against main; with no start objects given, the walker begins from the child
    // branch's starting objects.
    VersionedDifferenceTree tree = new VersionedDifferenceWalker(dm).determineDifference(plan, main);
    // Seven nodes: site, the new device Access, the rack and the four slots T1 to T4; the
    // unchanged router adds none.
    assertEquals(7, tree.countNodes());

    VersionedDifferenceObject siteNode = tree.getRootNode(site.getObjectId());
    assertTrue(siteNode.isRoot());
    assertEquals(Difference.MODIFIED, siteNode.getState());
    // Devices are links, not composition children, so the site has no children.
    assertTrue(siteNode.getChildren().isEmpty());
    VersionedDifferenceRelation newDevice = siteNode.getLink(access.getObjectId());
    assertEquals(Site.DEVICES, newDevice.getRelationName());
    assertEquals(Difference.NEW, newDevice.getState());
    assertEquals(Difference.NEW, newDevice.getRelatedNode().getState());
    // The router's relation is unchanged on the branch, so no link is recorded for it.
    assertNull(siteNode.getLink(router.getObjectId()));
    // The new relation is seen from both ends: Access also has a NEW link back to the site.
    assertEquals(Difference.NEW, tree.getRootNode(access.getObjectId()).getLink(site.getObjectId()).getState());

    VersionedDifferenceObject rackNode = tree.getRootNode(rack.getObjectId());
    assertEquals(Difference.MODIFIED, rackNode.getState());
    // All four slots are children of the rack, including the untouched and the deleted one.
    assertEquals(4, rackNode.getChildren().size());
    assertChild(rackNode, relabelled, Difference.NONE, Difference.MODIFIED);
    assertChild(rackNode, removed, Difference.DELETED, Difference.DELETED);
    // T3 was relabelled only on main after branching, yet shows NONE, so main's later edit is not
    // a difference of the branch.
    assertChild(rackNode, untouched, Difference.NONE, Difference.NONE);
    assertChild(rackNode, added, Difference.NEW, Difference.NEW);
    assertEquals(Difference.NEW, rackNode.getChild(added).getRelatedNode().getLink(rack.getObjectId()).getState());
    // A slot with no change of its own carries no links.
    assertTrue(rackNode.getChild(untouched).getRelatedNode().getLinks().isEmpty());
    dm.getTransaction().commit();

    // Main against its first revision, for the rack: only the slot relabelled on main changed since
    dm = begin();
    main = dm.getPersistenceBranch();
    firstRevision = dm.findById(Revision.class, firstRevision.getObjectId());
    // Queries run against main, so the rack below is its version on main.
    dm.setQueryingBranch(main);
    Rack rackOnMain = dm.findById(Rack.class, rack.getObjectId());
    // Restricted to the given start object, here the rack on main, compared with the first
    // revision.
    tree = new VersionedDifferenceWalker(dm).determineDifference(main, firstRevision,
        Collections.<VersionedDomainObject> singletonList(rackOnMain));
    // Four nodes: the rack and T1 to T3; T4 exists only on plan, and T2 is still present on main.
    assertEquals(4, tree.countNodes());
    rackNode = tree.getRootNode(rack.getObjectId());
    assertFalse(rackNode.isRoot());
    assertEquals(Difference.NONE, rackNode.getState());
    assertChild(rackNode, relabelled, Difference.NONE, Difference.NONE);
    assertChild(rackNode, removed, Difference.NONE, Difference.NONE);
    // Only T3 was relabelled on main since the first revision; T1's relabel is on plan only and
    // counts as NONE here.
    assertChild(rackNode, untouched, Difference.NONE, Difference.MODIFIED);
    dm.getTransaction().commit();
  }

  /**
   * Considering discrepancy statuses, as a merge does between a branch and its parent, the walker takes objects whose
   * version on the branch is clean as unchanged without walking them; with the merge's batch loading on, the merge
   * utilities keep the relations of those clean objects out of the batch that loads a discrepant object's relation.
   */
  @Test
  public void consideringDiscrepancyStatusesLeavesCleanObjectsUnwalkedAndUnloaded() throws TransactionException {
    DomainManager dm = begin();
    // Three racks with one slot each: R6/U6, R7/U7 and R8/U8.
    String[] rackIds = new String[3];
    String changedSlot = null;
    for (int i = 0; i < rackIds.length; i++) {
      Rack rack = dm.newInstance(Rack.class);
      rack.setName("R" + (6 + i));
      dm.persist(rack);
      rackIds[i] = rack.getObjectId();
      String slotId = newSlot(dm, "U" + (6 + i), rack);
      // Keeps the first slot created, U6, which belongs to rackIds[0].
      changedSlot = changedSlot == null ? slotId : changedSlot;
    }
    dm.getTransaction().commit();

    dm = begin();
    Branch plan = dm.newBranch();
    plan.setName("Plan D");
    dm.persist(plan);
    dm.setPersistenceBranch(plan);
    dm.findById(Slot.class, changedSlot).setLabel("moved");
    dm.getTransaction().commit();

    dm = begin();
    HibernateDomainManager hibernateDomainManager = (HibernateDomainManager) dm.getDelegate();
    // Turns on batch loading in the versioning session, as a merge does.
    hibernateDomainManager.getVersioningSession().setAllowBatching(true);
    Branch main = dm.getPersistenceBranch();
    plan = dm.findById(Branch.class, plan.getObjectId());
    // Racks are loaded as the plan branch sees them.
    dm.setQueryingBranch(plan);
    List<VersionedDomainObject> racks = new ArrayList<VersionedDomainObject>();
    for (String rackId : rackIds) {
      racks.add(dm.findById(Rack.class, rackId));
    }
    VersionedDifferenceWalkerParameters parameters = new VersionedDifferenceWalkerParameters();
    parameters.setConsiderDiscrepancyStatuses(true);
    VersionedDifferenceTree tree = new VersionedDifferenceWalker(dm, parameters, new HibernateMergeUtilities(hibernateDomainManager))
        .determineDifference(plan, main, racks);

    // Four nodes: the three racks plus the changed slot U6; the clean racks add no slot nodes.
    assertEquals(4, tree.countNodes());
    VersionedDifferenceObject changedRack = tree.getRootNode(rackIds[0]);
    assertEquals(Difference.MODIFIED, changedRack.getState());
    assertChild(changedRack, changedSlot, Difference.NONE, Difference.MODIFIED);
    // The changed rack's slot collection was walked and is loaded.
    assertTrue(Hibernate.isInitialized(((Rack) racks.get(0)).getEntity().getSlots()));
    for (int i = 1; i < rackIds.length; i++) {
      VersionedDifferenceObject cleanRack = tree.getRootNode(rackIds[i]);
      assertEquals(Difference.NONE, cleanRack.getState());
      assertTrue(cleanRack.getChildren().isEmpty());
      // Clean racks were not walked, and their slot collections stayed uninitialised, so the batch
      // did not pull them in.
      assertFalse(Hibernate.isInitialized(((Rack) racks.get(i)).getEntity().getSlots()));
    }
    dm.getTransaction().commit();
  }

  private static void assertChild(VersionedDifferenceObject parent, String childId, Difference relation, Difference child) {
    VersionedDifferenceRelation childRelation = parent.getChild(childId);
    // Each child must hang off the rack's SLOTS relation; the id in the messages shows which slot
    // failed.
    assertEquals(Rack.SLOTS, childRelation.getRelationName());
    assertEquals(childId + " relation", relation, childRelation.getState());
    assertEquals(childId + " node", child, childRelation.getRelatedNode().getState());
  }

  private static String newSlot(DomainManager dm, String name, Rack rack) {
    Slot slot = dm.newInstance(Slot.class);
    slot.setName(name);
    slot.setLabel(name);
    slot.setRack(rack);
    dm.persist(slot);
    // The id is returned rather than the slot, so later transactions can look it up again.
    return slot.getObjectId();
  }

}
