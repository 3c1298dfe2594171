package com.veldetia.cose.versioned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.versions.VersionedObjectDelta;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A site changed on the main branch and on a child branch, read back per branch and
 * per revision, and the branch manager's view of both branches.
 */
public class BranchesAndRevisionsTest extends RealmTest {

  @BeforeClass
  public static void startEngine() {
    // The realm is started once for the class, so every test here runs against the same stored
    // data.
    start("versioned-configuration.xml", "Versioned");
  }

  @Test
  public void changesOnMainAndChildBranchAreReadBackPerBranchAndRevision() throws TransactionException {
    // Revision 1 on the main branch, named by cose.default_branch_name: a site and a device at it
    DomainManager dm = begin();
    assertEquals("Trunk", dm.getPersistenceBranch().getName());
    assertTrue(dm.getPersistenceBranch().isMainBranch());
    Site site = dm.newInstance(Site.class);
    site.setName("North");
    site.setLocation("Hall 1");
    dm.persist(site);
    Device device = dm.newInstance(Device.class);
    device.setName("Router");
    device.setSite(site);
    dm.persist(device);
    // The open revision is read before commit, while it is still the revision this transaction
    // writes.
    String firstRevisionId = dm.getOpenRevision().getObjectId();
    dm.getTransaction().commit();
    String siteId = site.getObjectId();

    // Revision 2 on the main branch
    dm = begin();
    dm.findById(Site.class, siteId).setLocation("Hall 2");
    dm.getTransaction().commit();

    // A child branch of main; the site moves on it
    dm = begin();
    Branch child = dm.newBranch();
    child.setName("Plan");
    dm.persist(child);
    // From here on changes land on the child, and the open revision asked for next belongs to it.
    dm.setPersistenceBranch(child);
    Revision childRevision = dm.getOpenRevision();
    assertEquals(child, childRevision.getBranch());
    dm.findById(Site.class, siteId).setLocation("Hall 3");
    dm.getTransaction().commit();
    String childRevisionId = childRevision.getObjectId();
    String childId = child.getObjectId();

    // Read back: main sees its latest value, the child its own, the first revision the first value
    dm = begin();
    Branch main = dm.getPersistenceBranch();
    child = dm.findById(Branch.class, childId);
    assertEquals(main, child.getParentBranch());
    // With main as querying branch, reads see main's latest state, "Hall 2", not the child's.
    dm.setQueryingBranch(main);
    Site onMain = dm.findById(Site.class, siteId);
    assertEquals("Hall 2", onMain.getLocation());
    assertEquals(1, onMain.getDevices().size());
    dm.setQueryingBranch(child);
    Site onChild = dm.findById(Site.class, siteId);
    assertEquals("Hall 3", onChild.getLocation());
    assertEquals(child, onChild.getBranch());
    // Navigating from the device back to its site stays on the querying branch, so it gives "Hall
    // 3", not "Hall 2".
    assertEquals("Hall 3", onChild.getDevices().iterator().next().getSite().getLocation());
    // Queries by name honour the querying branch as well.
    assertEquals("Hall 3", dm.findByName(Site.class, "North").get(0).getLocation());
    dm.setQueryingRevision(dm.findById(Revision.class, childRevisionId));
    Site inChildRevision = dm.findById(Site.class, siteId);
    assertEquals("Hall 3", inChildRevision.getLocation());
    assertEquals("Router", inChildRevision.getDevices().iterator().next().getName());
    // Querying the first revision gives the state as committed then, before the location changed.
    dm.setQueryingRevision(dm.findById(Revision.class, firstRevisionId));
    Site inFirstRevision = dm.findById(Site.class, siteId);
    assertEquals("Hall 1", inFirstRevision.getLocation());
    assertEquals(1, inFirstRevision.getDevices().size());

    // The branch manager: starting objects, branches starting from the site, open versions, closing the child
    dm.setQueryingBranch(null);
    BranchManager branchManager = dm.getBranchManager();
    List<VersionedObjectDelta<VersionedDomainObject>> startingObjects = branchManager.getStartingObjects(child);
    assertEquals(1, startingObjects.size());
    // The starting object is a delta: its source is the child's version and its target main's.
    assertEquals("Hall 3", ((Site) startingObjects.get(0).getSourceObject()).getLocation());
    assertEquals("Hall 2", ((Site) startingObjects.get(0).getTargetObject()).getLocation());
    List<Branch> startedBranches = branchManager.getBranchesStartingFrom(onMain);
    assertEquals(1, startedBranches.size());
    assertEquals(child, startedBranches.get(0));
    List<Site> openVersions = branchManager.getOpenVersions(onMain);
    // The site has two open versions, main's and the child's.
    assertEquals(2, openVersions.size());
    branchManager.closeBranch(child);
    dm.getTransaction().commit();

    dm = begin();
    child = dm.findById(Branch.class, childId);
    assertFalse(child.isOpen());
    onMain = dm.findById(Site.class, siteId);
    assertEquals("Hall 2", onMain.getLocation());
    // Once the child is closed, only main's version of the site stays open.
    assertEquals(1, dm.getBranchManager().getOpenVersions(onMain).size());
    dm.getTransaction().commit();
  }

}
