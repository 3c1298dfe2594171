/*
 * Exercises DomainManager.restore on deleted versioned objects. Each test commits creation and
 * deletion in separate transactions, fetches the deleted object with findByReference and true as
 * second argument, restores it, and checks the result in a fresh transaction. The tests cover the
 * default parameters, restoring with the reverse-safe-deletion option turned off, and the
 * IllegalArgumentException messages for objects restore refuses.
 */
package com.veldetia.cose.versioned;

import static com.veldetia.cose.versioned.MergeTest.device;
import static com.veldetia.cose.versioned.MergeTest.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.RestoreParameters;
import com.veldetia.cose.versions.TemporaryObjectReference;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A deleted device and a deleted site restored on their branch, and the objects restore refuses.
 */
public class RestoreTest extends RealmTest {

  /**
   * The engine is started once for the class with the versioned configuration.
   */
  @BeforeClass
  public static void startEngine() {
    start("versioned-configuration.xml", "Versioned");
  }

  /**
   * With default parameters, a restored device should come back linked to its site, and the site's
   * devices should include it again.
   */
  @Test
  public void deletedDeviceIsRestoredAtItsSite() throws TransactionException {
    DomainManager dm = begin();
    String drillId = device(dm, "Drill", site(dm, "Depot", "Gate 1")).getObjectId();
    dm.getTransaction().commit();
    dm = begin();
    dm.remove(dm.findById(Device.class, drillId));
    dm.getTransaction().commit();

    dm = begin();
    // The lookup passes true as its second argument; the next assertion confirms it returns the
    // deleted version.
    Device deleted = (Device) dm.findByReference(new TemporaryObjectReference(drillId, Device.class.getName()), true);
    assertTrue(deleted.isDeleted());
    RestoreParameters parameters = dm.newRestoreParameters();
    // The defaults checked here are: deleted children are not restored, and safe-deletion changes
    // are reversed.
    assertFalse(parameters.isRestoreDeletedChildren());
    assertTrue(parameters.isReverseSafeDeletionChanges());
    dm.restore(deleted, parameters);
    dm.getTransaction().commit();

    dm = begin();
    Device drill = dm.findById(Device.class, drillId);
    assertFalse(drill.isDeleted());
    assertEquals("Drill", drill.getName());
    assertEquals("Depot", drill.getSite().getName());
    // The reverse side is repaired too: Depot lists exactly the one restored device.
    assertEquals(1, dm.findByName(Site.class, "Depot").get(0).getDevices().size());
    dm.getTransaction().commit();
  }

  /**
   * The site is updated from Gate 20 to Gate 21 before it is deleted. The restore must bring back
   * Gate 21, the last value before deletion.
   */
  @Test
  public void deletedSiteIsRestoredWithItsLastValues() throws TransactionException {
    DomainManager dm = begin();
    String yardId = site(dm, "Yard West", "Gate 20").getObjectId();
    dm.getTransaction().commit();
    dm = begin();
    dm.findById(Site.class, yardId).setLocation("Gate 21");
    dm.getTransaction().commit();
    dm = begin();
    dm.remove(dm.findById(Site.class, yardId));
    dm.getTransaction().commit();

    dm = begin();
    dm.restore(dm.findByReference(new TemporaryObjectReference(yardId, Site.class.getName()), true), dm.newRestoreParameters());
    dm.getTransaction().commit();

    dm = begin();
    Site yard = dm.findById(Site.class, yardId);
    assertFalse(yard.isDeleted());
    assertEquals("Gate 21", yard.getLocation());
    dm.getTransaction().commit();
  }

  /**
   * Saw and Shed are deleted in separate revisions, Saw first. With reversing of safe-deletion
   * changes turned off, Saw comes back without a site and Shed stays deleted.
   */
  @Test
  public void deviceUndeletedFromItsOwnRevisionComesBackWithoutItsDeletedSite() throws TransactionException {
    DomainManager dm = begin();
    Site shed = site(dm, "Shed", "Gate 3");
    String sawId = device(dm, "Saw", shed).getObjectId();
    String shedId = shed.getObjectId();
    dm.getTransaction().commit();
    dm = begin();
    dm.remove(dm.findById(Device.class, sawId));
    dm.getTransaction().commit();
    dm = begin();
    dm.remove(dm.findById(Site.class, shedId));
    dm.getTransaction().commit();

    dm = begin();
    RestoreParameters parameters = dm.newRestoreParameters();
    // This is the only change from the defaults; it is what makes the restored device come back
    // with a null site.
    parameters.setReverseSafeDeletionChanges(false);
    dm.restore(dm.findByReference(new TemporaryObjectReference(sawId, Device.class.getName()), true), parameters);
    dm.getTransaction().commit();

    dm = begin();
    assertNull(dm.findById(Device.class, sawId).getSite());
    assertTrue(dm.findByName(Site.class, "Shed").isEmpty());
    dm.getTransaction().commit();
  }

  @Test
  public void onlyDeletedVersionedObjectsAreRestored() throws TransactionException {
    DomainManager dm = begin();
    Site live = site(dm, "Annex", "Gate 2");
    dm.getTransaction().commit();
    dm = begin();
    // The persistence branch is passed as a plain DomainObject and is rejected as unversioned.
    assertRefused(dm, dm.getPersistenceBranch(), "Unversioned object cannot be restored");
    assertRefused(dm, dm.findById(Site.class, live.getObjectId()), "Undeleted (or existing) object cannot be restored");
    // Both restore calls are expected to throw, so there is nothing to keep and the transaction is
    // rolled back.
    dm.getTransaction().rollback();
  }

  /**
   * Fails the test if restore returns normally and requires the exact message. Any exception other
   * than IllegalArgumentException propagates and fails the test as well.
   */
  private static void assertRefused(DomainManager dm, DomainObject object, String message) {
    try {
      dm.restore(object, dm.newRestoreParameters());
      fail("restored " + object);
    } catch (IllegalArgumentException expected) {
      assertEquals(message, expected.getMessage());
    }
  }

}
