package com.veldetia.cose.versions;

import com.veldetia.cose.model.Discrepancies;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.VersionedDomainObject;

import java.util.List;

/**
 * <p>
 * Helper class with versioning constants and methods.
 * <p>
 * <br>The constants here are compile-time constants and are inlined into compiled code.
 * <br><i>Always use <code>Versioning.VERSIONING_MODEL_VERSION</code> instead of a <em>hard-coded value</em>.</i>  
 */
public class Versioning {

    /** Version of the COSEVersioning model */
    public static final String VERSIONING_MODEL_VERSION = "1.1";
    
    /**
     * This is also a compile-time constant, so dependent code must be recompiled when it changes.
     */
    public static final String VERSIONING_MODEL_NAME = "COSEVersioning";

    private Versioning() {
    }

    /**
     * True for VersionedDomainObject itself and any subtype.
     */
    public static boolean isVersioned(Class<?> domainClass) {
        return VersionedDomainObject.class.isAssignableFrom(domainClass);
    }
    
    /**
     * Uses a local Discrepancies built with null, so nothing is kept between calls.
     */
    public static List<DomainObject> getStartingObjects(DomainObject obj) {
        final Discrepancies discrepancies = new Discrepancies(null);
        return discrepancies.setParentDiscrepancies(obj, null, null);
    }
}
