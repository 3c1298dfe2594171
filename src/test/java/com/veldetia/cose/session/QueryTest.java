/*
 * Checks the example realm's query API against a fixed data set that is built and committed once,
 * before any test runs. Each test calls begin(), runs queries through domainManager and ends by
 * committing or rolling back its transaction. Tests that add objects roll back, so every other
 * test can rely on the same expected name lists. The helpers build a QueryRequest from filters,
 * build sort XML from name and flag pairs, and turn a QueryResult into a list of names. That list
 * is sorted alphabetically when no sort is given, so the assertions do not depend on the order the
 * store returns.
 */
package com.veldetia.cose.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.example.Purchase;
import com.veldetia.cose.example.PurchaseStatus;
import com.veldetia.cose.example.Subscription;
import com.veldetia.cose.exceptions.NonUniqueResultException;
import com.veldetia.cose.exceptions.ObjectNotFoundException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.utils.vo.BooleanFieldFilter;
import com.veldetia.cose.utils.vo.ClassFieldFilter;
import com.veldetia.cose.utils.vo.ComparisonType;
import com.veldetia.cose.utils.vo.DateFieldFilter;
import com.veldetia.cose.utils.vo.EnumeratedFieldFilter;
import com.veldetia.cose.utils.vo.FieldFilter;
import com.veldetia.cose.utils.vo.GroupFilter;
import com.veldetia.cose.utils.vo.GroupFilter.GROUP_OPERATOR;
import com.veldetia.cose.utils.vo.NHopRelationshipFilter;
import com.veldetia.cose.utils.vo.NumericFieldFilter;
import com.veldetia.cose.utils.vo.QueryFilter;
import com.veldetia.cose.utils.vo.QueryRequest;
import com.veldetia.cose.utils.vo.QueryRequest.QueryMode;
import com.veldetia.cose.utils.vo.QueryResult;
import com.veldetia.cose.utils.vo.RelatedObject;
import com.veldetia.cose.utils.vo.SpecifiedRelationshipFilter;
import com.veldetia.cose.utils.vo.SpecifiedRelationshipFilter.RelationshipFilterType;
import com.veldetia.cose.utils.vo.StringComparisonType;
import com.veldetia.cose.utils.vo.StringFieldFilter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries through a DomainManager of the example realm: field, group and relationship filters, paging, query modes
 * and sorting; querySingle and queryRelatedObjects. The data: customers alice (active, two purchases), bob (inactive,
 * one purchase) and carol (active, none); purchases p1 (alice, 120.00, 2021-03-01, PAID), p2 (alice, 40.00,
 * 2022-06-15, OPEN) and p3 (bob, 75.50, 2023-01-10, SHIPPED); the ClassFieldFilter's test adds subscriptions and
 * the circular n-hop filter's test a purchase bp3 (bob), and both roll them back. Not here: the
 * ModifiedOnDate/ModifiedByUser filters read revisionKey.revision, which only versioned entities have.
 */
public class QueryTest extends RealmTest {

  /**
   * Class name as a string; the n-hop filters take their target type in this form.
   */
  private static final String PURCHASE_CLASS = Purchase.class.getName();

  /**
   * Runs once for the class, so the objects committed here are shared by every test and must not
   * be changed by a test that commits.
   */
  @BeforeClass
  public static void startEngineAndStoreData() throws Exception {
    start(null, "Example");

    DomainManager dm = realm.getDomainManager();
    // All six objects are stored in one transaction, and they are committed so the later tests'
    // transactions can see them.
    dm.getTransaction().begin();
    Customer alice = newCustomer(dm, "alice", "Alice@Shop.example", true);
    // Bob's null email is what the EQUALS-null filter finds, and his false flag makes him the one
    // inactive customer.
    Customer bob = newCustomer(dm, "bob", null, false);
    // Carol gets no purchases here, which makes her the single match of the IS_EMPTY relationship
    // filter.
    newCustomer(dm, "carol", "carol@home.example", true);
    newPurchase(dm, "p1", alice, "120.00", "2021-03-01", PurchaseStatus.PAID);
    newPurchase(dm, "p2", alice, "40.00", "2022-06-15", PurchaseStatus.OPEN);
    newPurchase(dm, "p3", bob, "75.50", "2023-01-10", PurchaseStatus.SHIPPED);
    dm.getTransaction().commit();
  }

