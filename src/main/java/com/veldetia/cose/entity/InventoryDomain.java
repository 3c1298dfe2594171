package com.veldetia.cose.entity;

import java.io.Serializable;

/**
 * Both accessors return String, including value(), even when the constant is numeric.
 */
public interface InventoryDomain extends Serializable {

    /**
     * @return The constant as an enum value (such as "PORT")
     */
    String valueName();

    /**
     * @return The constant as an integer (such as 2, 3)
     */
    String value();

}
