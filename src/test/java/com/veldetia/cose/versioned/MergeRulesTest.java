/*
 * Tests merges from child branches into main in the versioned realm. When a site's location was
 * changed on both branches, a silent merge gives it the source's value, and an interactive merge
 * is refused. A partial merge takes only the requested objects. Merges from a revision or a closed
 * branch, and requests for an object the source branch lacks, are refused. Setup runs through
 * helpers that each commit their own transaction. childChanging opens a branch that changes a
 * site, and mainChanging changes the site on main. mainLocation reads a site back on main after
 * each merge has committed.
 */
package com.veldetia.cose.versioned;

import static com.veldetia.cose.versioned.MergeTest.device;
import static com.veldetia.cose.versioned.MergeTest.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.MergeConflictListener;
import com.veldetia.cose.session.MergeConflictResponse;
import com.veldetia.cose.session.MergeParameters;
import com.veldetia.cose.session.MergeResult;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules merges rest on: who wins a change made on both branches, what a partial merge takes, what is refused.
 */
public class MergeRulesTest extends RealmTest {

  @BeforeClass
  public static void startEngine() {
    // Runs once for the class, so every test uses site names of its own, because the helpers take
    // the first site found by name.
    start("versioned-configuration.xml", "Versioned");
  }

  @Test
  public void changeOnBothBranchesGoesToTheSourceInASilentMergeAndInteractiveMergesAreRefused() throws TransactionException {
    DomainManager dm = begin();
    site(dm, "Pier", "P1");
    dm.getTransaction().commit();
    String tideId = childChanging("Tide", "Pier", "P2");
    // The child changes the site before main does, so the merge meets a location changed on both
    // branches.
    mainChanging("Pier", "P3");

    dm = begin();
    // The parameters are left at their defaults, and the child's P2 wins over main's later P3.
    MergeResult result = dm.merge(dm.findById(Branch.class, tideId), dm.getPersistenceBranch(), dm.newMergeParameters());
    assertEquals(MergeResult.ResultCode.SUCCESS, result.getResultCode());
    dm.getTransaction().commit();
    assertEquals("P2", mainLocation("Pier"));

    // An interactive merge, which would hand the conflict to the listener, is not supported
    String stormId = childChanging("Storm", "Pier", "P4");
    mainChanging("Pier", "P5");
    dm = begin();
    final List<VersionedDomainObject> asked = new ArrayList<VersionedDomainObject>();
    MergeParameters parameters = dm.newMergeParameters();
    parameters.setMergeType(MergeParameters.MergeType.INTERACTIVE);
    // The listener records any conflict it is handed, so the empty list shows the merge was
    // refused before it asked about any.
    parameters.setMergeConflictListener(new MergeConflictListener() {
      public <T extends VersionedDomainObject> MergeConflictResponse<T> resolveConflict(T sourceObject, T targetObject,
          MergeParameters mergeParameters) {
        asked.add(sourceObject);
        return null;
      }
    });
    try {
      dm.merge(dm.findById(Branch.class, stormId), dm.getPersistenceBranch(), parameters);
      fail("interactive merge ran");
    } catch (UnsupportedOperationException expected) {
      assertTrue(asked.isEmpty());
    }
    // Rolling back leaves main with its own P5.
    dm.getTransaction().rollback();
    assertEquals("P5", mainLocation("Pier"));
  }

  @Test
  public void partialMergeTakesRequestedObjectsTheChildChanged() throws TransactionException {
    DomainManager dm = begin();
    site(dm, "Hill", "H1");
    site(dm, "Vale", "V1");
    site(dm, "Moor", "M1");
    dm.getTransaction().commit();
    String surveyId = childChanging("Survey", "Hill", "H2");
    dm = begin();
    dm.setPersistenceBranch(dm.findById(Branch.class, surveyId));
    dm.findByName(Site.class, "Vale").get(0).setLocation("V2");
    device(dm, "Mast", dm.findByName(Site.class, "Hill").get(0));
    dm.getTransaction().commit();
    // Main changes Moor after Survey has branched, and Survey never touches Moor.
    mainChanging("Moor", "M2");

    // Hill, its new mast and Moor are asked for; the child did not change Moor, so Moor keeps main's change, and Vale is
    // left out
    dm = begin();
    Branch survey = dm.findById(Branch.class, surveyId);
    // Querying Survey lets findByName see Survey's versions, including the mast that exists only
    // there.
    dm.setQueryingBranch(survey);
    MergeParameters parameters = dm.newMergeParameters();
    parameters.setConsiderDiscrepancyStatuses(true);
    parameters.addMergeRequest(dm.findByName(Site.class, "Hill").get(0));
    parameters.addMergeRequest(dm.findByName(Device.class, "Mast").get(0));
    parameters.addMergeRequest(dm.findByName(Site.class, "Moor").get(0));
    // The target is Survey's parent, and the reasons go into the assertion message in case the
    // merge fails.
    MergeResult result = dm.merge(survey, survey.getParentBranch(), parameters);
    assertEquals(result.getReasons().toString(), MergeResult.ResultCode.SUCCESS, result.getResultCode());
    dm.getTransaction().commit();
    assertEquals("H2", mainLocation("Hill"));
    assertEquals("M2", mainLocation("Moor"));
    // Vale was not requested, so main keeps V1 although Survey changed it.
    assertEquals("V1", mainLocation("Vale"));
    dm = begin();
    // The mast now exists on main and points at Hill.
    assertEquals("Hill", dm.findByName(Device.class, "Mast").get(0).getSite().getName());
    // A partial merge leaves the source branch open, whereas the full merge below closes Reed.
    assertTrue(dm.findById(Branch.class, surveyId).isOpen());
    dm.getTransaction().commit();
  }

