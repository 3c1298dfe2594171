package com.veldetia.cose.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.CoseClobType;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.RelationMultiplicity;
import com.veldetia.cose.model.UniqueKeyMetaData;
import com.veldetia.cose.utils.UORParamString;

import java.util.Arrays;
import java.util.Collections;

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
    model = realm.getModel();
  }

  @Test
  public void listsDomainAndEntityClassesAndMapsThemBothWays() {
    assertTrue(model.getDomainClasses().containsAll(
        Arrays.asList(Customer.class, Purchase.class, ExtendedCustomer.class)));
    assertTrue(model.getEntityClasses().containsAll(Arrays.asList(CustomerEntity.class, PurchaseEntity.class)));
    assertTrue(model.managesModel("ExampleModel", "1.0"));

    assertSame(CustomerEntity.class, model.getEntityClass(Customer.class));
    assertSame(PurchaseEntity.class, model.getEntityClass(Purchase.class));
    assertSame(Purchase.class, model.getDomainClass(PurchaseEntity.class));
    // The overriding class shares Customer's entity, and a customer entity yields the overriding class
    assertSame(CustomerEntity.class, model.getEntityClass(ExtendedCustomer.class));
    assertSame(ExtendedCustomer.class, model.getDomainClass(CustomerEntity.class));
  }

  @Test
  public void classMetaDataHoldsRelationsAttributesAndUniqueKeys() {
    ClassMetaData metaData = model.getClassMetaData().get(Customer.class);
    assertNotNull(metaData);
    assertSame(Customer.class, metaData.getConcreteClass());
    assertTrue(metaData.isHasOwnKey());

    RelationMetaData purchases = metaData.getRelationMetaData().get(Customer.PURCHASES);
    assertNotNull(purchases);
    assertSame(Purchase.class, purchases.getRelatedClass());
    assertEquals(RelationCategory.ASSOCIATION, purchases.getRelationType());
    assertEquals(RelationMultiplicity.ZeroToMany, purchases.getRelationMultiplicity());
    assertTrue(purchases.isMultiple());
    assertFalse(purchases.isMandatory());
    assertEquals(Purchase.CUSTOMER, purchases.getOtherRelationName());
    // and its other end on Purchase
    RelationMetaData customer = model.getClassMetaData().get(Purchase.class).getRelationMetaData().get(Purchase.CUSTOMER);
    assertSame(Customer.class, customer.getRelatedClass());
    assertFalse(customer.isMultiple());
    assertTrue(customer.isMandatory());

    AttributeMetaData notes = metaData.getAttributeMetaData().get(Customer.NOTES);
    assertNotNull(notes);
    assertSame(CoseClobType.class, notes.getAttributeType());
    assertTrue(metaData.getAttributeMetaData().get(DomainObject.NAME).isMandatoryField());

    UniqueKeyMetaData nameKey = metaData.getUniqueKeyMetaData().get(new UORParamString(DomainObject.NAME));
    assertNotNull(nameKey);
    assertEquals(Collections.singleton(DomainObject.NAME), nameKey.getUniqueKeyElements().keySet());
    assertSame(Customer.class, nameKey.getDefiningClass());
    assertFalse(nameKey.isInherited());

    // the overriding class has Customer's metadata
    assertSame(metaData, model.getClassMetaData().get(ExtendedCustomer.class));
    // a subclass has its own
    ClassMetaData subscription = model.getClassMetaData().get(Subscription.class);
    assertSame(Subscription.class, subscription.getConcreteClass());
    assertTrue(subscription.getUniqueKeyMetaData().get(new UORParamString(DomainObject.NAME)).isInherited());
  }

  @Test
  public void givesOverridingAndWorkerClasses() {
    assertSame(ExtendedCustomer.class, model.getOverridingClass(Customer.class));
    assertNull(model.getOverridingClass(Purchase.class));

    assertTrue(model.getWebServiceWorkerClasses().contains(CustomerWorker.class));
    assertSame(CustomerWorker.class, model.getWebServiceWorkerClass(Customer.class));
    assertNull(model.getWebServiceWorkerClass(Purchase.class));
  }

}
