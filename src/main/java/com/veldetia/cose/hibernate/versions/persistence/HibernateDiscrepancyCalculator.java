/*
 * Computes discrepancy results for versioned entities and writes each result back into the event
 * that asked for it. Both handlers first pass the event's versions through
 * COSEHibernateUtils.validateVersionedHibernateEntity, then hand the work to
 * FullCompareDiscrepancyHelper or VersionHashDiscrepancyHelper. The session, configuration and
 * counter calculator are fixed at construction and shared by every call.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.model.ContainsDiscrepanciesCalculationEvent;
import com.veldetia.cose.model.DiscrepancyCalculationEvent;
import com.veldetia.cose.model.DiscrepancyCalculator;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.session.SessionConfiguration;

import org.hibernate.event.EventSource;

public class HibernateDiscrepancyCalculator implements DiscrepancyCalculator {
  private final EventSource session;
  private final SessionConfiguration sessionConfiguration;
  /**
   * Passed into every FullCompareDiscrepancyHelper created here, so all counting goes through the
   * one instance the caller supplied.
   */
  private final HibernateDiscrepancyCounterCalculator counterCalculator;

  public HibernateDiscrepancyCalculator(EventSource session, SessionConfiguration sessionConfiguration,
      HibernateDiscrepancyCounterCalculator counterCalculator) {
    this.session = session;
    this.sessionConfiguration = sessionConfiguration;
    this.counterCalculator = counterCalculator;
  }

  public void onCalculate(DiscrepancyCalculationEvent calculationEvent) {
    VersionedHibernateEntity localVersion = COSEHibernateUtils
        .validateVersionedHibernateEntity(calculationEvent.getLocalVersion());
    VersionedHibernateEntity parentVersion = COSEHibernateUtils
        .validateVersionedHibernateEntity(calculationEvent.getParentVersion());

    DomainObjectDiscrepancyStatus localDiscrepancyStatusResult = null;

    // The strategy is chosen per call: full compare walks both versions, otherwise only their
    // version hashes are compared. The two zero arguments give the helper no child count change
    // values, unlike onCalculateContainsDiscrepancies, which passes the event's values.
    if (sessionConfiguration.isUseFullCompareDiscrepancies()) {
      localDiscrepancyStatusResult = new FullCompareDiscrepancyHelper(session,
          sessionConfiguration.getDiscrepancyMode(), sessionConfiguration.isDiscrepancyUseInitializedSetEnabled(),
          localVersion, parentVersion, 0, 0, counterCalculator).execute();
    }
    else {
      localDiscrepancyStatusResult = VersionHashDiscrepancyHelper.compareHash(session, sessionConfiguration
          .getDiscrepancyMode(), localVersion, parentVersion);
    }

    calculationEvent.setLocalDiscrepancyStatusResult(localDiscrepancyStatusResult);
  }

  public void onCalculateContainsDiscrepancies(ContainsDiscrepanciesCalculationEvent calculationEvent) {
    VersionedHibernateEntity localVersion = COSEHibernateUtils.validateVersionedHibernateEntity(calculationEvent
        .getLocalVersion());
    VersionedHibernateEntity targetVersion = COSEHibernateUtils.validateVersionedHibernateEntity(calculationEvent
        .getTargetVersion());

    FullCompareDiscrepancyHelper fcdh = new FullCompareDiscrepancyHelper(session, sessionConfiguration
        .getDiscrepancyMode(), sessionConfiguration.isDiscrepancyUseInitializedSetEnabled(), localVersion,
        targetVersion, calculationEvent.getDiscrepantChildCountChangeValue(), calculationEvent
            .getStaleChildCountChangevalue(), counterCalculator);

    // Both statuses are seeded from the event before containsDiscrepanciesOrStale runs, so the
    // helper starts from the statuses the caller already holds.
    fcdh.setOriginalDiscrepancyStatus(calculationEvent.getOriginalDiscrepancyStatus());
    fcdh.setCalculatedDiscrepancyStatus(calculationEvent.getCalculatedDiscrepancyStatus());

    // Index 0 tells whether discrepant children were found and index 1 whether stale children were
    // found.
    boolean[] containsDiscrepanciesOrStale = fcdh.containsDiscrepanciesOrStale(localVersion);
    calculationEvent.setContainsDiscrepantChildren(containsDiscrepanciesOrStale[0]);
    calculationEvent.setContainsStaleChildren(containsDiscrepanciesOrStale[1]);

    calculationEvent.setInitialisedDiscrepantChildCount(fcdh.getInitialisedDiscrepantChildCount());
    calculationEvent.setInitialisedStaleChildCount(fcdh.getInitialisedStaleChildCount());
  }
}
