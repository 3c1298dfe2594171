/*
 * Lists relation multiplicities; isToMany is true only for ZeroToMany and OneToMany.
 */
package com.veldetia.cose.model;

import com.veldetia.ria.server.api.annotations.FlexEnum;

@FlexEnum
public enum RelationMultiplicity {

    ZeroToOne(false),
    ZeroToMany(true),
    OneToOne(false),
    OneToMany(true);

    private final boolean toMany;

    RelationMultiplicity(boolean toMany) {
        this.toMany = toMany;
    }

    public boolean isToMany() {
        return toMany;
    }

}
