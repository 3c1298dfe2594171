package com.veldetia.cose.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.example.Purchase;
import com.veldetia.cose.example.Subscription;
import com.veldetia.cose.exceptions.ObjectVersionMismatch;
import com.veldetia.cose.model.CoseClob;
import com.veldetia.cose.model.DomainObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Detach and attach through a DomainManager of the example realm: detached copies to a given depth, with and
 * without relations and LOBs, that outlive their session; and copies attached back into a later session.
 */
public class DetachAttachTest extends RealmTest {

  @BeforeClass
  public static void startEngine() {
    start(null, "Example");
  }

  /** Stores a customer with notes and two purchases; returns the customer's id. */
  private String storeCustomer(String name) throws Exception {
    begin();
    Customer customer = domainManager.newInstance(Customer.class);
    customer.setName(name);
    customer.setEmail(name + "@example.invalid");
    customer.setNotes(new CoseClob("notes of " + name, "text/plain"));
    domainManager.persist(customer);
    for (int i = 1; i <= 2; i++) {
      Purchase purchase = domainManager.newInstance(Purchase.class);
      purchase.setName(name + "-p" + i);
      // "1" + ".50" gives 1.50 for the first purchase and 2.50 for the second.
      purchase.setAmount(new BigDecimal(i + ".50"));
      purchase.setCustomer(customer);
      domainManager.persist(purchase);
    }
    commit();
    return customer.getObjectId();
  }

  /** Detaches the customer of the given id with parameters set up by the given code, in a transaction of its own. */
  private Customer detachCustomer(String id, Consumer<DetachParameters> setup) throws Exception {
    begin();
    DetachParameters parameters = domainManager.newDetachParameters();
    // The parameters are set up before the object is loaded and detached.
    setup.accept(parameters);
    Customer customer = domainManager.findById(Customer.class, id);
    Customer detached = domainManager.detach(customer, parameters);
    // Detach always returns a new copy, never the session's object.
    assertNotSame(customer, detached);
    // The copy is used after this commit, so it must not depend on the session.
    commit();
    return detached;
  }

  private static Set<String> names(Collection<? extends DomainObject> objects) {
    Set<String> names = new TreeSet<String>();
    for (DomainObject object : objects) {
      names.add(object.getName());
    }
    return names;
  }

  @Test
  public void detachToDepthWithAndWithoutRelationsAndLobs() throws Exception {
    String id = storeCustomer("det-a");
    Set<String> purchaseNames = new TreeSet<String>(Arrays.asList("det-a-p1", "det-a-p2"));

    // depth 1: the customer in full, its purchases as copies of their attributes only; all readable after the commit
    Customer detached = detachCustomer(id, parameters -> { });
    assertEquals(id, detached.getObjectId());
    assertEquals("det-a@example.invalid", detached.getEmail());
    assertEquals("notes of det-a", detached.getNotes().getClobData());
    assertEquals(purchaseNames, names(detached.getPurchases()));
    Purchase purchase = detached.getPurchases().iterator().next();
    // Purchase order is not fixed, so the expected amount is derived from the name.
    assertEquals(new BigDecimal(purchase.getName().endsWith("1") ? "1.50" : "2.50"), purchase.getAmount());
    assertNull("beyond the depth", purchase.getCustomer());
    // Without shallow-copied attributes, related objects beyond the depth lack even their name.
    detached = detachCustomer(id, parameters -> parameters.setShallowCopyAttributes(false));
    assertNull("beyond the depth, without attributes", detached.getPurchases().iterator().next().getName());

    // depth 2: the purchases' customer too, as a shallow copy of its own unless cycles are allowed
    detached = detachCustomer(id, parameters -> parameters.setMaxDepth(2));
    Customer back = detached.getPurchases().iterator().next().getCustomer();
    // Without cycles allowed, the customer reached back through a purchase is a second copy.
    assertNotSame(detached.getEntity(), back.getEntity());
    assertEquals("det-a", back.getName());
    assertEquals("notes of det-a", back.getNotes().getClobData());
    detached = detachCustomer(id, parameters -> {
      parameters.setMaxDepth(2);
      parameters.setAllowCyclic(true);
    });
    // With cycles allowed, the copy already made is reused.
    assertSame(detached.getEntity(), detached.getPurchases().iterator().next().getCustomer().getEntity());

    // relations left out by a relation map or by default; a CLOB kept without its text
    detached = detachCustomer(id, parameters -> {
      parameters.setRelationMap(new RelationMapEntry[] {
          new RelationMapEntry(Customer.class, new String[] { Customer.PURCHASES }, true) });
      // The CLOB keeps its MIME type but not its data.
      parameters.setKeepClobsByDefault(false);
    });
    assertTrue(detached.getPurchases().isEmpty());
    assertEquals("text/plain", detached.getNotes().getMIMEType());
    assertFalse(detached.getNotes().isLobDataSet());
    assertNull(detached.getNotes().getClobData());
    // With relations dropped by default, attributes are still copied.
    detached = detachCustomer(id, parameters -> parameters.setKeepRelationsByDefault(false));
    assertTrue(detached.getPurchases().isEmpty());
    assertEquals("det-a@example.invalid", detached.getEmail());
    detached = detachCustomer(id, parameters -> {
      parameters.setKeepRelationsByDefault(false);
      // A map entry without the flag keeps the relation even though relations are dropped by
      // default.
      parameters.setRelationMap(new RelationMapEntry[] { new RelationMapEntry(Customer.class, Customer.PURCHASES) });
    });
    assertEquals(purchaseNames, names(detached.getPurchases()));

    // detachAll detaches each object, in order
    begin();
    // Copying into a list fixes the order the detached list is compared against.
    List<Purchase> purchases = new ArrayList<Purchase>(domainManager.findById(Customer.class, id).getPurchases());
    // Null parameters give the defaults, under which each purchase's customer comes along with its
    // name.
    List<Purchase> detachedPurchases = domainManager.detachAll(purchases, null);
    commit();
    assertEquals(purchases.size(), detachedPurchases.size());
    for (int i = 0; i < purchases.size(); i++) {
      assertEquals(purchases.get(i).getName(), detachedPurchases.get(i).getName());
      assertEquals("det-a", detachedPurchases.get(i).getCustomer().getName());
    }
  }

