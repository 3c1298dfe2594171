/*
 * Exercises the lookups of a DomainManager against customers that each test stores first, in a
 * transaction of its own, and then reads back in a second transaction. The lookups covered are by
 * name, unique name, list of names, unique key, UOR and reference, plus the size of a relation.
 * The engine is started once for the whole class, so stored rows stay for later tests; a distinct
 * name prefix per test keeps their data apart. newCustomer only creates an instance, so the same
 * helper yields stored data and the unpersisted example objects passed to findByUniqueKey and
 * exists.
 */
package com.veldetia.cose.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.example.Purchase;
import com.veldetia.cose.exceptions.InvalidUORException;
import com.veldetia.cose.exceptions.NonUniqueResultException;
import com.veldetia.cose.exceptions.ObjectNotFoundException;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.utils.COSEURLEncoder;
import com.veldetia.cose.versions.TemporaryObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lookups through a DomainManager of the example realm: by name, by unique key, by UOR and by reference, and the
 * size of a relation.
 */
public class LookupTest extends RealmTest {

  @BeforeClass
  public static void startEngine() {
    // Runs once before all tests, so rows committed by one test are still there for the next.
    start(null, "Example");
  }

  /**
   * Not persisted: callers either persist the result or use it only as an example carrying a name.
   */
  private Customer newCustomer(String name) {
    Customer customer = domainManager.newInstance(Customer.class);
    customer.setName(name);
    return customer;
  }

  /** Persists customers of the given names in a transaction of their own. */
  private void persistCustomers(String... names) throws Exception {
    // The begin and commit around the loop mean the later lookups read committed rows, not objects
    // pending in the same transaction.
    begin();
    for (String name : names) {
      domainManager.persist(newCustomer(name));
    }
    commit();
  }

  /**
   * A TreeSet drops order and duplicates, so results are compared as sets whatever order the
   * lookup returns them in.
   */
  private static Set<String> names(List<? extends DomainObject> objects) {
    Set<String> names = new TreeSet<String>();
    for (DomainObject object : objects) {
      names.add(object.getName());
    }
    return names;
  }

  @Test
  public void findByNameUniqueNameAndNames() throws Exception {
    // The third name holds a percent sign, which findByUniqueName below must match as itself; if
    // it matched as a wildcard it would hit all three names.
    persistCustomers("look-a1", "look-a2", "look-a%");

    begin();
    assertEquals(Collections.singleton("look-a1"), names(domainManager.findByName(Customer.class, "look-a1")));
    assertTrue("the name is matched exactly", domainManager.findByName(Customer.class, "look-a").isEmpty());
    assertEquals("look-a%", domainManager.findByUniqueName(Customer.class, "look-a%").getName());
    assertThrows(ObjectNotFoundException.class, () -> domainManager.findByUniqueName(Customer.class, "look-a-none"));
    // Names with no match, such as look-a-none, are simply absent from the result; the order of
    // the requested names does not matter since sets are compared.
    assertEquals(new TreeSet<String>(Arrays.asList("look-a1", "look-a2")),
        names(domainManager.findByNames(Customer.class, Arrays.asList("look-a2", "look-a-none", "look-a1"))));
    assertTrue("names of another class", domainManager.findByNames(Purchase.class, Arrays.asList("look-a1")).isEmpty());
    commit();
  }

  @Test
  public void findByUniqueKeyAndExistsUseTheNameKey() throws Exception {
    persistCustomers("look-b");

    begin();
    // The example customer is unpersisted and carries only a name, so the match rests on the name
    // key alone.
    Customer stored = domainManager.findByUniqueKey(newCustomer("look-b"));
    assertEquals("look-b", stored.getName());
    assertSame("an object of the session is its own match", stored, domainManager.findByUniqueKey(stored));
    assertTrue(domainManager.exists(newCustomer("look-b")));
    assertFalse(domainManager.exists(newCustomer("look-b-none")));
    assertThrows(ObjectNotFoundException.class, () -> domainManager.findByUniqueKey(newCustomer("look-b-none")));
    // without its name an object has no unique key to be looked up by
    assertThrows(UniqueKeyException.class, () -> domainManager.findByUniqueKey(newCustomer(null)));
    assertThrows(UniqueKeyException.class, () -> domainManager.exists(newCustomer(null)));
    commit();
  }

