/*
 * Tests object locking in the locking realm: a site locked for one child branch can be changed
 * only from that branch until it is unlocked, and a lock for the main branch, or a second lock on
 * an object already locked, is refused. Each step runs in a transaction of its own that ends in
 * commit or rollback, so a later step sees only what an earlier one committed. For that reason
 * objects and branches are found again by id in each transaction. The branch helper creates the
 * branches, and lockedIds reads back the enabled locks.
 */
package com.veldetia.cose.versioned;

import static com.veldetia.cose.versioned.MergeTest.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.exceptions.LockException;
import com.veldetia.cose.exceptions.ObjectLockedException;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Lock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With cose.object_locking on, a site locked for one child branch, changed from another, unlocked.
 */
public class LockTest extends RealmTest {

  @BeforeClass
  public static void startEngine() {
    // Runs once for the whole class, so both tests share the realm's data and use their own site
    // and branch names.
    start("versioned-locking-configuration.xml", "Locking");
  }

  @Test
  public void siteLockedForOneBranchIsChangedOnlyThereUntilUnlocked() throws TransactionException {
    DomainManager dm = begin();
    String vaultId = site(dm, "Vault", "Cellar").getObjectId();
    dm.getTransaction().commit();
    // Both branches are committed before the lock is taken, each by a transaction of its own.
    String holderId = branch("Holder");
    String otherId = branch("Other");

    dm = begin();
    Branch holder = dm.findById(Branch.class, holderId);
    Site vault = dm.findById(Site.class, vaultId);
    // The lock takes a list of objects and the branch that is to hold them.
    dm.lock(Collections.singletonList(vault), holder);
    dm.getTransaction().commit();

    dm = begin();
    vault = dm.findById(Site.class, vaultId);
    // The lock is read back in a new transaction, so it was committed and names Holder's branch.
    assertEquals(holderId, dm.getLock(vault).getBranch().getObjectId());
    assertTrue(lockedIds(dm).contains(vaultId));
    dm.getTransaction().commit();

    // A change from another branch is refused when it is flushed
    dm = begin();
    dm.setPersistenceBranch(dm.findById(Branch.class, otherId));
    dm.findById(Site.class, vaultId).setLocation("Attic");
    try {
      // The refusal comes when the change is flushed, not when the location is set, so the flush
      // is called inside the try.
      dm.flush();
      fail("a site locked by Holder was changed on Other");
    } catch (ObjectLockedException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("is locked by"));
    }
    // Rolling back drops the refused change along with the transaction.
    dm.getTransaction().rollback();

    // The holder changes it; once unlocked, so may the other branch
    dm = begin();
    dm.setPersistenceBranch(dm.findById(Branch.class, holderId));
    // The same change, made from the holding branch, commits without an exception.
    dm.findById(Site.class, vaultId).setLocation("Attic");
    dm.getTransaction().commit();
    dm = begin();
    // Unlocking names only the objects, not a branch.
    dm.unlock(Collections.singletonList(dm.findById(Site.class, vaultId)));
    dm.getTransaction().commit();
    dm = begin();
    // Once unlocked, the site has no lock and is gone from the enabled locks, and Other's change
    // then commits.
    assertNull(dm.getLock(dm.findById(Site.class, vaultId)));
    assertFalse(lockedIds(dm).contains(vaultId));
    dm.setPersistenceBranch(dm.findById(Branch.class, otherId));
    dm.findById(Site.class, vaultId).setLocation("Roof");
    dm.getTransaction().commit();
  }

  @Test
  public void locksOnTheMainBranchOrOfAnotherBranchesObjectAreRefused() throws TransactionException {
    DomainManager dm = begin();
    String safeId = site(dm, "Safe", "Office").getObjectId();
    dm.getTransaction().commit();
    String ownerId = branch("Owner");
    String rivalId = branch("Rival");

    dm = begin();
    List<Site> safe = Collections.singletonList(dm.findById(Site.class, safeId));
    try {
      // A lock for the main branch is refused with a LockException whose message calls that branch
      // Trunk.
      dm.lock(safe, dm.getPersistenceBranch());
      fail("locked on the main branch");
    } catch (LockException expected) {
      assertEquals("Lock branch (Trunk) is Main branch and cannot be used in Lock.", expected.getMessage());
    }
    // After that refusal the same transaction still takes Owner's lock and commits it.
    dm.lock(safe, dm.findById(Branch.class, ownerId));
    dm.getTransaction().commit();

    dm = begin();
    try {
      // A second branch's lock on the site is refused with an ObjectLockedException that names
      // Owner as the holder.
      dm.lock(Collections.singletonList(dm.findById(Site.class, safeId)), dm.findById(Branch.class, rivalId));
      fail("locked for a second branch");
    } catch (ObjectLockedException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().endsWith("is locked by Branch [Owner]."));
    }
    dm.getTransaction().rollback();
  }

  private static List<String> lockedIds(DomainManager dm) {
    List<String> ids = new ArrayList<String>();
    // Each lock gives the id of its locked object through getLockingObject, which the tests
    // compare with getObjectId.
    for (Lock lock : dm.getEnabledLocks()) {
      ids.add(lock.getLockingObject().getDomainObjectId());
    }
    return ids;
  }

  /**
   * Creates and commits a child branch in a transaction of its own and returns its id for later
   * transactions.
   */
  private String branch(String name) throws TransactionException {
    DomainManager dm = begin();
    Branch branch = dm.newBranch();
    branch.setName(name);
    dm.persist(branch);
    dm.getTransaction().commit();
    return branch.getObjectId();
  }

}