  /** A relation restricted to some types keeps just the related objects of those types. */
  @Test
  public void detachRelationRestrictedToTypes() throws Exception {
    String id = storeCustomer("det-d");
    begin();
    Subscription subscription = domainManager.newInstance(Subscription.class);
    subscription.setName("det-d-s1");
    subscription.setAmount(new BigDecimal("9.99"));
    // A Subscription is a Purchase, so it joins the customer's purchases.
    subscription.setCustomer(domainManager.findById(Customer.class, id));
    domainManager.persist(subscription);
    commit();

    Customer detached = detachCustomer(id, parameters -> parameters.setRelationMap(new RelationMapEntry[] {
        new RelationMapEntry(Customer.class, new RelationParameter(Customer.PURCHASES, Subscription.class)) }));
    assertEquals(new TreeSet<String>(Arrays.asList("det-d-s1")), names(detached.getPurchases()));
    Purchase purchase = detached.getPurchases().iterator().next();
    assertTrue(purchase instanceof Subscription);
    assertEquals(new BigDecimal("9.99"), purchase.getAmount());
    // unrestricted, the purchases of both types
    detached = detachCustomer(id, parameters -> { });
    assertEquals(new TreeSet<String>(Arrays.asList("det-d-p1", "det-d-p2", "det-d-s1")), names(detached.getPurchases()));
  }

  @Test
  public void attachCopiesAttributesOrMergesTheCopy() throws Exception {
    String id = storeCustomer("det-b");

    // link: the detached copy's attributes are copied onto the object loaded in the session
    Customer detached = detachCustomer(id, parameters -> { });
    detached.setEmail("linked@example.invalid");
    begin();
    // With link, the copy's attributes go onto the loaded object, and that object is returned.
    Customer attached = domainManager.attach(detached, true);
    assertNotSame(detached, attached);
    assertEquals("linked@example.invalid", attached.getEmail());
    assertEquals(2, attached.getPurchases().size());
    commit();
    begin();
    Customer stored = domainManager.findById(Customer.class, id);
    assertEquals("linked@example.invalid", stored.getEmail());
    assertEquals("notes of det-b", stored.getNotes().getClobData());
    commit();

    // ... which refuses a copy older than the stored object
    detached.setEmail("stale@example.invalid");
    begin();
    Customer stale = detached;
    assertThrows(ObjectVersionMismatch.class, () -> domainManager.attach(stale, true));
    // Attach threw, so the transaction is rolled back rather than committed.
    domainManager.getTransaction().rollback();

    // no link: the detached copies are merged into the session, relations included
    List<Customer> detachedAll = new ArrayList<Customer>();
    // A fresh copy is detached after the last commit, so its version is current.
    detachedAll.add(detachCustomer(id, parameters -> { }));
    detachedAll.get(0).setEmail("merged@example.invalid");
    begin();
    // Without link, the copy itself is merged into the session.
    attached = domainManager.attachAll(detachedAll, false).get(0);
    assertEquals("merged@example.invalid", attached.getEmail());
    assertEquals(2, attached.getPurchases().size());
    commit();
    begin();
    stored = domainManager.findById(Customer.class, id);
    assertEquals("merged@example.invalid", stored.getEmail());
    // The notes survive both attaches without being changed.
    assertEquals("notes of det-b", stored.getNotes().getClobData());
    assertEquals(2, stored.getPurchases().size());
    commit();
  }

  /**
   * A changed CLOB reaches the session through link: the attacher compares the mimeType, fileName and data fields of
   * the {@link CoseClob} copies that a model's LOB getter hands out ({@code CoseClob.copy}).
   */
  @Test
  public void attachWithLinkReplacesAChangedClob() throws Exception {
    Customer detached = detachCustomer(storeCustomer("det-c"), parameters -> { });
    detached.setNotes(new CoseClob("linked notes", "text/markdown"));
    begin();
    domainManager.attach(detached, true);
    commit();
    begin();
    Customer stored = domainManager.findById(Customer.class, detached.getObjectId());
    assertEquals("linked notes", stored.getNotes().getClobData());
    assertEquals("text/markdown", stored.getNotes().getMIMEType());
    commit();
  }

}
