/*
 * Starts the Secured realm, then creates five users in the UserManagement realm. These are an
 * admin with a wildcard permission and a reader whose role grants READ on Purchase. There is also
 * alice, whose group grants READ and UPDATE limited by the criteria name=p2, a router whose READ
 * criteria reach the purchase's customer, and a user whose criteria are malformed. As admin, the
 * setup then creates customers acme and globex and purchases p1 and p2 for them and p3 for acme.
 * Each test opens a transaction as one user and checks findById, query, isPermitted and hasRole
 * under the query modes. The object ids are static, set once during setup and only read by the
 * tests.
 */
package com.veldetia.cose.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.example.ExtendedCustomer;
import com.veldetia.cose.example.Purchase;
import com.veldetia.cose.exceptions.PermissionDeniedException;
import com.veldetia.cose.exceptions.PermissionSyntaxException;
import com.veldetia.cose.internal.security.CosePermission;
import com.veldetia.cose.internal.security.CosePermissionCriteria;
import com.veldetia.cose.internal.security.CoseRiaUser;
import com.veldetia.cose.internal.security.CoseRole;
import com.veldetia.cose.internal.security.CoseUserGroup;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.utils.vo.QueryRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data-level security from the engine's start: the users, groups, roles and permissions are created in the
 * "UserManagement" realm, and realm "Secured" (cose.security=true, the example's model) checks them on every read,
 * create, update and delete of its customers and purchases.
 */
public class DataSecurityTest extends RealmTest {

  /**
   * The Purchase class name forms the instance part of the permission strings.
   */
  private static final String PURCHASE = Purchase.class.getName();

  /**
   * Object ids saved during setup so each test can reload the objects in its own transaction.
   */
  private static String p1;
  private static String p2;
  private static String acme;

  @BeforeClass
  public static void startEngineWithUsersAndData() throws Exception {
    start("security/cose-security.xml", "Secured");

    DomainManager users = VeldetiaObjectStorageEngine.getRealm("UserManagement").getDomainManager();
    users.getTransaction().begin();
    // The admin holds the wildcard permission string, so the data below can be created in the
    // secured realm.
    user(users, "admin", null, null, permission(users, "all", "*", null));
    user(users, "reader", null,
        role(users, "purchase-reader", permission(users, "read", "object:READ:" + PURCHASE, null)));
    CoseUserGroup clerks = users.newInstance(CoseUserGroup.class);
    clerks.setName("clerks");
    clerks.getCoseRoles().add(role(users, "clerk"));
    // The criteria name=p2 restrict this group permission to purchases whose name is p2.
    clerks.getCosePermissions().add(permission(users, "p2 only", "object:READ,UPDATE:" + PURCHASE, "name=p2"));
    users.persist(clerks);
    user(users, "alice", clerks, null);
    // The leading wildcard step follows the model's routing until it reaches a Customer, then
    // compares that customer's name with acme.
    user(users, "router", null, null, permission(users, "acme's purchases", "object:READ:" + PURCHASE,
        "*.[" + Customer.class.getName() + "].name=acme"));
    // Here '!' is not followed by '=', so any read as this user fails with the
    // PermissionSyntaxException checked in the routing test.
    user(users, "broken", null, null, permission(users, "syntax error", "object:READ:" + PURCHASE, "name!p2"));
    users.getTransaction().commit();

    DomainManager data = realm.getDomainManager();
    // The user is set before the transaction begins, as the begin helper also does.
    data.setUser("admin");
    data.getTransaction().begin();
    Customer acmeCustomer = customer(data, "acme");
    Customer globex = customer(data, "globex");
    p1 = purchase(data, "p1", acmeCustomer);
    p2 = purchase(data, "p2", globex);
    purchase(data, "p3", acmeCustomer);
    data.getTransaction().commit();
    acme = acmeCustomer.getObjectId();
  }

  @Test
  public void readsArePermittedRefusedFlaggedOrFilteredPerQueryMode() {
    DomainManager reader = begin("reader");
    // The reader's READ on Purchase has no criteria, so any purchase loads.
    Purchase readable = reader.findById(Purchase.class, p1);
    assertEquals("p1", readable.getName());
    // the customer is loaded when the purchase's relation is followed, and the loader blocks its read
    assertThrows(PermissionDeniedException.class, () -> readable.getCustomer().getEmail());
    PermissionDeniedException refused = assertThrows(PermissionDeniedException.class,
        () -> reader.findById(Customer.class, acme));
    // customers are instances of the overriding class, which is the one the permission names
    assertEquals("object:READ:" + ExtendedCustomer.class.getName(), refused.getPermissions().get(0).toString());

    // RETURN_UNREADABLE returns the refused object flagged as unreadable instead of throwing, and
    // its accessors throw when called.
    reader.getSecurityManager().setQueryMode(SecurityQueryMode.RETURN_UNREADABLE);
    Customer flagged = reader.findById(Customer.class, acme);
    assertFalse(flagged.isReadPermitted());
    assertThrows(PermissionDeniedException.class, flagged::getEmail);

    // FILTER_UNREADABLE drops a refused object, so findById gives null.
    reader.getSecurityManager().setQueryMode(SecurityQueryMode.FILTER_UNREADABLE);
    assertNull(reader.findById(Customer.class, acme));
  }

  @Test
  public void permissionChecksRolesAndRefusedCreateUpdateDelete() throws Exception {
    DomainManager reader = begin("reader");
    // the subject is COSE's, so checks that would bypass the instance criteria are refused
    assertThrows(UnsupportedOperationException.class,
        () -> SecurityUtils.getSubject().isPermitted("object:READ:" + PURCHASE));
    // Type-level checks: READ is PERMITTED because the reader's permission has no criteria, while
    // UPDATE, which the reader was never granted, is NOT_PERMITTED.
    assertEquals(PermissionResponse.PERMITTED, reader.isPermitted(permissionOnPurchase(PermissionAction.READ)));
    assertEquals(PermissionResponse.NOT_PERMITTED, reader.isPermitted(permissionOnPurchase(PermissionAction.UPDATE)));
    assertTrue(reader.hasRole("purchase-reader"));
    // Creating an instance is refused, since the reader holds no CREATE action.
    assertThrows(PermissionDeniedException.class, () -> reader.newInstance(Purchase.class));
    Purchase readable = reader.findById(Purchase.class, p1);
    assertThrows(PermissionDeniedException.class, () -> reader.remove(readable));
    // The setter itself succeeds; the refusal comes when flush writes the change.
    readable.setAmount(BigDecimal.ONE);
    assertThrows(PermissionDeniedException.class, reader::flush);
    // Rollback ends the reader's transaction before begin replaces domainManager for alice.
    reader.getTransaction().rollback();

    // alice holds role and permission through her group; the permission's criteria admit p2 only
    DomainManager alice = begin("alice");
    assertTrue(alice.hasRole("clerk"));
    assertFalse(alice.hasRole("purchase-reader"));
    // MAYBE_PERMITTED because alice's READ carries criteria, so the answer depends on the
    // instance.
    assertEquals(PermissionResponse.MAYBE_PERMITTED, alice.isPermitted(permissionOnPurchase(PermissionAction.READ)));
    // RETURN_UNREADABLE lets p1 be returned below even though its name fails alice's criteria, so
    // isPermitted can be asked about it.
    alice.getSecurityManager().setQueryMode(SecurityQueryMode.RETURN_UNREADABLE);
    Purchase second = alice.findById(Purchase.class, p2);
    assertTrue(alice.isPermitted(second, permissionOnPurchase(PermissionAction.UPDATE)));
    assertFalse(alice.isPermitted(alice.findById(Purchase.class, p1), permissionOnPurchase(PermissionAction.UPDATE)));
    second.setAmount(BigDecimal.TEN);
    // The commit passes because p2 matches the criteria that grant alice UPDATE.
    alice.getTransaction().commit();
  }

  @Test
  public void instanceCriteriaAndRoutingPermitJustTheMatchingObjects() throws Exception {
    assertEquals(Arrays.asList("p2"), readablePurchases("alice"));
    // the criteria name an attribute of the customer, which a purchase reaches through the model's routing
    assertEquals(Arrays.asList("p1", "p3"), readablePurchases("router"));
    PermissionSyntaxException syntaxError = assertThrows(PermissionSyntaxException.class,
        () -> readablePurchases("broken"));
    // Counting from zero in name!p2, position 4 is '!' and position 5 is 'p', the character found
    // where '=' was expected.
    assertEquals("Unexpected character found in permission criteria: 'p' at position 5. Expected '=' to complete a "
        + "NOT_EQUALS comparator", syntaxError.getMessage());
  }

  /**
   * Queries up to 10 purchases from offset 0 with an empty QueryRequest under FILTER_UNREADABLE,
   * so refused purchases are dropped instead of raising an error. The names are sorted so the
   * result does not depend on query order, and the transaction is rolled back.
   */
  private List<String> readablePurchases(String user) throws Exception {
    DomainManager dm = begin(user);
    dm.getSecurityManager().setQueryMode(SecurityQueryMode.FILTER_UNREADABLE);
    List<String> names = new ArrayList<String>();
    for (Purchase purchase : dm.query(Purchase.class, 0, 10, new QueryRequest()).getList()) {
      names.add(purchase.getName());
    }
    Collections.sort(names);
    dm.getTransaction().rollback();
    return names;
  }

  /** A domain manager of the secured realm lasts one transaction; the user is set before it begins. */
  private DomainManager begin(String user) {
    // The inherited domainManager field is reassigned so that it holds the manager of the current
    // user's transaction.
    domainManager = realm.getDomainManager();
    domainManager.setUser(user);
    domainManager.getTransaction().begin();
    return domainManager;
  }

  private static PermissionBuilder permissionOnPurchase(PermissionAction action) {
    // Builds an OBJECT permission on Purchase for one action, for the type-level and
    // instance-level checks.
    return new PermissionBuilder(PermissionBuilder.OBJECT).addAction(action).setInstance(PURCHASE);
  }

  /**
   * Persists a user whose name and username are both set to username. The group and role are
   * optional, and every permission given is added directly.
   */
  private static CoseRiaUser user(DomainManager dm, String username, CoseUserGroup group, CoseRole role,
      CosePermission... permissions) {
    CoseRiaUser user = dm.newInstance(CoseRiaUser.class);
    user.setName(username);
    user.setUsername(username);
    if (group != null) {
      user.getCoseUserGroups().add(group);
    }
    if (role != null) {
      user.getCoseRoles().add(role);
    }
    user.getCosePermissions().addAll(Arrays.asList(permissions));
    dm.persist(user);
    return user;
  }

  private static CoseRole role(DomainManager dm, String name, CosePermission... permissions) {
    CoseRole role = dm.newInstance(CoseRole.class);
    role.setName(name);
    role.getCosePermissions().addAll(Arrays.asList(permissions));
    dm.persist(role);
    return role;
  }

  /**
   * When criteria are given, a CosePermissionCriteria with the same name is persisted and attached
   * before the permission itself is persisted.
   */
  private static CosePermission permission(DomainManager dm, String name, String permissionString, String criteria) {
    CosePermission permission = dm.newInstance(CosePermission.class);
    permission.setName(name);
    permission.setPermissionString(permissionString);
    if (criteria != null) {
      CosePermissionCriteria permissionCriteria = dm.newInstance(CosePermissionCriteria.class);
      permissionCriteria.setName(name);
      permissionCriteria.setCriteria(criteria);
      dm.persist(permissionCriteria);
      permission.setCosePermissionCriteria(permissionCriteria);
    }
    dm.persist(permission);
    return permission;
  }

  private static Customer customer(DomainManager dm, String name) {
    Customer customer = dm.newInstance(Customer.class);
    customer.setName(name);
    dm.persist(customer);
    return customer;
  }

  /**
   * Returns the id rather than the object, so tests reload the purchase in their own transactions.
   */
  private static String purchase(DomainManager dm, String name, Customer customer) {
    Purchase purchase = dm.newInstance(Purchase.class);
    purchase.setName(name);
    purchase.setCustomer(customer);
    dm.persist(purchase);
    return purchase.getObjectId();
  }

}
