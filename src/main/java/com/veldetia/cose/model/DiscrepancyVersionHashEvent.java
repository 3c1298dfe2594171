package com.veldetia.cose.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Input for one version hash calculation of a domain object, which also collects the results: the
 * new hash, whether it changed, ignored property indexes and per-collection hashes.
 */
public class DiscrepancyVersionHashEvent
{
    private final VersionedDomainObject domainObject;
    private final boolean fullCalculation;
    private final boolean forcedFullCalcWithRehash;
    private final Set<DirtyHashProperty> dirtyProperties;
    private final boolean deletingObject;
    private final Set<String> rehashCollections;
    private Set<Integer> ignoredProperties = new LinkedHashSet<Integer>();
    private boolean hashChanged = false;
    private final Long previousHash;
    private Long hashResult;
    private Map<String, Long> collectionHashChanges = new HashMap<String, Long>();

    /**
     * Constructs a full calculation event without indicating deletion.
     * 
     * @param domainObject
     *            the object for which the discrepancy counters should be calculated
     */
    public DiscrepancyVersionHashEvent(VersionedDomainObject domainObject)
    {
        // The entity's current version hash becomes the previous hash, so domainObject and its
        // entity must be non-null.
        this(domainObject, domainObject.getEntity().getVersionHash(), null, false);
    }

    /**
     * Constructs a full calculation event which is explicitly indicating deletion or not.
     * 
     * @param domainObject
     *            the object for which the discrepancy counters should be calculated
     * @param deletingObject
     *            a special case indicator when the object is in process of being deleted
     */
    public DiscrepancyVersionHashEvent(VersionedDomainObject domainObject, boolean deletingObject)
    {
        this(domainObject, domainObject.getEntity().getVersionHash(), null, deletingObject);
    }

    /**
     * Constructs a either a full or incremental calculation event which is not indicating deletion.
     * 
     * @param domainObject
     *            the object for which the discrepancy counters should be calculated
     * @param previousHash
     *            the previous value of the version hash
     * @param dirtyProperties
     *            the list of dirty properties for incremental counter calculation or null/empty for full calculation
     */
    public DiscrepancyVersionHashEvent(VersionedDomainObject domainObject, Long previousHash, Collection<DirtyHashProperty> dirtyProperties)
    {
        this(domainObject, previousHash, dirtyProperties, false);
    }

    private DiscrepancyVersionHashEvent(VersionedDomainObject domainObject, Long previousHash, Collection<DirtyHashProperty> dirtyProperties,
            boolean deletingObject)
    {
        this.domainObject = domainObject;
        // The dirty properties are copied, so later changes to the caller's collection have no
        // effect; duplicates collapse and order is kept.
        this.dirtyProperties = dirtyProperties == null ? new LinkedHashSet<DirtyHashProperty>() : new LinkedHashSet<DirtyHashProperty>(dirtyProperties);
        this.rehashCollections = Collections.emptySet();
        // Null or empty dirty properties mean a full calculation.
        fullCalculation = this.dirtyProperties.isEmpty();
        forcedFullCalcWithRehash = false;
        this.deletingObject = deletingObject;
        this.previousHash = previousHash;
    }

    public DiscrepancyVersionHashEvent(VersionedDomainObject domainObject, Collection<String> collectionsInNeedOfRehash)
    {
        this.domainObject = domainObject;
        this.dirtyProperties = Collections.emptySet();
        this.rehashCollections = collectionsInNeedOfRehash == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(collectionsInNeedOfRehash);
        fullCalculation = true;
        forcedFullCalcWithRehash = true;
        deletingObject = false;
        // The previous hash is fixed and non-null, so hashChanged is set for any non-null result
        // other than 5.
        previousHash = 5L;
    }

    public VersionedDomainObject getDomainObject()
    {
        return domainObject;
    }

    public boolean isFullCalculation()
    {
        return fullCalculation;
    }

    public boolean isForcedFullCalcWithRehash()
    {
        return forcedFullCalcWithRehash;
    }

    public Set<DirtyHashProperty> getDirtyProperties()
    {
        return Collections.unmodifiableSet(dirtyProperties);
    }

    public Set<String> getRehashCollections()
    {
        return Collections.unmodifiableSet(rehashCollections);
    }

    public boolean containsDirtyProperty(String propertyName)
    {
        for (DirtyHashProperty property : dirtyProperties)
        {
            if (property.getPropertyName().equals(propertyName))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isHashChanged()
    {
        return hashChanged;
    }

    public void setHashResult(Long hashResult)
    {
        // hashChanged turns true when going from null to non-null or when the value differs. A
        // null result never sets it, and nothing resets it once set.
        if (previousHash == null && hashResult != null || hashResult != null && previousHash != null && hashResult.longValue() != previousHash.longValue())
        {
            hashChanged = true;
        }
        this.hashResult = hashResult;
    }

    public long getHashResult()
    {
        // Unboxing throws NullPointerException if no result was set or it was set to null.
        return hashResult;
    }

    public Long getPreviousHash()
    {
        return previousHash;
    }

    public Set<Integer> getIgnoredProperties()
    {
        // Unlike the other collection getters, this returns the live set, so callers can modify
        // it.
        return ignoredProperties;
    }

    public void addIgnoredProperty(int propertyIndex)
    {
        ignoredProperties.add(propertyIndex);
    }

    public void addCollectionHashChange(String propertyName, Long propertyHash)
    {
        // A later hash for the same property name replaces the earlier one.
        collectionHashChanges.put(propertyName, propertyHash);
    }

    public Map<String, Long> getCollectionHashChanges()
    {
        return Collections.unmodifiableMap(collectionHashChanges);
    }

    public boolean isDeletingObject()
    {
        return deletingObject;
    }
}
