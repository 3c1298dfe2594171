package com.veldetia.cose.versioned;

import static org.junit.Assert.assertEquals;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.utils.vo.ComparisonType;
import com.veldetia.cose.utils.vo.DateFieldType;
import com.veldetia.cose.utils.vo.ModifiedByUserFieldFilter;
import com.veldetia.cose.utils.vo.ModifiedOnDateFieldFilter;
import com.veldetia.cose.utils.vo.QueryFilter;
import com.veldetia.cose.utils.vo.QueryRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the versioned realm: the ModifiedOnDate and ModifiedByUser filters, which compare the revision of
 * each object's current version. Revision 1, dated 2021-03-15 10:30 and made by "alice" (without data level security
 * the engine leaves the revision's user to the caller), stores the sites North and South; revision 2, made now by no
 * user, moves South and stores East.
 */
public class VersionedQueryTest extends RealmTest {

  private static Date betweenRevisions;

  @BeforeClass
  public static void startEngineAndStoreRevisions() throws Exception {
    start("versioned-configuration.xml", "Versioned");

    DomainManager dm = realm.getDomainManager();
    dm.getTransaction().begin();
    // Set on the open revision before commit, so revision 1 carries a fixed date and user that the
    // filters can compare.
    dm.getOpenRevision().setCreatedDate(date("2021-03-15 10:30"));
    dm.getOpenRevision().setModifyingUser("alice");
    newSite(dm, "North");
    String southId = newSite(dm, "South").getObjectId();
    dm.getTransaction().commit();

    // Taken after revision 1 commits and before revision 2 opens, so it falls between the two
    // revision dates.
    betweenRevisions = new Date();
    dm = realm.getDomainManager();
    dm.getTransaction().begin();
    // Moving South makes its current version belong to revision 2, so South matches with East, not
    // with North.
    dm.findById(Site.class, southId).setLocation("Hall 2");
    newSite(dm, "East");
    dm.getTransaction().commit();
  }

  private static Site newSite(DomainManager dm, String name) {
    Site site = dm.newInstance(Site.class);
    site.setName(name);
    site.setLocation("Hall 1");
    dm.persist(site);
    return site;
  }

  private static Date date(String yyyyMMddHHmm) throws Exception {
    // Parsed in the default time zone, the same as the stored revision date, so comparisons agree.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(yyyyMMddHHmm);
  }

  /** Names of the sites the query finds, sorted. */
  private List<String> sites(QueryFilter filter) {
    QueryRequest request = new QueryRequest();
    request.getQueryFilterList().add(filter);
    List<String> names = new ArrayList<String>();
    for (DomainObject site : domainManager.query(Site.class, 0, 0, request).getList()) {
      names.add(site.getName());
    }
    // Sorted so that the assertions do not depend on the order the query returns.
    Collections.sort(names);
    return names;
  }

  @Test
  public void modifiedOnDateComparesTheRevisionDateWholeOrByParts() throws Exception {
    begin();
    assertEquals(List.of("East", "South"), sites(
        new ModifiedOnDateFieldFilter(betweenRevisions, ComparisonType.GREATER_THAN_OR_EQUAL)));
    assertEquals(List.of("North"), sites(
        new ModifiedOnDateFieldFilter(betweenRevisions, ComparisonType.LESS_THAN)));
    // the same day at another time
    assertEquals(List.of("North"), sites(new ModifiedOnDateFieldFilter(date("2021-03-15 23:59"),
        ComparisonType.EQUALS, DateFieldType.YEAR, DateFieldType.MONTH, DateFieldType.DAY)));
    // parts compared in order: before 2021-04-01, though March 15 has a later day than April 1
    assertEquals(List.of("North"), sites(new ModifiedOnDateFieldFilter(date("2021-04-01 00:00"),
        ComparisonType.LESS_THAN, DateFieldType.YEAR, DateFieldType.MONTH, DateFieldType.DAY)));
    commit();
  }

  @Test
  public void modifiedByUserMatchesTheRevisionUserOrNoUser() throws Exception {
    begin();
    // Only North, because South's current version belongs to revision 2, which has no user.
    assertEquals(List.of("North"), sites(new ModifiedByUserFieldFilter("alice")));
    // A null user matches revisions stored with no user.
    assertEquals(List.of("East", "South"), sites(new ModifiedByUserFieldFilter(null)));
    commit();
  }
}