  private static Customer newCustomer(DomainManager dm, String name, String email, boolean active) {
    Customer customer = dm.newInstance(Customer.class);
    customer.setName(name);
    customer.setEmail(email);
    customer.setActive(active);
    dm.persist(customer);
    return customer;
  }

  private static void newPurchase(DomainManager dm, String name, Customer customer, String amount, String orderedOn,
      PurchaseStatus status) throws Exception {
    // Delegates to the typed overload with Purchase itself, so these objects are plain purchases
    // and not subscriptions.
    newPurchase(dm, Purchase.class, name, customer, amount, orderedOn, status);
  }

  /**
   * The type parameter lets the class-filter test create Subscription objects with the same field
   * setup.
   */
  private static void newPurchase(DomainManager dm, Class<? extends Purchase> type, String name, Customer customer,
      String amount, String orderedOn, PurchaseStatus status) throws Exception {
    Purchase purchase = dm.newInstance(type);
    purchase.setName(name);
    // Built from a string so the scale is kept: "75.50" gives scale 2, and querySingle's result
    // compares equal to new BigDecimal("75.50"), which would fail for 75.5 because
    // BigDecimal.equals compares scale.
    purchase.setAmount(new BigDecimal(amount));
    purchase.setOrderedOn(date(orderedOn));
    purchase.setStatus(status);
    purchase.setCustomer(customer);
    dm.persist(purchase);
  }

  private static Date date(String yyyyMMdd) throws Exception {
    // Parses to midnight in the default time zone; a new format per call leaves no shared
    // formatter state.
    return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
  }

  private static QueryRequest request(QueryFilter... filters) {
    QueryRequest request = new QueryRequest();
    // Filters go into the query filter list, where a request's filters are ANDed.
    request.getQueryFilterList().addAll(Arrays.asList(filters));
    return request;
  }

  /**
   * Arguments come in pairs of field name and descending flag, e.g. sortXml("name", "true") gives
   * one field element; an odd count fails with ArrayIndexOutOfBoundsException at i + 1. Names are
   * appended as given, without escaping.
   */
  private static String sortXml(String... nameAndDescending) {
    StringBuilder xml = new StringBuilder("<tns:sort xmlns:tns=\"http://www.veldetia.com/ria/server/util/sort\"><tns:fields>");
    for (int i = 0; i < nameAndDescending.length; i += 2) {
      xml.append("<tns:field name=\"").append(nameAndDescending[i]).append("\" descending=\"")
          .append(nameAndDescending[i + 1]).append("\"/>");
    }
    return xml.append("</tns:fields></tns:sort>").toString();
  }

  /** Names of the objects the query finds, in the order found (a sort is given) or sorted (none is). */
  private List<String> names(Class<? extends DomainObject> type, QueryRequest request) {
    List<String> names = names(domainManager.query(type, 0, 0, request));
    // Only a null sort XML triggers the alphabetical sort; any given sort XML, blank or not, keeps
    // the returned order.
    if (request.getSortXml() == null) {
      Collections.sort(names);
    }
    return names;
  }

  private static List<String> names(QueryResult<?> result) {
    List<String> names = new ArrayList<String>();
    // The list is null in COUNT_ONLY mode, so this loop would throw there; that test reads
    // getList() directly instead.
    for (DomainObject object : result.getList()) {
      names.add(object.getName());
    }
    return names;
  }

