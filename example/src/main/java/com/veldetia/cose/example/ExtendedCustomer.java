package com.veldetia.cose.example;

import com.veldetia.cose.annotations.OverrideDomainObjects;

/**
 * Overrides {@link Customer}: listed after it in the model, it is what COSE instantiates for customers, both for
 * {@code newInstance(Customer.class)} and for customers loaded from the database. It shares Customer's entity class
 * (CustomerEntity) and metadata, so it costs no table; an application would add its own behaviour here.
 */
@OverrideDomainObjects(classes = Customer.class)
public class ExtendedCustomer extends Customer {

  private static final long serialVersionUID = 1L;

  public ExtendedCustomer() {
    super();
  }

  public ExtendedCustomer(CustomerEntity entity) {
    super(entity);
  }

}
