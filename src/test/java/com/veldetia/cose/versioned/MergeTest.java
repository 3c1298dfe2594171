/*
 * Exercises branch merging in the versioned model, with each step in its own transaction: a
 * baseline is committed on main, changed on a child branch, merged, and then read back in a fresh
 * transaction. Every step commits before the next call to begin(), so the merge only sees
 * committed branch data. The first test merges a whole branch. The second merges a single revision
 * limited to the objects named in the merge parameters. The static helpers site and device create
 * and persist test objects, and RestoreTest and RevertTest import them too.
 */
package com.veldetia.cose.versioned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.MergeParameters;
import com.veldetia.cose.session.MergeResult;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A child branch's creates, updates, deletes and relation changes merged into the main branch.
 */
public class MergeTest extends RealmTest {

  /**
   * The engine is started once for the whole class with the versioned configuration, so both tests
   * share one store. That is why their site names differ: the Site name is a unique key, and
   * findByName(...).get(0) expects exactly one match.
   */
  @BeforeClass
  public static void startEngine() {
    start("versioned-configuration.xml", "Versioned");
  }

  /**
   * A default merge of the whole child branch should carry an attribute change, a created device,
   * a deleted device and a moved device into main, and should leave the child branch closed.
   */
  @Test
  public void childBranchChangesAreMergedIntoMain() throws TransactionException {
    // On main: North holds Router and Switch, South holds nothing
    DomainManager dm = begin();
    Site north = site(dm, "North", "Hall 1");
    Site south = site(dm, "South", "Yard");
    device(dm, "Router", north);
    device(dm, "Switch", north);
    dm.getTransaction().commit();

    // On a child branch: North moves, Firewall is added, Switch removed, Router moved to South
    dm = begin();
    // The branch is persisted before it becomes the persistence branch, so the following changes
    // are written on the child. The lookups still find North, Router and Switch, which were
    // committed only on main.
    Branch child = dm.newBranch();
    child.setName("Rework");
    dm.persist(child);
    dm.setPersistenceBranch(child);
    north = dm.findByName(Site.class, "North").get(0);
    north.setLocation("Hall 3");
    device(dm, "Firewall", north);
    dm.remove(dm.findByName(Device.class, "Switch").get(0));
    // Moving Router changes both ends of the devices relation: North loses it and South gains it,
    // as the size checks further down confirm.
    dm.findByName(Device.class, "Router").get(0).setSite(dm.findByName(Site.class, "South").get(0));
    dm.getTransaction().commit();
    // Only the id is kept, and the next transaction reloads the branch by it instead of reusing
    // the instance from the committed transaction.
    String childId = child.getObjectId();

    // The merge into main
    dm = begin();
    child = dm.findById(Branch.class, childId);
    Branch main = dm.getPersistenceBranch();
    // Default parameters hold no merge requests, so everything the child changed is merged.
    MergeResult result = dm.merge(child, main, dm.newMergeParameters());
    assertEquals(MergeResult.ResultCode.SUCCESS, result.getResultCode());
    assertTrue(result.getReasons().isEmpty());
    dm.getTransaction().commit();

    dm = begin();
    // A whole-branch merge closes the source branch; the revision merge in the next test leaves
    // its branch open.
    assertFalse(dm.findById(Branch.class, childId).isOpen());
    north = dm.findByName(Site.class, "North").get(0);
    south = dm.findByName(Site.class, "South").get(0);
    // After the merge, North is read as an object of main rather than of the child.
    assertEquals(dm.getPersistenceBranch(), north.getBranch());
    assertEquals("Hall 3", north.getLocation());
    // North started with two devices; the child deleted Switch, moved Router away and added
    // Firewall, so 2 - 1 - 1 + 1 = 1 remains.
    assertEquals(1, north.getDevices().size());
    assertEquals("Firewall", north.getDevices().iterator().next().getName());
    assertEquals(1, south.getDevices().size());
    assertEquals("Router", south.getDevices().iterator().next().getName());
    assertTrue(dm.findByName(Device.class, "Switch").isEmpty());
    assertEquals("South", dm.findByName(Device.class, "Router").get(0).getSite().getName());
    dm.getTransaction().commit();
  }

  /**
   * Merging one revision with explicit requests brings over only the requested objects. West's
   * change belongs to the same revision but is not requested, so it stays on the child.
   */
  @Test
  public void requestedObjectOfAChildRevisionIsMergedIntoMain() throws TransactionException {
    DomainManager dm = begin();
    site(dm, "East", "Dock 1");
    site(dm, "West", "Dock 2");
    dm.getTransaction().commit();

    // One child revision changes both sites and adds a device at East
    dm = begin();
    Branch child = dm.newBranch();
    child.setName("Docks");
    dm.persist(child);
    dm.setPersistenceBranch(child);
    Site east = dm.findByName(Site.class, "East").get(0);
    east.setLocation("Dock 3");
    device(dm, "Camera", east);
    dm.findByName(Site.class, "West").get(0).setLocation("Dock 4");
    // The open revision collects this transaction's changes; its id becomes the merge source in
    // the next transaction.
    String revisionId = dm.getOpenRevision().getObjectId();
    dm.getTransaction().commit();
    String childId = child.getObjectId();

    // Only East and the new device are asked for
    dm = begin();
    // The lookups must run against the child, because Camera exists only there and East's new
    // location is only visible there.
    dm.setQueryingBranch(dm.findById(Branch.class, childId));
    MergeParameters parameters = dm.newMergeParameters();
    // Only East and Camera are requested, so West's "Dock 4" is excluded from the merge.
    parameters.addMergeRequest(dm.findByName(Site.class, "East").get(0));
    parameters.addMergeRequest(dm.findByName(Device.class, "Camera").get(0));
    MergeResult result = dm.merge(dm.findById(Revision.class, revisionId), dm.getPersistenceBranch(), parameters);
    // The reasons are used as the assertion message, so a failed merge shows why it failed.
    assertEquals(result.getReasons().toString(), MergeResult.ResultCode.SUCCESS, result.getResultCode());
    dm.getTransaction().commit();

    dm = begin();
    east = dm.findByName(Site.class, "East").get(0);
    assertEquals(dm.getPersistenceBranch(), east.getBranch());
    assertEquals("Dock 3", east.getLocation());
    assertEquals("Camera", east.getDevices().iterator().next().getName());
    // West keeps its main-branch value, which proves that unrequested objects of the revision were
    // not merged.
    assertEquals("Dock 2", dm.findByName(Site.class, "West").get(0).getLocation());
    assertTrue(dm.findById(Branch.class, childId).isOpen());
    dm.getTransaction().commit();
  }

  /**
   * Creates, names, locates and persists a site on the DomainManager's current persistence branch.
   * The site is returned so that it can be passed straight to device().
   */
  static Site site(DomainManager dm, String name, String location) {
    Site site = dm.newInstance(Site.class);
    site.setName(name);
    site.setLocation(location);
    dm.persist(site);
    return site;
  }

  /**
   * The site is set before persist, so the device is persisted already linked to it, and the
   * site's devices then include it.
   */
  static Device device(DomainManager dm, String name, Site site) {
    Device device = dm.newInstance(Device.class);
    device.setName(name);
    device.setSite(site);
    dm.persist(device);
    return device;
  }

}
