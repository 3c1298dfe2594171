package com.veldetia.cose.versioned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.hibernate.versions.persistence.HibernateDiscrepancyCalculator;
import com.veldetia.cose.hibernate.versions.persistence.HibernateDiscrepancyCounterCalculator;
import com.veldetia.cose.hibernate.versions.persistence.HibernateVersionHashCalculator;
import com.veldetia.cose.model.DiscrepancyCalculationEvent;
import com.veldetia.cose.model.DiscrepancyCounterCalculationEvent;
import com.veldetia.cose.model.DiscrepancyVersionHashEvent;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.StaleStatus;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.SessionConfiguration;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.DiscrepancyMode;

import org.hibernate.event.EventSource;
import org.jacoco.core.internal.data.CRC64;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * After changes on the main branch and on two child branches, the local and planned
 * discrepancy statuses, the stale statuses, the version hashes and the child counters, under the realm's
 * {@code <discrepancies mode="full" fullCompare="true"/>}.
 */
public class DiscrepancyStatusTest extends RealmTest {

  @BeforeClass
  public static void startEngine() {
    start("versioned-configuration.xml", "Versioned");
  }

  @Test
  public void changesOnTwoBranchesGiveStatusesHashesAndCounters() throws TransactionException {
    // On main: a site, and a rack composed of two slots
    DomainManager dm = begin();
    // The expected statuses, hashes and counters below rest on FULL mode with full compare, as the
    // realm configures it.
    assertEquals(DiscrepancyMode.FULL, dm.getSessionConfiguration().getDiscrepancyMode());
    assertTrue(dm.getSessionConfiguration().isUseFullCompareDiscrepancies());
    Site site = dm.newInstance(Site.class);
    site.setName("West");
    site.setLocation("Hall 1");
    dm.persist(site);
    Rack rack = dm.newInstance(Rack.class);
    rack.setName("R1");
    dm.persist(rack);
    Slot first = newSlot(dm, "S1", "L1", rack);
    Slot second = newSlot(dm, "S2", "L2", rack);
    dm.getTransaction().commit();
    String siteId = site.getObjectId();
    String rackId = rack.getObjectId();
    String firstId = first.getObjectId();
    String secondId = second.getObjectId();

    // Branch A moves the site and relabels the first slot; branch B moves the site and removes the second slot
    String planA = change(siteId, "Plan A", "Hall 3", firstId, null);
    String planB = change(siteId, "Plan B", "Hall 4", null, secondId);

    // Main moves the site and relabels the first slot as well
    dm = begin();
    dm.findById(Site.class, siteId).setLocation("Hall 2");
    dm.findById(Slot.class, firstId).setLabel("L1 main");
    dm.getTransaction().commit();

    dm = begin();
    Branch main = dm.getPersistenceBranch();
    Branch branchA = dm.findById(Branch.class, planA);
    Branch branchB = dm.findById(Branch.class, planB);

    // Main: clean itself, planned from the local statuses of the versions on its child branches
    dm.setQueryingBranch(main);
    Site siteOnMain = dm.findById(Site.class, siteId);
    Rack rackOnMain = dm.findById(Rack.class, rackId);
    assertStatus(siteOnMain, DomainObjectDiscrepancyStatus.CLEAN, DomainObjectDiscrepancyStatus.CHANGED, StaleStatus.NOT_STALE);
    // Both branches moved the site, so two changes are counted.
    assertEquals("CH2:CD0:DE0", siteOnMain.getEntity().getPlannedDiscrepancyStatusAsString());
    // Only branch A relabelled the first slot.
    assertEquals("CH1:CD0:DE0", dm.findById(Slot.class, firstId).getEntity().getPlannedDiscrepancyStatusAsString());
    // Only branch B removed the second slot, so its planned status is DELETED.
    assertEquals(DomainObjectDiscrepancyStatus.DELETED, dm.findById(Slot.class, secondId).getPlannedDiscrepancyStatus());
    assertStatus(rackOnMain, DomainObjectDiscrepancyStatus.CLEAN, DomainObjectDiscrepancyStatus.CHANGED, StaleStatus.NOT_STALE);
    // Branch B's rack changed itself by losing a slot (CH1), and branch A's rack only contains
    // discrepancies (CD1). Together they read as CHANGED.
    assertEquals("CH1:CD1:DE0", rackOnMain.getEntity().getPlannedDiscrepancyStatusAsString());

    // Branch A: the changed site and slot went stale when main changed them; the rack contains both
    dm.setQueryingBranch(branchA);
    Site siteOnA = dm.findById(Site.class, siteId);
    // Main changed the site after branch A had, and A's version still differs, so it is stale.
    assertStatus(siteOnA, DomainObjectDiscrepancyStatus.CHANGED, DomainObjectDiscrepancyStatus.CLEAN, StaleStatus.STALE);
    assertStatus(dm.findById(Slot.class, firstId), DomainObjectDiscrepancyStatus.CHANGED, DomainObjectDiscrepancyStatus.CLEAN,
        StaleStatus.STALE);
    Rack rackOnA = dm.findById(Rack.class, rackId);
    assertStatus(rackOnA, DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES, DomainObjectDiscrepancyStatus.CLEAN,
        StaleStatus.CONTAINS_STALE);
    // Branch A's rack counts its relabelled slot as discrepant and as stale.
    assertCounters(rackOnA, 1, 1);

    // Branch B: the site is stale too; the rack lost a slot, so it changed itself and counts the deleted slot
    dm.setQueryingBranch(branchB);
    Site siteOnB = dm.findById(Site.class, siteId);
    assertStatus(siteOnB, DomainObjectDiscrepancyStatus.CHANGED, DomainObjectDiscrepancyStatus.CLEAN, StaleStatus.STALE);
    Rack rackOnB = dm.findById(Rack.class, rackId);
    assertStatus(rackOnB, DomainObjectDiscrepancyStatus.CHANGED, DomainObjectDiscrepancyStatus.CLEAN, StaleStatus.NOT_STALE);
    // The removed slot is counted as discrepant; no child is stale.
    assertCounters(rackOnB, 1, 0);

    // The counter calculator recounts the stored counters from the composition children of both versions
    assertRecount(dm, rackOnA, rackOnMain, 1, 1);
    assertRecount(dm, rackOnB, rackOnMain, 1, 0);

    // The stored hashes are the full hashes; two site versions differing in their location only differ by it
    for (VersionedDomainObject version : new VersionedDomainObject[] {siteOnMain, siteOnA, siteOnB, rackOnMain, rackOnA, rackOnB}) {
      DiscrepancyVersionHashEvent hashEvent = new DiscrepancyVersionHashEvent(version);
      dm.newVersionHashCalculator().onCalculate(hashEvent);
      // The stored hash equals a freshly calculated one, so the calculation reports no change.
      assertEquals(version.getEntity().getVersionHash().longValue(), hashEvent.getHashResult());
      assertFalse(hashEvent.isHashChanged());
    }
    // XOR cancels every term the two hashes share. The site versions on A and B differ only in
    // location, so just the two location terms remain.
    assertEquals(locationHash("Hall 3") ^ locationHash("Hall 4"),
        siteOnA.getEntity().getVersionHash() ^ siteOnB.getEntity().getVersionHash());
    // Main's site and branch A's site also differ only in location.
    assertEquals(locationHash("Hall 2") ^ locationHash("Hall 3"),
        siteOnMain.getEntity().getVersionHash() ^ siteOnA.getEntity().getVersionHash());
    dm.getTransaction().commit();

    // Branch A takes main's label back: its slot is clean and closed, and its rack, updated in place, clean again
    dm = begin();
    branchA = dm.findById(Branch.class, planA);
    // Both branches are set, so the change is written to A and the slot is read from A.
    dm.setPersistenceBranch(branchA);
    dm.setQueryingBranch(branchA);
    // The label is set to main's, so A's slot matches main's state again.
    dm.findById(Slot.class, firstId).setLabel("L1 main");
    dm.getTransaction().commit();

    dm = begin();
    dm.setQueryingBranch(dm.findById(Branch.class, planA));
    Slot firstOnA = dm.findById(Slot.class, firstId);
    assertStatus(firstOnA, DomainObjectDiscrepancyStatus.CLEAN, DomainObjectDiscrepancyStatus.CLEAN, StaleStatus.NOT_STALE);
    assertTrue(firstOnA.getEntity().isClosed());
    rackOnA = dm.findById(Rack.class, rackId);
    assertStatus(rackOnA, DomainObjectDiscrepancyStatus.CLEAN, DomainObjectDiscrepancyStatus.CLEAN, StaleStatus.NOT_STALE);
    // With its slot clean again, branch A's rack has no discrepant and no stale children.
    assertCounters(rackOnA, 0, 0);
    dm.setQueryingBranch(dm.getPersistenceBranch());
    Slot firstOnMain = dm.findById(Slot.class, firstId);
    // Equal content gives equal hashes on both branches.
    assertEquals(firstOnMain.getEntity().getVersionHash(), firstOnA.getEntity().getVersionHash());
    assertEquals("CH0:CD0:DE0", firstOnMain.getEntity().getPlannedDiscrepancyStatusAsString());
    // Branch B's rack change is still counted; branch A's rack no longer contributes a CD.
    assertEquals("CH1:CD0:DE0", dm.findById(Rack.class, rackId).getEntity().getPlannedDiscrepancyStatusAsString());
    dm.getTransaction().commit();
  }

