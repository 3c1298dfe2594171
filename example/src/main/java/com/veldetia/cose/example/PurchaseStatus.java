package com.veldetia.cose.example;

/**
 * Status of a {@link Purchase}, an enumerated attribute of the example model.
 */
public enum PurchaseStatus {
  OPEN,
  PAID,
  SHIPPED
}