  @Test
  public void findByUorAndByReference() throws Exception {
    // Spaces, an ampersand, an equals sign, a percent sign, a question mark, a slash, a plus sign
    // and a non-ASCII letter all have to survive the URL encoding of the UOR.
    String special = "look-c Smith & Sons = 50% ?/+.é";
    persistCustomers(special, "look-c2");

    begin();
    Customer customer = domainManager.findByUniqueName(Customer.class, special);
    String uor = customer.getUOR();
    // A UOR is the scheme, the class name and the name parameter, with the value encoded by
    // COSEURLEncoder.
    assertEquals("cose://" + customer.getClass().getName() + "?name=" + COSEURLEncoder.encodeURLValue(special), uor);

    assertSame(customer, domainManager.findByUOR(uor));
    // Passing the same UOR twice still yields the single object; two UORs for different objects
    // fail below with NonUniqueResultException.
    assertSame(customer, domainManager.findByUORs(Arrays.asList(uor, uor)));
    String otherUor = domainManager.findByUniqueName(Customer.class, "look-c2").getUOR();
    assertThrows(NonUniqueResultException.class, () -> domainManager.findByUORs(Arrays.asList(uor, otherUor)));
    // Well-formed, naming a real class and its name key, but no stored customer has that name.
    String noneUor = "cose://" + Customer.class.getName() + "?name=look-c-none";
    assertThrows(ObjectNotFoundException.class, () -> domainManager.findByUOR(noneUor));
    assertThrows(ObjectNotFoundException.class, () -> domainManager.findByUORs(Arrays.asList(noneUor)));
    // a reference names the class and the id
    assertSame(customer, domainManager.findByReference(
        new TemporaryObjectReference(customer.getObjectId(), Customer.class.getName())));
    // A reference built from the entity resolves to the same session object as one built from the
    // id and class name.
    assertSame(customer, domainManager.findByReference(new TemporaryObjectReference(customer.getEntity())));

    // a UOR must name the class and exactly the parameters of one of its unique keys
    for (String invalid : Arrays.asList("look-c2", "cose://" + Customer.class.getName(),
        "cose://" + Customer.class.getName() + "?email=x", otherUor + "&email=x",
        "cose://com.veldetia.cose.example.NoSuchClass?name=x")) {
      // In order: a bare name with no scheme, a class with no parameters, a parameter that is no
      // unique key, the name key plus an extra parameter, and an unknown class.
      assertThrows(invalid, InvalidUORException.class, () -> domainManager.findByUOR(invalid));
    }
    commit();
  }

  /**
   * Counts through the entity's relation, loaded or not.
   */
  @Test
  public void relationCount() throws Exception {
    begin();
    Customer customer = newCustomer("look-e");
    // An unpersisted customer counts zero purchases.
    assertEquals("a new customer", 0, domainManager.getRelationCount(customer, Customer.PURCHASES));
    domainManager.persist(customer);
    for (int i = 0; i < 3; i++) {
      Purchase purchase = domainManager.newInstance(Purchase.class);
      purchase.setName("look-e-" + i);
      purchase.setCustomer(customer);
      domainManager.persist(purchase);
    }
    commit();

    begin();
    Customer found = domainManager.findById(Customer.class, customer.getObjectId());
    assertEquals("counted while not loaded", 3, domainManager.getRelationCount(found, Customer.PURCHASES));
    // Taking the iterator loads the relation, so the next count runs on a loaded relation.
    Purchase purchase = found.getPurchases().iterator().next();
    assertEquals("counted when loaded", 3, domainManager.getRelationCount(found, Customer.PURCHASES));
    // From the many-to-one end, the single customer counts as one.
    assertEquals(1, domainManager.getRelationCount(purchase, Purchase.CUSTOMER));
    commit();
  }

}
