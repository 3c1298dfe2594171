/*
 * Checks how COSEModel maps domain classes to entity classes and back, against the Example realm
 * that is started once for the whole class. It also checks how the overriding class
 * ExtendedCustomer takes Customer's place in that mapping and in the class metadata, and which
 * classes have a web service worker. The tests only read the model, so they open no transaction
 * and share the static model field.
 */
package com.veldetia.cose.configuration;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldetia.cose.RealmTest;
import com.veldetia.cose.example.Customer;
import com.veldetia.cose.example.CustomerEntity;
import com.veldetia.cose.example.CustomerWorker;
import com.veldetia.cose.example.ExtendedCustomer;
import com.veldetia.cose.example.Purchase;
import com.veldetia.cose.example.PurchaseEntity;
import com.veldetia.cose.example.Subscription;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.utils.UORParamString;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Model metadata: the COSEModel of the example realm lists the model's domain and entity classes, their
 * ClassMetaData, the overriding classes and the web service worker classes.
 */
public class ModelMetadataTest extends RealmTest {

  private static COSEModel model;

  @BeforeClass
  public static void startEngine() {
    start(null, "Example");
    // Read once after start, so every test sees the same model; RealmTest's @AfterClass closes the
    // engine when the class is done.
    model = realm.getModel();
  }

  @Test
  public void listsDomainAndEntityClassesAndMapsThemBothWays() {
    assertTrue(model.getDomainClasses().containsAll(
        Arrays.asList(Customer.class, Purchase.class, ExtendedCustomer.class)));
    assertTrue(model.getEntityClasses().containsAll(Arrays.asList(CustomerEntity.class, PurchaseEntity.class)));
    // The model also reports the name and version of the model it manages.
    assertTrue(model.managesModel("ExampleModel", "1.0"));

    assertSame(CustomerEntity.class, model.getEntityClass(Customer.class));
    assertSame(PurchaseEntity.class, model.getEntityClass(Purchase.class));
    assertSame(Purchase.class, model.getDomainClass(PurchaseEntity.class));
    // The overriding class shares Customer's entity, and a customer entity yields the overriding class
    assertSame(CustomerEntity.class, model.getEntityClass(ExtendedCustomer.class));
    assertSame(ExtendedCustomer.class, model.getDomainClass(CustomerEntity.class));
  }

  @Test
  public void classMetaDataIsTheClassesOwnOrTheOverriddenClasses() {
    ClassMetaData metaData = model.getClassMetaData().get(Customer.class);
    assertSame(Customer.class, metaData.getConcreteClass());
    // the overriding class has Customer's metadata
    assertSame(metaData, model.getClassMetaData().get(ExtendedCustomer.class));
    // a subclass has its own
    ClassMetaData subscription = model.getClassMetaData().get(Subscription.class);
    assertSame(Subscription.class, subscription.getConcreteClass());
    // Subscription's unique key on the name reports itself as inherited, while its metadata still
    // names Subscription as the concrete class.
    assertTrue(subscription.getUniqueKeyMetaData().get(new UORParamString(DomainObject.NAME)).isInherited());
  }

  @Test
  public void givesOverridingAndWorkerClasses() {
    assertSame(ExtendedCustomer.class, model.getOverridingClass(Customer.class));
    // A class that nothing overrides gives null here.
    assertNull(model.getOverridingClass(Purchase.class));

    assertTrue(model.getWebServiceWorkerClasses().contains(CustomerWorker.class));
    assertSame(CustomerWorker.class, model.getWebServiceWorkerClass(Customer.class));
    // Purchase has no worker, so the lookup yields null rather than throwing.
    assertNull(model.getWebServiceWorkerClass(Purchase.class));
  }

}