  @Test
  public void mergesOfClosedBranchesUnknownObjectsOrWholeRevisionsAreRefused() throws TransactionException {
    DomainManager dm = begin();
    site(dm, "Fen", "F1");
    dm.getTransaction().commit();
    String reedId = childChanging("Reed", "Fen", "F2");
    String marshId = childChanging("Marsh", "Fen", "F3");
    dm = begin();
    dm.setPersistenceBranch(dm.findById(Branch.class, marshId));
    String bogId = site(dm, "Bog", "B1").getObjectId();
    // The open revision's id is taken before commit, so it is the revision that created Bog on
    // Marsh.
    String marshRevisionId = dm.getOpenRevision().getObjectId();
    dm.getTransaction().commit();

    // An object on neither branch fails its request
    dm = begin();
    // Bog is found through Marsh, but the merge comes from Reed, where Bog does not exist. Because
    // of that the merge returns FAILURE, with Bog's id in its first reason, and does not throw.
    dm.setQueryingBranch(dm.findById(Branch.class, marshId));
    MergeParameters parameters = dm.newMergeParameters();
    parameters.addMergeRequest(dm.findById(Site.class, bogId));
    MergeResult result = dm.merge(dm.findById(Branch.class, reedId), dm.getPersistenceBranch(), parameters);
    assertEquals(MergeResult.ResultCode.FAILURE, result.getResultCode());
    assertTrue(result.getReasons().get(0), result.getReasons().get(0).contains("id=" + bogId));
    dm.getTransaction().rollback();

    // A revision merges only requested objects
    dm = begin();
    try {
      // A revision as the source with no merge requests throws, and does not return a failure
      // result.
      dm.merge(dm.findById(Revision.class, marshRevisionId), dm.getPersistenceBranch(), dm.newMergeParameters());
      fail("whole revision merged");
    } catch (UnsupportedOperationException expected) {
      // a full merge from a revision is not supported
    }
    dm.getTransaction().rollback();

    // A closed branch cannot be merged again
    dm = begin();
    // A full merge from Reed with default parameters commits and closes Reed.
    dm.merge(dm.findById(Branch.class, reedId), dm.getPersistenceBranch(), dm.newMergeParameters());
    dm.getTransaction().commit();
    dm = begin();
    Branch reed = dm.findById(Branch.class, reedId);
    assertFalse(reed.isOpen());
    try {
      // Merging the closed branch again throws a COSERuntimeException that names the branch.
      dm.merge(reed, dm.getPersistenceBranch(), dm.newMergeParameters());
      fail("closed branch merged");
    } catch (COSERuntimeException expected) {
      assertEquals("Source branch (Reed) is closed and so cannot be used in a merge.", expected.getMessage());
    }
    dm.getTransaction().rollback();
  }

  /**
   * Creates a branch, makes it the persistence branch, and changes the named site there, all in
   * one committed transaction. It returns the branch id for later transactions.
   */
  private String childChanging(String branchName, String siteName, String location) throws TransactionException {
    DomainManager dm = begin();
    Branch child = dm.newBranch();
    child.setName(branchName);
    dm.persist(child);
    dm.setPersistenceBranch(child);
    dm.findByName(Site.class, siteName).get(0).setLocation(location);
    dm.getTransaction().commit();
    return child.getObjectId();
  }

  /**
   * No branch is set here, so the change goes to the default persistence branch, which the tests
   * use as main.
   */
  private void mainChanging(String siteName, String location) throws TransactionException {
    DomainManager dm = begin();
    dm.findByName(Site.class, siteName).get(0).setLocation(location);
    dm.getTransaction().commit();
  }

  /**
   * Reads the first site with that name, then commits.
   */
  private String mainLocation(String siteName) throws TransactionException {
    DomainManager dm = begin();
    String location = dm.findByName(Site.class, siteName).get(0).getLocation();
    dm.getTransaction().commit();
    return location;
  }

}