  /**
   * When a version on a branch goes stale: a change of its object on the parent branch makes a version that still
   * differs stale, here one the parent deleted, which is to be reinstated; a version taken back to the parent's state is
   * closed clean and stays so. A composition parent that differs itself goes stale too, and counts its stale children.
   */
  @Test
  public void aBranchVersionGoesStaleWhileItDiffersFromItsChangedParent() throws TransactionException {
    DomainManager dm = begin();
    Rack rack = dm.newInstance(Rack.class);
    rack.setName("R9");
    dm.persist(rack);
    String reverted = newSlot(dm, "V2", "v", rack).getObjectId();
    String reinstated = newSlot(dm, "V3", "v", rack).getObjectId();
    dm.getTransaction().commit();

    dm = begin();
    Branch branch = dm.newBranch();
    branch.setName("Plan S");
    dm.persist(branch);
    dm.setPersistenceBranch(branch);
    for (String slotId : new String[] {reverted, reinstated}) {
      // Both slots change on the branch, so both differ from main.
      dm.findById(Slot.class, slotId).setLabel("v s");
    }
    dm.getTransaction().commit();

    dm = begin();
    branch = dm.findById(Branch.class, branch.getObjectId());
    dm.setPersistenceBranch(branch);
    dm.setQueryingBranch(branch);
    // This slot takes its original label back before main changes anything.
    dm.findById(Slot.class, reverted).setLabel("v");
    dm.getTransaction().commit();

    dm = begin();
    // Main now changes the slot the branch reverted and deletes the one it still changes.
    dm.findById(Slot.class, reverted).setLabel("v main");
    dm.remove(dm.findById(Slot.class, reinstated));
    dm.getTransaction().commit();

    dm = begin();
    dm.setQueryingBranch(dm.findById(Branch.class, branch.getObjectId()));
    Slot closed = dm.findById(Slot.class, reverted);
    assertStatus(closed, DomainObjectDiscrepancyStatus.CLEAN, DomainObjectDiscrepancyStatus.CLEAN, StaleStatus.NOT_STALE);
    // The reverted version was closed clean and stays so, though main changed the slot afterwards.
    assertTrue(closed.getEntity().isClosed());
    // Main deleted this slot while the branch version still differs, so it is to be reinstated and
    // is stale.
    assertStatus(dm.findById(Slot.class, reinstated), DomainObjectDiscrepancyStatus.REINSTATE, DomainObjectDiscrepancyStatus.CLEAN,
        StaleStatus.STALE);
    // the rack itself differs from main's, which lost a slot, so it is stale too, and counts the stale slot
    Rack rackOnBranch = dm.findById(Rack.class, rack.getObjectId());
    assertStatus(rackOnBranch, DomainObjectDiscrepancyStatus.CHANGED, DomainObjectDiscrepancyStatus.CLEAN, StaleStatus.STALE);
    // One discrepant child and one stale child: the slot to be reinstated.
    assertCounters(rackOnBranch, 1, 1);
    dm.getTransaction().commit();
  }