  @Test
  public void queryPagesCountsAndSorts() throws Exception {
    begin();
    // status = OPEN or amount > 100, newest name first
    QueryRequest request = request(new GroupFilter(GROUP_OPERATOR.OR,
        new EnumeratedFieldFilter(Purchase.STATUS, "OPEN", PurchaseStatus.class.getName()),
        new NumericFieldFilter(Purchase.AMOUNT, new BigDecimal("100"), ComparisonType.GREATER_THAN)));
    // Name descending puts p2 before p1; p3 (SHIPPED, 75.50) matches neither OPEN nor over 100.
    request.setSortXml(sortXml(DomainObject.NAME, "true"));

    // First 0 and maximum 1 give the first row, p2, while the total count still covers both
    // matches.
    QueryResult<Purchase> page = domainManager.query(Purchase.class, 0, 1, request);
    assertEquals(Arrays.asList("p2"), names(page));
    assertEquals(2, page.getTotalCount());
    // Start index 1 skips p2, and the result reports the start it was given.
    page = domainManager.query(Purchase.class, 1, 1, request);
    assertEquals(Arrays.asList("p1"), names(page));
    assertEquals(1, page.getStartIndex());

    // QUERY_ONLY skips the count, which the result reports as -1.
    request.setQueryMode(QueryMode.QUERY_ONLY);
    page = domainManager.query(Purchase.class, 0, 0, request);
    assertEquals(Arrays.asList("p2", "p1"), names(page));
    assertEquals(-1, page.getTotalCount());

    // COUNT_ONLY returns no list, only the total of 2.
    request.setQueryMode(QueryMode.COUNT_ONLY);
    page = domainManager.query(Purchase.class, 0, 0, request);
    assertNull(page.getList());
    assertEquals(2, page.getTotalCount());
    domainManager.getTransaction().commit();
  }

  @Test
  public void fieldFiltersOfEachKind() throws Exception {
    begin();
    assertEquals(Arrays.asList("alice"), names(Customer.class, request(
        new StringFieldFilter(Customer.EMAIL, "@SHOP", StringComparisonType.CONTAINS, false))));
    assertEquals(Arrays.asList(), names(Customer.class, request(
        new StringFieldFilter(Customer.EMAIL, "@SHOP", StringComparisonType.CONTAINS, true))));
    // An EQUALS filter with a null value matches the customer whose email is null.
    assertEquals(Arrays.asList("bob"), names(Customer.class, request(
        new StringFieldFilter(Customer.EMAIL, null, StringComparisonType.EQUALS, true))));
    assertEquals(Arrays.asList("bob"), names(Customer.class, request(
        new BooleanFieldFilter(Customer.ACTIVE, false, ComparisonType.EQUALS))));
    // The bound is inclusive: p3 at exactly 75.50 and p2 at 40.00 match, while p1 at 120.00 does
    // not.
    assertEquals(Arrays.asList("p2", "p3"), names(Purchase.class, request(
        new NumericFieldFilter(Purchase.AMOUNT, new BigDecimal("75.50"), ComparisonType.LESS_THAN_OR_EQUAL))));
    // Strictly after 2022-01-01 gives p2 (2022-06-15) and p3 (2023-01-10).
    assertEquals(Arrays.asList("p2", "p3"), names(Purchase.class, request(
        new DateFieldFilter(Purchase.ORDERED_ON, date("2022-01-01"), ComparisonType.GREATER_THAN))));
    assertEquals(Arrays.asList("p3"), names(Purchase.class, request(
        new EnumeratedFieldFilter(Purchase.STATUS, "SHIPPED", PurchaseStatus.class.getName()))));
    domainManager.getTransaction().commit();
  }

