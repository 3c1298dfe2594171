/*
 * Entities expose a numeric object id that can be read and assigned.
 */
package com.veldetia.cose.hibernate;

public interface CoseEntity {

    long getObjectId();

    void setObjectId(long objectId);

}