  /**
   * What each discrepancy mode counts: FULL counts composition and association relations, NO_COMPOSITE_RELATIONS and
   * NO_ASSOCIATION_RELATIONS leave one kind out, NO_RELATIONS (and SINGLE_BRANCH, which has no branches) both; in the
   * version hash a relation adds its relation hash, in the full compare a changed relation makes a version changed.
   */
  @Test
  public void eachDiscrepancyModeCountsItsKindOfRelations() throws TransactionException {
    DomainManager dm = begin();
    Site site = dm.newInstance(Site.class);
    site.setName("South");
    site.setLocation("Hall 5");
    dm.persist(site);
    Device device = dm.newInstance(Device.class);
    device.setName("Edge");
    device.setSite(site);
    dm.persist(device);
    Rack rack = dm.newInstance(Rack.class);
    rack.setName("R5");
    dm.persist(rack);
    newSlot(dm, "W1", "w", rack);
    String removed = newSlot(dm, "W2", "w", rack).getObjectId();
    dm.getTransaction().commit();

    // On a branch the site only gains a device (an association), the rack only loses a slot (its composition)
    dm = begin();
    Branch branch = dm.newBranch();
    branch.setName("Plan M");
    dm.persist(branch);
    dm.setPersistenceBranch(branch);
    Device spare = dm.newInstance(Device.class);
    spare.setName("Spare");
    // The site gains only an association and the rack loses only a composition child, so each mode
    // below can tell them apart.
    spare.setSite(dm.findById(Site.class, site.getObjectId()));
    dm.persist(spare);
    dm.remove(dm.findById(Slot.class, removed));
    dm.getTransaction().commit();

    dm = begin();
    Branch main = dm.getPersistenceBranch();
    branch = dm.findById(Branch.class, branch.getObjectId());
    dm.setQueryingBranch(main);
    Site siteOnMain = dm.findById(Site.class, site.getObjectId());
    Rack rackOnMain = dm.findById(Rack.class, rack.getObjectId());
    dm.setQueryingBranch(branch);
    Site siteOnBranch = dm.findById(Site.class, site.getObjectId());
    Rack rackOnBranch = dm.findById(Rack.class, rack.getObjectId());
    assertEquals(DomainObjectDiscrepancyStatus.CHANGED, siteOnBranch.getLocalDiscrepancyStatus());
    assertEquals(DomainObjectDiscrepancyStatus.CHANGED, rackOnBranch.getLocalDiscrepancyStatus());

    // The calculators are built on the session directly, so each mode can be tried without another
    // realm.
    EventSource session = (EventSource) ((HibernateDomainManager) dm.getDelegate()).getHibernateSession();
    long devicesHash = siteOnMain.getEntity().getHashForRelation(Site.DEVICES);
    long slotsHash = rackOnMain.getEntity().getHashForRelation(Rack.SLOTS);
    // FULL through configuration(FULL) must reproduce the stored hashes, so that configuration
    // matches the realm's.
    assertEquals(siteOnMain.getEntity().getVersionHash().longValue(), hash(session, DiscrepancyMode.FULL, siteOnMain));
    assertEquals(rackOnMain.getEntity().getVersionHash().longValue(), hash(session, DiscrepancyMode.FULL, rackOnMain));
    assertEquals(siteOnBranch.getEntity().getVersionHash().longValue(), hash(session, DiscrepancyMode.FULL, siteOnBranch));
    assertEquals(rackOnBranch.getEntity().getVersionHash().longValue(), hash(session, DiscrepancyMode.FULL, rackOnBranch));

    Object[][] modes = {
        // mode, counts compositions, counts associations
        {DiscrepancyMode.FULL, true, true},
        {DiscrepancyMode.NO_COMPOSITE_RELATIONS, false, true},
        {DiscrepancyMode.NO_ASSOCIATION_RELATIONS, true, false},
        {DiscrepancyMode.NO_RELATIONS, false, false},
        {DiscrepancyMode.SINGLE_BRANCH, false, false}};
    for (Object[] row : modes) {
      DiscrepancyMode mode = (DiscrepancyMode) row[0];
      boolean compositions = (Boolean) row[1];
      boolean associations = (Boolean) row[2];
      // Leaving a relation kind out takes its relation hash out by XOR. Without associations, for
      // example, the site hash is the FULL hash ^ devicesHash.
      assertEquals(mode + " site hash", hash(session, DiscrepancyMode.FULL, siteOnMain) ^ (associations ? 0L : devicesHash),
          hash(session, mode, siteOnMain));
      assertEquals(mode + " rack hash", hash(session, DiscrepancyMode.FULL, rackOnMain) ^ (compositions ? 0L : slotsHash),
          hash(session, mode, rackOnMain));
      // The site differs from main only by its devices association, the rack only by its slots
      // composition.
      assertEquals(mode + " site compare", associations ? DomainObjectDiscrepancyStatus.CHANGED : DomainObjectDiscrepancyStatus.CLEAN,
          compare(dm, session, mode, siteOnBranch, siteOnMain));
      assertEquals(mode + " rack compare", compositions ? DomainObjectDiscrepancyStatus.CHANGED : DomainObjectDiscrepancyStatus.CLEAN,
          compare(dm, session, mode, rackOnBranch, rackOnMain));
    }
    dm.getTransaction().commit();
  }

