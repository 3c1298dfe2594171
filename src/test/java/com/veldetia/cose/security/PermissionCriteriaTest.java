package com.veldetia.cose.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.example.Purchase;
import com.veldetia.cose.exceptions.PermissionParsingException;
import com.veldetia.cose.exceptions.PermissionSyntaxException;
import com.veldetia.cose.model.DomainObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the permission checks rest on: parsing permission criteria strings, matching them against objects, and
 * the permission routing of the secured realm's model (a purchase routes to its customer, a customer has no routing).
 */
public class PermissionCriteriaTest extends RealmTest {

  /**
   * A class step is a fully qualified class name in brackets.
   */
  private static final String CUSTOMER_STEP = "[" + Customer.class.getName() + "]";

  @BeforeClass
  public static void startEngine() {
    start("security/cose-security.xml", "Secured");
  }

  @Test
  public void parsesStepsClassStepsRouteTypesAndGroupsAndReportsErrors() {
    // "!=" gives NOT_EQUALS; names before the last dot are relation steps, and the attribute is
    // keyed by its name.
    PermissionCriteria steps = parse("customer.name!=acme");
    assertEquals(Arrays.asList("customer"), steps.getSteps());
    assertEquals(new PermissionAttributeValue("name", "acme", PermissionComparisonType.NOT_EQUALS),
        steps.getAttributeValues().get("name"));

    // "*" is the ANY route, and the parentheses group attributes joined by "&".
    PermissionCriteria routed = parse("*." + CUSTOMER_STEP + ".(name=acme&email=a@b)");
    assertEquals(PermissionRouteType.ANY, routed.getRouteType());
    assertEquals(Customer.class, routed.getClassStep());
    // The attribute values keep the order they were written in.
    assertEquals(Arrays.asList("name", "email"), Arrays.asList(routed.getAttributeValues().keySet().toArray()));
    // what build() writes parses back to the same criteria
    assertEquals(routed, parse(routed.build()));

    assertEquals("Invalid permission criteria syntax. Expectected '.' after wildcard",
        assertThrows(PermissionSyntaxException.class, () -> parse("?name=acme")).getMessage());
    String unknownClass = assertThrows(PermissionParsingException.class,
        () -> parse("+.[com.example.Unknown].name=acme")).getMessage();
    assertTrue(unknownClass, unknownClass.startsWith(
        "Could not locate class with name com.example.Unknown in the Model for Realm: Secured"));
  }

  @Test
  public void matchesAttributesStepsAndExtensions() {
    // plain attribute criteria are matched in DataSecurityTest
    Purchase purchase = purchaseOf("p1", "acme");
    assertFalse(matches("name!=p1", purchase));
    assertTrue(matches("customer.name=acme", purchase));
    assertFalse(matches("customer.name=globex", purchase));
    // A group joined by "&" matches only when every part matches.
    assertTrue(matches("(name=p1&customer.name=acme)", purchase));
    assertFalse(matches("(name=p1&customer.name=globex)", purchase));
  }

  @Test
  public void wildcardRoutesFollowTheModelsRoutingOnly() {
    // a class target reached through the routing is matched in DataSecurityTest; a relation target here
    Purchase purchase = purchaseOf("p1", "acme");
    // A "+" route followed by a relation step reaches the purchase's customer.
    assertTrue(matches("+.customer.name=acme", purchase));
    assertFalse(matches("+.customer.name=globex", purchase));
    // without a routing a customer follows only its composition parents (none), so it never reaches its purchases
    assertFalse(matches("*.[" + Purchase.class.getName() + "].name=p1", purchase.getCustomer()));
  }

  private static PermissionCriteria parse(String criteria) {
    // The realm is needed to resolve class steps against its model.
    return new PermissionCriteriaParser(criteria, realm).getResult();
  }

  private static boolean matches(String criteria, DomainObject object) {
    // The walker takes the realm to follow the model's routing.
    return new CriteriaWalker(realm, parse(criteria)).isCriteriaMatch(object);
  }

  /** A purchase and its customer in memory; matching reads them only. */
  private static Purchase purchaseOf(String name, String customerName) {
    // These are plain constructors, with no domain manager or transaction involved.
    Customer customer = new Customer();
    customer.setName(customerName);
    Purchase purchase = new Purchase();
    purchase.setName(name);
    purchase.setCustomer(customer);
    return purchase;
  }

}
