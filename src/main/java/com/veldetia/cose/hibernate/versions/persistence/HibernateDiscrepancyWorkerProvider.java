/*
 * Builds and hands out the discrepancy workers bound to one event session and session
 * configuration. The constructor creates a single counter calculator and passes it to both the
 * discrepancy calculator and the discrepancy persister, so they share it, while the hash
 * calculator gets only the session and configuration. The getters return these same instances for
 * the provider's whole life, and two lookups report a domain object's state in the session's
 * persistence context.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.model.DiscrepancyCalculator;
import com.veldetia.cose.model.DiscrepancyCounterCalculator;
import com.veldetia.cose.model.DiscrepancyPersister;
import com.veldetia.cose.model.DiscrepancyWorkerProvider;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.VersionHashCalculator;
import com.veldetia.cose.session.SessionConfiguration;

import org.hibernate.engine.EntityEntry;
import org.hibernate.event.EventSource;

public class HibernateDiscrepancyWorkerProvider implements DiscrepancyWorkerProvider {
  private final EventSource session;
  private final SessionConfiguration sessionConfiguration;
  private final HibernateDiscrepancyCounterCalculator counterCalculator;
  private final HibernateDiscrepancyCalculator calculator;
  private final HibernateDiscrepancyPersister persister;
  private final HibernateVersionHashCalculator hashCalculator;

  public HibernateDiscrepancyWorkerProvider(EventSource session, HibernateDomainManager domainManager,
      SessionConfiguration sessionConfiguration) {
    this.session = session;
    this.sessionConfiguration = sessionConfiguration;

    // Must be created first, because the calculator and persister take it as a constructor
    // argument.
    this.counterCalculator = new HibernateDiscrepancyCounterCalculator(session, sessionConfiguration, domainManager);
    this.calculator = new HibernateDiscrepancyCalculator(session, sessionConfiguration, counterCalculator);
    this.persister = new HibernateDiscrepancyPersister(session, sessionConfiguration, domainManager, counterCalculator);
    this.hashCalculator = new HibernateVersionHashCalculator(session, sessionConfiguration);
  }

  public DiscrepancyCalculator getDiscrepancyCalculator() {
    return calculator;
  }

  public DiscrepancyPersister getDiscrepancyPersister() {
    return persister;
  }

  public VersionHashCalculator getDiscrepancyHashCalculator() {
    return hashCalculator;
  }

  public DiscrepancyCounterCalculator getDiscrepancyCounterCalculator() {
    return counterCalculator;
  }
  
  /**
   * Transient here means the session's persistence context holds no entry for the object's entity.
   */
  public boolean isTransient(DomainObject domainObject) {
    EntityEntry entry = session.getPersistenceContext().getEntry(domainObject.getEntity());   
    return (entry == null);
  }

  public SessionConfiguration getSessionConfiguration() {
    return sessionConfiguration;
  }

  /**
   * Expects the entity to have an entry in the persistence context; it counts as new while that
   * entry reports that it does not yet exist in the database.
   */
  public boolean isNewInstance(DomainObject domainObject) {
    boolean isNewInstance = false;
    
    EntityEntry entry = session.getPersistenceContext().getEntry(domainObject.getEntity());
    if(!entry.isExistsInDatabase()) {
       isNewInstance = true;
    }
   
    return isNewInstance;
  }
}
