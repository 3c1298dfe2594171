package com.veldetia.cose.example;

import com.veldetia.cose.VeldetiaObjectStorageEngine;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.model.CoseClob;
import com.veldetia.cose.model.CoseClobType;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.DomainTransaction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The README's example: starts COSE with the realm "Example" of cose-configuration.xml, stores a customer with
 * notes and two purchases, reads them back, updates, removes, rolls a change back and shuts COSE down.
 */
public final class ExampleMain {

  private ExampleMain() {
  }

  public static void main(String[] args) throws TransactionException {
    VeldetiaObjectStorageEngine.initialiseSystemIfNeeded(null);
    try {
      COSERealm realm = VeldetiaObjectStorageEngine.getRealm("Example");

      // Create a customer with notes and two purchases. A DomainManager lasts one transaction:
      // commit and rollback close it, so each step below asks the realm for a new one.
      DomainManager domainManager = realm.getDomainManager();
      DomainTransaction transaction = domainManager.getTransaction();
      transaction.begin();
      String customerId;
      String secondId;
      try {
        Customer customer = domainManager.newInstance(Customer.class);
        customer.setName("ACME");
        customer.setEmail("orders@acme.example");
        customer.setNotes(new CoseClob("Deliveries to the back door.", "text/plain"));
        domainManager.persist(customer);

        Purchase first = domainManager.newInstance(Purchase.class);
        first.setName("PO-1001");
        first.setAmount(new BigDecimal("120.00"));
        first.setCustomer(customer);               // set the relation from the purchase's end...
        domainManager.persist(first);

        Purchase second = domainManager.newInstance(Purchase.class);
        second.setName("PO-1002");
        second.setAmount(new BigDecimal("75.50"));
        customer.getPurchases().add(second);       // ...or from the customer's end
        domainManager.persist(second);

        transaction.commit();
        customerId = customer.getObjectId();
        secondId = second.getObjectId();
      } finally {
        rollbackIfActive(transaction);
      }
      print(realm, "created", customerId);

      // Find by id and by name, and update
      domainManager = realm.getDomainManager();
      transaction = domainManager.getTransaction();
      transaction.begin();
      try {
        Customer customer = domainManager.findById(Customer.class, customerId);
        customer.setEmail("purchasing@acme.example");
        customer.setNotes(new CoseClob("Deliveries to the back door, mornings only.", "text/plain"));

        List<Purchase> found = domainManager.findByName(Purchase.class, "PO-1001");
        found.get(0).setAmount(new BigDecimal("135.00"));

        transaction.commit();
      } finally {
        rollbackIfActive(transaction);
      }
      print(realm, "updated", customerId);

      // Remove one purchase
      domainManager = realm.getDomainManager();
      transaction = domainManager.getTransaction();
      transaction.begin();
      try {
        domainManager.remove(domainManager.findById(Purchase.class, secondId));
        transaction.commit();
      } finally {
        rollbackIfActive(transaction);
      }
      print(realm, "removed PO-1002", customerId);

      // Change something and roll it back: nothing of it is stored
      domainManager = realm.getDomainManager();
      transaction = domainManager.getTransaction();
      transaction.begin();
      try {
        Customer customer = domainManager.findById(Customer.class, customerId);
        customer.setEmail("nobody@example.invalid");

        Purchase third = domainManager.newInstance(Purchase.class);
        third.setName("PO-1003");
        third.setAmount(new BigDecimal("9.99"));
        third.setCustomer(customer);
        domainManager.persist(third);
      } finally {
        transaction.rollback();
      }
      print(realm, "rolled back", customerId);
    } finally {
      VeldetiaObjectStorageEngine.close();
    }
  }

  /**
   * Reads the customer and its purchases back in a transaction of their own and prints them.
   */
  private static void print(COSERealm realm, String step, String customerId) throws TransactionException {
    DomainManager domainManager = realm.getDomainManager();
    DomainTransaction transaction = domainManager.getTransaction();
    transaction.begin();
    try {
      Customer customer = domainManager.findById(Customer.class, customerId);
      CoseClobType notes = customer.getNotes();
      System.out.println(step + ": " + customer.getName() + " <" + customer.getEmail() + "> notes: "
          + (notes != null ? notes.getClobData() : null));

      Map<String, BigDecimal> purchases = new TreeMap<String, BigDecimal>();
      for (Purchase purchase : customer.getPurchases()) {
        purchases.put(purchase.getName(), purchase.getAmount());
      }
      System.out.println(step + ": purchases " + purchases);

      transaction.commit();
    } finally {
      rollbackIfActive(transaction);
    }
  }

  private static void rollbackIfActive(DomainTransaction transaction) throws TransactionException {
    if (transaction.isActive()) {
      transaction.rollback();
    }
  }

}
