package com.veldetia.cose;

import com.veldetia.cose.configuration.COSEConfigurator;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.session.DomainManager;

import org.junit.After;
import org.junit.AfterClass;

/**
 * The shared set-up of the tests on a realm: each subclass's {@code @BeforeClass} calls {@link #start}, the engine is
 * closed after the class, and a test's transaction still active at its end is rolled back.
 */
public abstract class RealmTest {

  /**
   * Shared by every test of the class and replaced by each call to start.
   */
  protected static COSERealm realm;

  /** the domain manager of the current transaction, see {@link #begin()} */
  protected DomainManager domainManager;

  /** Starts the engine on the configuration file (null: the default one) and takes its realm of the given name. */
  protected static void start(String configurationFile, String realmName) {
    // Closing a running engine first makes the initialisation below use this configuration file,
    // not an earlier class's engine.
    if (VeldetiaObjectStorageEngine.isOpen()) {
      VeldetiaObjectStorageEngine.close();
    }
    if (configurationFile == null) {
      System.clearProperty(COSEConfigurator.CONFIGURATION_FILENAME_OVERRIDE_PROPERTY);
    } else {
      System.setProperty(COSEConfigurator.CONFIGURATION_FILENAME_OVERRIDE_PROPERTY, configurationFile);
    }
    VeldetiaObjectStorageEngine.initialiseSystemIfNeeded(null);
    realm = VeldetiaObjectStorageEngine.getRealm(realmName);
  }

  @AfterClass
  public static void stopEngine() {
    // Cleared so the next test class does not start on this class's configuration file.
    System.clearProperty(COSEConfigurator.CONFIGURATION_FILENAME_OVERRIDE_PROPERTY);
    VeldetiaObjectStorageEngine.close();
  }

  @After
  public void rollbackIfActive() throws Exception {
    // The manager may never have been created, or it may be closed. A committed transaction is no
    // longer active, so only an unfinished one is rolled back.
    if (domainManager != null && domainManager.isOpen() && domainManager.getTransaction().isActive()) {
      domainManager.getTransaction().rollback();
    }
  }

  /** Begins a transaction on a new domain manager, as one lasts one transaction. */
  protected DomainManager begin() {
    domainManager = realm.getDomainManager();
    domainManager.getTransaction().begin();
    return domainManager;
  }

  protected void commit() throws Exception {
    domainManager.getTransaction().commit();
  }
}
