/*
 * Exercises revert branches. The first test builds a baseline on main, changes it on a child
 * branch, merges the child, and creates a revert branch against main. That branch should show the
 * pre-merge state while main keeps the changes, and merging it back should restore the pre-merge
 * state on main. The second test shows that a branch never merged into the target yields FAILURE
 * and no revert branch.
 */
package com.veldetia.cose.versioned;

import static com.veldetia.cose.versioned.MergeTest.device;
import static com.veldetia.cose.versioned.MergeTest.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.MergeResult;
import com.veldetia.cose.session.RevertResult;
import com.veldetia.cose.versions.Branch;

import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A revert branch undoing what a merged child branch changed on the main branch, and merged back into it.
 */
public class RevertTest extends RealmTest {

  /**
   * The engine is started once for the class with the versioned configuration.
   */
  @BeforeClass
  public static void startEngine() {
    start("versioned-configuration.xml", "Versioned");
  }

  @Test
  public void revertBranchUndoesTheMergedChanges() throws TransactionException {
    // Main: North in Bay 4 with two lifts, South in Bay 6 with a scale; a child branch moves both sites, adds a lift
    // at North and removes one
    DomainManager dm = begin();
    Site north = site(dm, "Depot North", "Bay 4");
    device(dm, "Lift-A", north);
    device(dm, "Lift-B", north);
    device(dm, "Scale-1", site(dm, "Depot South", "Bay 6"));
    dm.getTransaction().commit();
    dm = begin();
    Branch child = dm.newBranch();
    child.setName("Overhaul");
    dm.persist(child);
    dm.setPersistenceBranch(child);
    north = dm.findByName(Site.class, "Depot North").get(0);
    north.setLocation("Bay 40");
    dm.findByName(Site.class, "Depot South").get(0).setLocation("Bay 60");
    device(dm, "Lift-C", north);
    dm.remove(dm.findByName(Device.class, "Lift-B").get(0));
    dm.getTransaction().commit();
    String childId = child.getObjectId();
    dm = begin();
    // The merge must succeed first, because the revert branch undoes changes that are present on
    // the target.
    assertEquals(MergeResult.ResultCode.SUCCESS,
        dm.merge(dm.findById(Branch.class, childId), dm.getPersistenceBranch(), dm.newMergeParameters()).getResultCode());
    dm.getTransaction().commit();

    // The revert branch of the child against main
    dm = begin();
    child = dm.findById(Branch.class, childId);
    // The third argument is the name given to the new revert branch; the second test passes null.
    RevertResult result = dm.createRevertBranch(child, dm.getPersistenceBranch(), "Overhaul-Undo");
    // The reasons together with their exceptions are used as the assertion message, so a failure
    // shows why the revert did not succeed.
    assertEquals(result.getReasonsWithExceptions().toString(), RevertResult.ResultCode.SUCCESS, result.getResultCode());
    assertFalse(result.hasErrors());
    Branch revert = result.getRevertBranch();
    assertEquals("Overhaul-Undo", revert.getName());
    dm.getTransaction().commit();

    // On the revert branch the child's changes are undone, main keeps them
    dm = begin();
    revert = dm.findById(Branch.class, revert.getObjectId());
    // The child branch records its revert branch, and the reloaded revert branch must equal it.
    assertEquals(revert, dm.findById(Branch.class, childId).getRevertBranch());
    // Queries now read the revert branch. Switching back to the persistence branch afterwards
    // shows that main still holds Bay 40 and no Lift-B.
    dm.setQueryingBranch(revert);
    assertUndone(dm);
    dm.setQueryingBranch(dm.getPersistenceBranch());
    assertEquals("Bay 40", dm.findByName(Site.class, "Depot North").get(0).getLocation());
    assertTrue(dm.findByName(Device.class, "Lift-B").isEmpty());
    dm.getTransaction().commit();

    // Merged back into main, the revert branch undoes them there too
    dm = begin();
    // Merging the revert branch applies its undo changes to main.
    MergeResult merged = dm.merge(dm.findById(Branch.class, revert.getObjectId()), dm.getPersistenceBranch(), dm.newMergeParameters());
    assertEquals(merged.getReasons().toString(), MergeResult.ResultCode.SUCCESS, merged.getResultCode());
    dm.getTransaction().commit();
    dm = begin();
    // A fresh transaction queries main, so the same checks that passed on the revert branch must
    // now pass on main.
    assertUndone(dm);
    dm.getTransaction().commit();
  }

  /**
   * Checks the pre-merge state: North at Bay 4 with Lift-A and Lift-B, South at Bay 6, and no
   * Lift-C. The names are collected in a TreeSet so they print sorted whatever order getDevices
   * returns; for example, {Lift-B, Lift-A} prints as "[Lift-A, Lift-B]".
   */
  private static void assertUndone(DomainManager dm) {
    Site north = dm.findByName(Site.class, "Depot North").get(0);
    assertEquals("Bay 4", north.getLocation());
    Set<String> devices = new TreeSet<String>();
    for (Device device : north.getDevices()) {
      devices.add(device.getName());
    }
    assertEquals("[Lift-A, Lift-B]", devices.toString());
    assertEquals("Bay 6", dm.findByName(Site.class, "Depot South").get(0).getLocation());
    assertTrue(dm.findByName(Device.class, "Lift-C").isEmpty());
  }

  /**
   * The draft's change never reached main, so the revert finds nothing to undo. It reports FAILURE
   * with no branch and a single reason, and the transaction is rolled back.
   */
  @Test
  public void changesThatNeverReachedTheTargetLeaveNothingToRevert() throws TransactionException {
    DomainManager dm = begin();
    site(dm, "Beta", "Row 5");
    dm.getTransaction().commit();
    dm = begin();
    Branch draft = dm.newBranch();
    draft.setName("Draft");
    dm.persist(draft);
    dm.setPersistenceBranch(draft);
    dm.findByName(Site.class, "Beta").get(0).setLocation("Row 6");
    dm.getTransaction().commit();

    dm = begin();
    draft = dm.findById(Branch.class, draft.getObjectId());
    RevertResult result = dm.createRevertBranch(draft, dm.getPersistenceBranch(), null);
    assertEquals(RevertResult.ResultCode.FAILURE, result.getResultCode());
    assertNull(result.getRevertBranch());
    // Only the reason texts, the map's keys, are compared, and exactly one is expected.
    assertEquals("[No objects were reverted. RevertBranch empty, rollback recommended.]",
        result.getReasonsWithExceptions().keySet().toString());
    dm.getTransaction().rollback();
  }

}
