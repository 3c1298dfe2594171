/*
 * Checks that a purchase breaking a rule is refused when its changes are flushed, not when it is
 * persisted. Date bounds checked by Bean Validation come out as COSEValidationException, whether
 * the flush comes from a commit or from a query. A database NOT NULL failure comes out as
 * ConstraintViolationException wrapping the SQLException. One customer, committed once for the
 * class, is shared by the purchases, and each failing case rolls its own transaction back before
 * the next begins.
 */
package com.veldetia.cose.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.example.Purchase;
import com.veldetia.cose.exceptions.COSEValidationException;
import com.veldetia.cose.exceptions.ConstraintViolationException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.validation.ConstraintViolation;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Validation at flush: Bean Validation runs COSE's @DateAfter / @DateBefore on Purchase.orderedOn inside Hibernate's
 * flush, and the database checks its constraints; COSE's flush listener turns both into COSE's exceptions.
 */
public class ValidationTest extends RealmTest {

  /**
   * Set once by startEngine and read by persistPurchase; only the id is kept, and each purchase
   * loads the customer through the test's own domain manager.
   */
  private static String customerId;

  @BeforeClass
  public static void startEngine() throws Exception {
    start(null, "Example");

    DomainManager dm = realm.getDomainManager();
    dm.getTransaction().begin();
    Customer customer = dm.newInstance(Customer.class);
    customer.setName("validation-customer");
    dm.persist(customer);
    dm.getTransaction().commit();
    customerId = customer.getObjectId();
  }

  /** Persists a purchase of the test's customer, in the current transaction. */
  private Purchase persistPurchase(String name, String orderedOn, boolean withCustomer) throws Exception {
    Purchase purchase = domainManager.newInstance(Purchase.class);
    purchase.setName(name);
    purchase.setAmount(new BigDecimal("10.00"));
    // Parsed in the JVM's default time zone, so the stored value is local midnight of that day;
    // the read-back check parses the same way to get the same instant.
    purchase.setOrderedOn(new SimpleDateFormat("yyyy-MM-dd").parse(orderedOn));
    if (withCustomer) {
      // Leaving the customer out is how databaseConstraintsAtFlush provokes the database's NOT
      // NULL failure, since validation itself passes.
      purchase.setCustomer(domainManager.findById(Customer.class, customerId));
    }
    domainManager.persist(purchase);
    return purchase;
  }

  private static void assertOrderedOnViolation(COSEValidationException exception, String bound) {
    // Exactly one violation is expected, so a date bound that fails must not bring any other
    // property's violation with it.
    assertEquals(1, exception.getConstraintViolations().size());
    ConstraintViolation<?> violation = exception.getConstraintViolations().iterator().next();
    assertEquals(Purchase.ORDERED_ON, violation.getPropertyPath().toString());
    // Only the shape of the message is fixed: "must be", the bound word, then a date of the form
    // dd/dd/dddd, so neither the bound's value nor the order of day and month is pinned.
    assertTrue(violation.getMessage(), violation.getMessage().matches("must be " + bound + " \\d\\d/\\d\\d/\\d{4}"));
    assertTrue(exception.getMessage(), exception.getMessage().startsWith("Validation failed - 1 violations found"));
  }

  @Test
  public void dateConstraintsAtFlushAndGoodDateCommits() throws Exception {
    begin();
    persistPurchase("v-early", "1999-12-31", true); // @DateAfter 2000-01-01, checked by the flush at commit
    try {
      domainManager.getTransaction().commit();
      fail("ordered before 2000");
    } catch (COSEValidationException expected) {
      assertOrderedOnViolation(expected, "after");
    }
    // Ends the failed transaction before the next begin(); the purchase v-early is therefore never
    // stored, which the findByName check at the end confirms.
    domainManager.getTransaction().rollback();

    begin();
    persistPurchase("v-late", "2100-01-02", true); // @DateBefore 2100-01-01, checked by the auto flush of a query
    try {
      domainManager.findByName(Purchase.class, "v-late");
      fail("ordered after 2100");
    } catch (COSEValidationException expected) {
      assertOrderedOnViolation(expected, "before");
    }
    domainManager.getTransaction().rollback();

    begin();
    Purchase good = persistPurchase("v-good", "2024-05-01", true);
    domainManager.getTransaction().commit();
    begin();
    Date orderedOn = domainManager.findById(Purchase.class, good.getObjectId()).getOrderedOn();
    // Compares epoch milliseconds rather than Date objects, so the check holds whichever Date
    // subclass the load returns.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01").getTime(), orderedOn.getTime());
    assertTrue(domainManager.findByName(Purchase.class, "v-early").isEmpty());
    domainManager.getTransaction().commit();
  }

  /**
   * The database's constraints: a purchase needs its customer (NOT NULL).
   */
  @Test
  public void databaseConstraintsAtFlush() throws Exception {
    begin();
    persistPurchase("v-orphan", "2024-05-01", false);
    try {
      // Flushing by hand sends the insert now instead of at commit. The date is valid, so the
      // failure comes from the database, not from validation, which is why the expected exception
      // type differs from the date cases.
      domainManager.flush();
      fail("a purchase without customer");
    } catch (ConstraintViolationException expected) {
      assertTrue(expected.getCause() instanceof SQLException); // the database's, as the flush listener maps it
    }
    domainManager.getTransaction().rollback();
  }

}