  @Test
  public void relationshipFilters() throws Exception {
    begin();
    Customer alice = domainManager.findByName(Customer.class, "alice").get(0);
    // Keeps customers with at least one purchase passing the inner filter; only p1 (120.00) is
    // over 100, and it is alice's.
    SpecifiedRelationshipFilter bigPurchase = new SpecifiedRelationshipFilter(Customer.PURCHASES);
    bigPurchase.addInnerFilter(
        new NumericFieldFilter(Purchase.AMOUNT, new BigDecimal("100"), ComparisonType.GREATER_THAN));
    assertEquals(Arrays.asList("alice"), names(Customer.class, request(bigPurchase)));

    SpecifiedRelationshipFilter none = new SpecifiedRelationshipFilter(Customer.PURCHASES);
    none.setFilterType(RelationshipFilterType.IS_EMPTY);
    // Carol is the one customer without purchases, and NOT_EMPTY below gives the other two.
    assertEquals(Arrays.asList("carol"), names(Customer.class, request(none)));
    SpecifiedRelationshipFilter some = new SpecifiedRelationshipFilter(Customer.PURCHASES);
    some.setFilterType(RelationshipFilterType.NOT_EMPTY);
    assertEquals(Arrays.asList("alice", "bob"), names(Customer.class, request(some)));

    // from the many-to-one end
    SpecifiedRelationshipFilter inactiveCustomer = new SpecifiedRelationshipFilter(Purchase.CUSTOMER);
    inactiveCustomer.addInnerFilter(new BooleanFieldFilter(Customer.ACTIVE, false, ComparisonType.EQUALS));
    // Bob is the inactive customer, so his p3 is the one purchase found through the customer end.
    assertEquals(Arrays.asList("p3"), names(Purchase.class, request(inactiveCustomer)));

    // one hop to a purchase shipped, and to the given purchase
    NHopRelationshipFilter shipped = new NHopRelationshipFilter(1, RelationshipHopType.BOTH, PURCHASE_CLASS);
    shipped.addInnerFilter(new EnumeratedFieldFilter(Purchase.STATUS, "SHIPPED", PurchaseStatus.class.getName()));
    assertEquals(Arrays.asList("bob"), names(Customer.class, request(shipped)));
    Purchase p2 = domainManager.findByName(Purchase.class, "p2").get(0);
    // Given an object instead of a class, the filter keeps the customers one hop from that object,
    // here p2's owner.
    assertEquals(Arrays.asList("alice"), names(Customer.class,
        request(new NHopRelationshipFilter(1, RelationshipHopType.BOTH, p2))));

    // the related objects a request names
    QueryRequest ofAlice = new QueryRequest();
    // Restricts the result to purchases whose customer field points at alice.
    ofAlice.setRelatedObjects(Arrays.<RelatedObject<?>>asList(new RelatedObject<Customer>(alice, Purchase.CUSTOMER)));
    assertEquals(Arrays.asList("p1", "p2"), names(Purchase.class, ofAlice));
    domainManager.getTransaction().commit();
  }

  @Test
  public void querySingleAndQueryRelatedObjects() throws Exception {
    begin();
    // Exactly one purchase is named p3, so querySingle returns it.
    Purchase p3 = domainManager.querySingle(Purchase.class,
        request(new StringFieldFilter(DomainObject.NAME, "p3", StringComparisonType.EQUALS, true)));
    assertEquals(new BigDecimal("75.50"), p3.getAmount());
    try {
      // No match makes querySingle throw ObjectNotFoundException instead of returning null.
      domainManager.querySingle(Purchase.class,
          request(new StringFieldFilter(DomainObject.NAME, "p9", StringComparisonType.EQUALS, true)));
      fail("no purchase p9");
    } catch (ObjectNotFoundException expected) {
      // expected
    }
    try {
      // Over 50 matches p1 (120.00) and p3 (75.50), so two results raise NonUniqueResultException.
      domainManager.querySingle(Purchase.class,
          request(new NumericFieldFilter(Purchase.AMOUNT, new BigDecimal("50"), ComparisonType.GREATER_THAN)));
      fail("two purchases over 50");
    } catch (NonUniqueResultException expected) {
      // expected
    }

    Customer alice = domainManager.findByName(Customer.class, "alice").get(0);
    QueryRequest request = request(new NumericFieldFilter(Purchase.AMOUNT, new BigDecimal("50"), ComparisonType.GREATER_THAN));
    // The filter runs only over alice's purchases: p3 is over 50 but is bob's, so p1 is the single
    // match and the count is 1.
    QueryResult<?> related = domainManager.queryRelatedObjects(alice, Customer.PURCHASES, 0, 0, request);
    assertEquals(Arrays.asList("p1"), names(related));
    assertEquals(1, related.getTotalCount());
    request = new QueryRequest();
    // Ascending amount orders alice's purchases as p2 (40.00) then p1 (120.00); maximum 10 exceeds
    // the two rows.
    request.setSortXml(sortXml(Purchase.AMOUNT, "false"));
    assertEquals(Arrays.asList("p2", "p1"), names(domainManager.queryRelatedObjects(alice, Customer.PURCHASES, 0, 10, request)));
    domainManager.getTransaction().commit();
  }

