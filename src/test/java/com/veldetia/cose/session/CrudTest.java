/*
 * Starts the Example realm and drives the inherited domainManager through the begin and commit
 * helpers. Each test spreads its work over several transactions, so each later transaction reads
 * what the earlier ones committed or rolled back. Customer names carry a per-test prefix (crud-a,
 * crud-b and so on), so the tests' rows do not collide in the realm they share.
 */
package com.veldetia.cose.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.model.CoseClob;
import com.veldetia.cose.model.CoseClobType;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CRUD through a DomainManager of the example realm: persist, find, update, remove, exists; commit and rollback;
 * flush modes, flush and clear; a CLOB attribute.
 */
public class CrudTest extends RealmTest {

  @BeforeClass
  public static void startEngine() {
    start(null, "Example");
  }

  /**
   * Creates a customer without persisting it; callers persist it or pass it to exists() as a probe
   * for the name.
   */
  private Customer newCustomer(String name, String email) {
    Customer customer = domainManager.newInstance(Customer.class);
    customer.setName(name);
    customer.setEmail(email);
    return customer;
  }

  @Test
  public void persistFindUpdateRemoveAndExists() throws Exception {
    begin();
    Customer first = newCustomer("crud-a1", "a1@example.invalid");
    Customer second = newCustomer("crud-a2", "a2@example.invalid");
    domainManager.persist(first);
    domainManager.persist(second);
    assertTrue(domainManager.exists(first)); // in the session
    commit();
    // The ids are kept so later transactions can load the customers again.
    String firstId = first.getObjectId();
    String secondId = second.getObjectId();

    begin();
    Customer found = domainManager.findById(Customer.class, firstId);
    assertEquals("crud-a1", found.getName());
    assertEquals("a1@example.invalid", found.getEmail());
    // The ids are given as second then first, and the names come back in that same order.
    List<Customer> byIds = domainManager.findByIds(Customer.class, Arrays.asList(secondId, firstId));
    assertEquals(Arrays.asList("crud-a2", "crud-a1"), Arrays.asList(byIds.get(0).getName(), byIds.get(1).getName()));
    // The change to this loaded customer is saved at commit without another persist call.
    found.setEmail("a1-new@example.invalid");
    commit();

    begin();
    found = domainManager.findById(Customer.class, firstId);
    assertEquals("a1-new@example.invalid", found.getEmail());
    // exists() looks an object not in the session up by its unique key, the name
    assertTrue(domainManager.exists(newCustomer("crud-a1", null)));
    // No customer has this name, so the lookup by unique key finds nothing.
    assertFalse(domainManager.exists(newCustomer("crud-a-none", null)));
    domainManager.remove(found);
    commit();

    begin();
    // Once the customer is removed, findById returns null for its id while the other customer is
    // still found.
    assertNull(domainManager.findById(Customer.class, firstId));
    assertFalse(domainManager.exists(newCustomer("crud-a1", null)));
    assertNotNull(domainManager.findById(Customer.class, secondId));
    commit();
  }

  @Test
  public void commitKeepsAndRollbackDiscards() throws Exception {
    begin();
    Customer kept = newCustomer("crud-b-kept", "kept@example.invalid");
    domainManager.persist(kept);
    commit();

    begin();
    domainManager.persist(newCustomer("crud-b-discarded", null));
    domainManager.findById(Customer.class, kept.getObjectId()).setEmail("changed@example.invalid");
    domainManager.flush(); // even flushed changes are discarded
    // The transaction is rolled back directly instead of through the commit helper.
    domainManager.getTransaction().rollback();

    begin();
    assertEquals("kept@example.invalid", domainManager.findById(Customer.class, kept.getObjectId()).getEmail());
    // The customer that was persisted and flushed before the rollback is not found by name.
    assertTrue(domainManager.findByName(Customer.class, "crud-b-discarded").isEmpty());
    commit();
  }

  @Test
  public void flushModesFlushAndClear() throws Exception {
    begin();
    // Under MANUAL, a query does not see a newly persisted object until flush() is called.
    domainManager.setFlushMode(COSEFlushMode.MANUAL);
    assertEquals(COSEFlushMode.MANUAL, domainManager.getFlushMode());
    domainManager.persist(newCustomer("crud-c-manual", null));
    assertTrue("MANUAL does not flush before a query",
        domainManager.findByName(Customer.class, "crud-c-manual").isEmpty());
    domainManager.flush();
    assertEquals(1, domainManager.findByName(Customer.class, "crud-c-manual").size());

    domainManager.setFlushMode(COSEFlushMode.AUTO);
    assertEquals(COSEFlushMode.AUTO, domainManager.getFlushMode());
    Customer auto = newCustomer("crud-c-auto", "auto@example.invalid");
    domainManager.persist(auto);
    assertEquals("AUTO flushes before a query", 1, domainManager.findByName(Customer.class, "crud-c-auto").size());
    commit();

    // clear() detaches: a change made before it is not saved, and findById loads a fresh copy
    begin();
    Customer loaded = domainManager.findById(Customer.class, auto.getObjectId());
    loaded.setEmail("cleared@example.invalid");
    // The email change on loaded is pending when clear() runs; the final transaction confirms the
    // committed value is still stored.
    domainManager.clear();
    Customer fresh = domainManager.findById(Customer.class, auto.getObjectId());
    assertNotSame(loaded, fresh);
    assertEquals("auto@example.invalid", fresh.getEmail());
    commit();

    begin();
    assertEquals("auto@example.invalid", domainManager.findById(Customer.class, auto.getObjectId()).getEmail());
    commit();
  }

  @Test
  public void clobRoundTrips() throws Exception {
    StringBuilder text = new StringBuilder();
    // Each line is 5 characters of prefix, the digits of i and 14 more. For i from 0 to 1999 that
    // gives 2000 × 19 + 6890 digit characters, which is 44,890 characters.
    for (int i = 0; i < 2000; i++) {
      text.append("line ").append(i).append(" of the notes\n");
    }

    begin();
    Customer customer = newCustomer("crud-d", null);
    customer.setNotes(new CoseClob(text.toString(), "text/plain"));
    domainManager.persist(customer);
    commit();

    begin();
    customer = domainManager.findById(Customer.class, customer.getObjectId());
    CoseClobType notes = customer.getNotes();
    assertEquals(text.toString(), notes.getClobData());
    assertEquals("text/plain", notes.getMIMEType());
    // A new CoseClob replaces both the text and the MIME type, and the next transaction checks
    // both.
    customer.setNotes(new CoseClob("short notes", "text/markdown"));
    commit();

    begin();
    notes = domainManager.findById(Customer.class, customer.getObjectId()).getNotes();
    assertEquals("short notes", notes.getClobData());
    assertEquals("text/markdown", notes.getMIMEType());
    commit();
  }

}