  /** A realm's session configuration with another discrepancy mode, full compare on. */
  private static SessionConfiguration configuration(DiscrepancyMode mode) {
    return new SessionConfiguration(SessionConfiguration.DEFAULT_BATCHMODE, mode, true, false, true, false, true, false, false, true, true);
  }

  private static long hash(EventSource session, DiscrepancyMode mode, VersionedDomainObject version) {
    DiscrepancyVersionHashEvent hashEvent = new DiscrepancyVersionHashEvent(version);
    new HibernateVersionHashCalculator(session, configuration(mode)).onCalculate(hashEvent);
    return hashEvent.getHashResult();
  }

  private static DomainObjectDiscrepancyStatus compare(DomainManager dm, EventSource session, DiscrepancyMode mode,
      VersionedDomainObject version, VersionedDomainObject versionOnParent) {
    // Each version's branch is taken from the version itself. The event is given the manager's
    // open revision.
    DiscrepancyCalculationEvent event = new DiscrepancyCalculationEvent(version, versionOnParent, version.getBranch(),
        versionOnParent.getBranch(), dm.getOpenRevision());
    new HibernateDiscrepancyCalculator(session, configuration(mode),
        (HibernateDiscrepancyCounterCalculator) dm.newDiscrepancyCounterCalculator()).onCalculate(event);
    return event.getLocalDiscrepancyStatusResult();
  }

