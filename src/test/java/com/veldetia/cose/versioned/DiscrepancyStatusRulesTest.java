package com.veldetia.cose.versioned;

import static com.veldetia.cose.model.DomainObjectDiscrepancyStatus.CHANGED;
import static com.veldetia.cose.model.DomainObjectDiscrepancyStatus.CLEAN;
import static com.veldetia.cose.model.DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES;
import static com.veldetia.cose.model.DomainObjectDiscrepancyStatus.DELETED;
import static com.veldetia.cose.model.DomainObjectDiscrepancyStatus.DIRTY;
import static com.veldetia.cose.model.DomainObjectDiscrepancyStatus.NEW;
import static com.veldetia.cose.model.DomainObjectDiscrepancyStatus.REINSTATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatusCounterHandler;
import com.veldetia.cose.model.LocalStatusHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules the discrepancy statuses rest on: how the local statuses of the versions on child branches combine into
 * the planned status of the version on their parent branch, and how the planned status is kept as a counter string.
 */
public class DiscrepancyStatusRulesTest {

  @Test
  public void localStatusesCombineIntoOnePlannedStatus() {
    // Checked for every status, DIRTY and CLEAN included.
    for (DomainObjectDiscrepancyStatus status : DomainObjectDiscrepancyStatus.values()) {
      // clean adds nothing, a status added to itself stays, dirty absorbs everything
      assertEquals(status, CLEAN.add(status));
      assertEquals(status, status.add(CLEAN));
      assertEquals(status, status.add(status));
      assertEquals(DIRTY, DIRTY.add(status));
    }
    // a changed object that contains discrepancies is changed, whichever comes first
    assertEquals(CHANGED, CHANGED.add(CONTAINS_DISCREPANCIES));
    assertEquals(CHANGED, CONTAINS_DISCREPANCIES.add(CHANGED));
    // any other two different discrepancies make the object dirty
    assertEquals(DIRTY, CONTAINS_DISCREPANCIES.add(DELETED));
    assertEquals(DIRTY, CONTAINS_DISCREPANCIES.add(NEW));
    assertEquals(DIRTY, CHANGED.add(DELETED));
    assertEquals(DIRTY, DELETED.add(CHANGED));
    assertEquals(DIRTY, NEW.add(REINSTATE));
  }

  @Test
  public void plannedStatusIsCountedPerLocalStatusTransition() {
    DomainObjectDiscrepancyStatusCounterHandler handler = new DomainObjectDiscrepancyStatusCounterHandler();

    // two branches change the object, a third deletes it
    String counter = handler.toDiscrepancyStatusCounter(handler.getDefaultDiscrepancyStatusCounter(),
        transitions(CLEAN, CHANGED, CLEAN, CHANGED, CLEAN, DELETED));
    // Two CLEAN to CHANGED and one CLEAN to DELETED give CH2 and DE1, and changes together with a
    // deletion read as DIRTY.
    assertEquals("CH2:CD0:DE1", counter);
    assertEquals(DIRTY, handler.fromDiscrepancyStatusCounter(counter));

    // the deleting branch takes the object back, one changing branch only finds its children discrepant now
    counter = handler.toDiscrepancyStatusCounter(counter, transitions(DELETED, CLEAN, CHANGED, CONTAINS_DISCREPANCIES));
    // DELETED to CLEAN takes DE from 1 to 0, and CHANGED to CONTAINS_DISCREPANCIES moves one count
    // from CH to CD, giving CH1:CD1. Changes with discrepant children read as CHANGED.
    assertEquals("CH1:CD1:DE0", counter);
    assertEquals(CHANGED, handler.fromDiscrepancyStatusCounter(counter));

    // unchanged statuses count nothing, and a counter never drops below zero
    counter = handler.toDiscrepancyStatusCounter(counter, transitions(CHANGED, CLEAN, CONTAINS_DISCREPANCIES,
        CONTAINS_DISCREPANCIES, DELETED, CLEAN));
    // CHANGED to CLEAN takes CH from 1 to 0. The CD pair is unchanged, and DELETED to CLEAN leaves
    // DE at 0 rather than -1.
    assertEquals("CH0:CD1:DE0", counter);
    assertEquals(CONTAINS_DISCREPANCIES, handler.fromDiscrepancyStatusCounter(counter));
    assertEquals(CLEAN, handler.fromDiscrepancyStatusCounter(handler.getDefaultDiscrepancyStatusCounter()));
    // a new object was never counted as a planned deletion, so it takes none away
    assertEquals("CH0:CD1:DE1", handler.toDiscrepancyStatusCounter("CH0:CD1:DE1", transitions(NEW, CLEAN)));

    // a planned status stored by name, before the counters were used, is read as it is, and is not a counter
    assertFalse(handler.isStatusInCounterFormat("DELETED"));
    assertEquals(DELETED, handler.fromDiscrepancyStatusCounter("DELETED"));
    assertTrue(handler.isStatusInCounterFormat("CH12:CD0:DE3"));
    // A missing planned status reads as CLEAN.
    assertEquals(CLEAN, handler.fromDiscrepancyStatusCounter(null));
  }

  /** Pairs of original and current local statuses of versions on child branches. */
  private static List<LocalStatusHolder> transitions(DomainObjectDiscrepancyStatus... originalAndCurrent) {
    List<LocalStatusHolder> transitions = new ArrayList<LocalStatusHolder>();
    // Statuses are read in pairs, so an odd count fails on the last one with an
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < originalAndCurrent.length; i += 2) {
      LocalStatusHolder transition = new LocalStatusHolder();
      transition.setOriginalStatus(originalAndCurrent[i]);
      transition.setCurrentStatus(originalAndCurrent[i + 1]);
      transitions.add(transition);
    }
    return transitions;
  }

}