  /**
   * A circular n-hop filter: QueryHelper applies the inverse of the inner filter's comparison to the driving object.
   */
  @Test
  public void circularNHopFilterExcludesTheDrivingObjectByTheInverseComparison() throws Exception {
    begin();
    // purchases of a customer with another purchase of 120 or more; the inverse excludes that purchase
    NHopRelationshipFilter sibling = new NHopRelationshipFilter(2, RelationshipHopType.BOTH, PURCHASE_CLASS);
    sibling.setAllowTraversalViaSameRelation(true);
    sibling.addInnerFilter(
        new NumericFieldFilter(Purchase.AMOUNT, new BigDecimal("120"), ComparisonType.GREATER_THAN_OR_EQUAL));
    // From p2 the path reaches alice's p1 (120.00), so p2 is kept; from p1 the reached object is
    // p1 itself, which the inverse (< 120) rejects; bob's p3 has no other purchase.
    assertEquals(Arrays.asList("p2"), names(Purchase.class, request(sibling)));
    // the inverse of begins-with excludes only the names that begin with the text, not those that contain it
    newPurchase(domainManager, "bp3", domainManager.findByName(Customer.class, "bob").get(0), "5.00", "2023-02-01",
        PurchaseStatus.OPEN);
    sibling = new NHopRelationshipFilter(2, RelationshipHopType.BOTH, PURCHASE_CLASS);
    sibling.setAllowTraversalViaSameRelation(true);
    sibling.addInnerFilter(new StringFieldFilter(DomainObject.NAME, "p3", StringComparisonType.BEGINS_WITH, true));
    // bp3 reaches p3, whose name begins with "p3", so bp3 is kept; p3 reaches only itself through
    // bob, and the inverse rejects it because its name begins with "p3".
    assertEquals(Arrays.asList("bp3"), names(Purchase.class, request(sibling)));
    // Rolling back removes bp3, so bob keeps one purchase for the other tests.
    domainManager.getTransaction().rollback();
  }

  /**
   * Filter combinations: the filters of a request are ANDed, a group keeps its inner filters together; in the
   * deprecated filter list a filter joins the ones before it by its own operator, the ANDs first.
   */
  @Test
  @SuppressWarnings("deprecation")
  public void filterCombinations() throws Exception {
    begin();
    // active AND (name = carol OR email contains "shop")
    assertEquals(Arrays.asList("alice", "carol"), names(Customer.class, request(
        new BooleanFieldFilter(Customer.ACTIVE, true, ComparisonType.EQUALS),
        new GroupFilter(GROUP_OPERATOR.OR,
            new StringFieldFilter(DomainObject.NAME, "carol", StringComparisonType.EQUALS, true),
            new StringFieldFilter(Customer.EMAIL, "shop", StringComparisonType.CONTAINS, false)))));

    FieldFilter open = new EnumeratedFieldFilter(Purchase.STATUS, "OPEN", PurchaseStatus.class.getName());
    FieldFilter over100 = new NumericFieldFilter(Purchase.AMOUNT, new BigDecimal("100"), ComparisonType.GREATER_THAN);
    FieldFilter p3 = new StringFieldFilter(DomainObject.NAME, "p3", StringComparisonType.EQUALS, true);
    p3.setOperator(FieldFilter.OPERATOR.OR);
    QueryRequest request = new QueryRequest();
    // No purchase is both OPEN and over 100 (p2 is 40.00, p1 is PAID), so the OR with the name
    // filter gives p3 alone.
    request.getFilterList().addAll(Arrays.asList(open, over100, p3)); // (open AND over100) OR p3
    assertEquals(Arrays.asList("p3"), names(Purchase.class, request));
    domainManager.getTransaction().commit();
  }

