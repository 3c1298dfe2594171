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

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2 of issue 7: a revert branch undoing what a merged child branch changed on the main branch.
 */
public class RevertTest extends RealmTest {

  @BeforeClass
  public static void startEngine() {
    start("versioned-configuration.xml", "Versioned");
  }

  @Test
  public void revertBranchUndoesTheMergedChanges() throws TransactionException {
    // Main: Alpha in Row 1 with a printer; a child branch moves Alpha, adds a scanner, removes the printer
    DomainManager dm = begin();
    device(dm, "Printer", site(dm, "Alpha", "Row 1"));
    dm.getTransaction().commit();
    dm = begin();
    Branch child = dm.newBranch();
    child.setName("Change");
    dm.persist(child);
    dm.setPersistenceBranch(child);
    Site alpha = dm.findByName(Site.class, "Alpha").get(0);
    alpha.setLocation("Row 2");
    device(dm, "Scanner", alpha);
    dm.remove(dm.findByName(Device.class, "Printer").get(0));
    dm.getTransaction().commit();
    String childId = child.getObjectId();
    dm = begin();
    assertEquals(MergeResult.ResultCode.SUCCESS,
        dm.merge(dm.findById(Branch.class, childId), dm.getPersistenceBranch(), dm.newMergeParameters()).getResultCode());
    dm.getTransaction().commit();

    // The revert branch of the child against main
    dm = begin();
    child = dm.findById(Branch.class, childId);
    RevertResult result = dm.createRevertBranch(child, dm.getPersistenceBranch(), "Undo");
    assertEquals(result.getReasonsWithExceptions().toString(), RevertResult.ResultCode.SUCCESS, result.getResultCode());
    assertFalse(result.hasErrors());
    Branch revert = result.getRevertBranch();
    assertEquals("Undo", revert.getName());
    dm.getTransaction().commit();

    // On the revert branch the child's changes are undone, main keeps them
    dm = begin();
    revert = dm.findById(Branch.class, revert.getObjectId());
    assertEquals(revert, dm.findById(Branch.class, childId).getRevertBranch());
    dm.setQueryingBranch(revert);
    alpha = dm.findByName(Site.class, "Alpha").get(0);
    assertEquals("Row 1", alpha.getLocation());
    assertEquals(1, alpha.getDevices().size());
    assertEquals("Printer", alpha.getDevices().iterator().next().getName());
    assertTrue(dm.findByName(Device.class, "Scanner").isEmpty());
    dm.setQueryingBranch(dm.getPersistenceBranch());
    assertEquals("Row 2", dm.findByName(Site.class, "Alpha").get(0).getLocation());
    assertTrue(dm.findByName(Device.class, "Printer").isEmpty());
    dm.getTransaction().commit();
  }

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
    assertEquals("[No objects were reverted. RevertBranch empty, rollback recommended.]",
        result.getReasonsWithExceptions().keySet().toString());
    dm.getTransaction().rollback();
  }

}