  private String change(String siteId, String branchName, String location, String relabelId, String removeId)
      throws TransactionException {
    DomainManager dm = begin();
    Branch branch = dm.newBranch();
    branch.setName(branchName);
    dm.persist(branch);
    dm.setPersistenceBranch(branch);
    dm.findById(Site.class, siteId).setLocation(location);
    // a query in the same transaction flushes the new version first
    assertEquals(location, dm.findByName(Site.class, "West").get(0).getLocation());
    if (relabelId != null) {
      // The label names the branch, "L1 Plan A" for branch A, so each branch's version differs
      // from main's.
      dm.findById(Slot.class, relabelId).setLabel("L1 " + branchName);
    }
    if (removeId != null) {
      dm.remove(dm.findById(Slot.class, removeId));
    }
    dm.getTransaction().commit();
    return branch.getObjectId();
  }

  private static Slot newSlot(DomainManager dm, String name, String label, Rack rack) {
    Slot slot = dm.newInstance(Slot.class);
    slot.setName(name);
    slot.setLabel(label);
    slot.setRack(rack);
    dm.persist(slot);
    return slot;
  }

  private static void assertStatus(VersionedDomainObject version, DomainObjectDiscrepancyStatus local,
      DomainObjectDiscrepancyStatus planned, StaleStatus stale) {
    assertEquals(version + " local", local, version.getLocalDiscrepancyStatus());
    assertEquals(version + " planned", planned, version.getPlannedDiscrepancyStatus());
    assertEquals(version + " stale", stale, version.getStaleStatus());
  }

  private static void assertCounters(VersionedDomainObject version, int discrepantChildren, int staleChildren) {
    assertEquals(version + " discrepant children", Integer.valueOf(discrepantChildren), version.getEntity().getDiscrepantChildCount());
    assertEquals(version + " stale children", Integer.valueOf(staleChildren), version.getEntity().getStaleChildCount());
  }

  private static void assertRecount(DomainManager dm, VersionedDomainObject version, VersionedDomainObject versionOnParent,
      int discrepantChildren, int staleChildren) {
    DiscrepancyCounterCalculationEvent event = new DiscrepancyCounterCalculationEvent(version, versionOnParent);
    dm.newDiscrepancyCounterCalculator().onRecalculateCounterValues(event);
    assertEquals(Integer.valueOf(discrepantChildren), event.getDiscrepantChildCountResult());
    assertEquals(Integer.valueOf(staleChildren), event.getStaleChildCountResult());
  }

  /** What a location adds to a site's version hash: its CRC64, times 31 and the hash of the attribute's name. */
  private static long locationHash(String location) {
    // Locations here are ASCII, so the platform's default charset does not change the bytes.
    return CRC64.checksum(location.getBytes()) * 31L * Site.LOCATION.hashCode();
  }

}