  /**
   * A class filter keeps the objects whose class is one of the given ones, not their subclasses: on the purchases,
   * {Subscription} gives the subscriptions, {Purchase} the purchases that are no subscription, both give all.
   */
  @Test
  public void classFieldFilterRestrictsToTheGivenClasses() throws Exception {
    begin();
    // The subscriptions go to carol so the other customers' purchase lists stay unchanged.
    Customer carol = domainManager.findByName(Customer.class, "carol").get(0);
    newPurchase(domainManager, Subscription.class, "s1", carol, "9.99", "2024-01-01", PurchaseStatus.PAID);
    newPurchase(domainManager, Subscription.class, "s2", carol, "9.99", "2024-02-01", PurchaseStatus.OPEN);

    assertEquals(Arrays.asList("s1", "s2"), names(Purchase.class, request(new ClassFieldFilter(
        new HashSet<Class<?>>(Arrays.<Class<?>>asList(Subscription.class))))));
    assertEquals(Arrays.asList("p1", "p2", "p3"), names(Purchase.class, request(new ClassFieldFilter(
        new HashSet<Class<?>>(Arrays.<Class<?>>asList(Purchase.class))))));
    assertEquals(Arrays.asList("p1", "p2", "p3", "s1", "s2"), names(Purchase.class, request(new ClassFieldFilter(
        new HashSet<Class<?>>(Arrays.<Class<?>>asList(Purchase.class, Subscription.class))))));
    // with another filter, and on the subclass itself
    assertEquals(Arrays.asList("s2"), names(Purchase.class, request(
        new ClassFieldFilter(new HashSet<Class<?>>(Arrays.<Class<?>>asList(Subscription.class))),
        new EnumeratedFieldFilter(Purchase.STATUS, "OPEN", PurchaseStatus.class.getName()))));
    // Querying the subclass directly with no filters gives both subscriptions.
    assertEquals(Arrays.asList("s1", "s2"), names(Subscription.class, new QueryRequest()));
    // the other tests' data has no subscriptions
    domainManager.getTransaction().rollback();
  }

  @Test
  public void sortDescriptionRules() throws Exception {
    begin();
    QueryRequest request = new QueryRequest();
    // Status ascending is the first key; amount descending would only order purchases with equal
    // status, and here every status is distinct.
    request.setSortXml(sortXml(Purchase.STATUS, "false", Purchase.AMOUNT, "true"));
    assertEquals(Arrays.asList("p2", "p1", "p3"), names(Purchase.class, request)); // OPEN, PAID, SHIPPED
    // A blank sort description still returns all three purchases.
    request.setSortXml(QueryRequest.BLANK_SORT_XML);
    assertEquals(3, domainManager.query(Purchase.class, 0, 0, request).getList().size());
    // The whole text becomes one field name, and the query rejects it with
    // IllegalArgumentException.
    request.setSortXml(sortXml("amount desc, name", "false"));
    try {
      domainManager.query(Purchase.class, 0, 0, request);
      fail("a sort field is a property path");
    } catch (IllegalArgumentException expected) {
      // expected
    }
    domainManager.getTransaction().commit();
  }


}
