package com.veldetia.cose.session;

import java.util.Collection;
import java.util.List;

import com.veldetia.cose.model.DomainObject;

/**
 * Strongly-typed parameters for a detachment operation.
 */
public interface DetachParameters {

    /**
     * The maximum number of layers that should be traversed when detaching nested objects.
     */
    int getMaxDepth();

    /**
     * The maximum number of layers that should be traversed when detaching nested objects.
     */
    void setMaxDepth(int maxDepth);

    /**
     * Whether cyclic relationship hierarchies should be allowed for this detach operation.
     */
    boolean isAllowCyclic();

    /**
     * Whether cyclic relationship hierarchies should be allowed for this detach operation.
     */
    void setAllowCyclic(boolean allowCyclic);

    /**
     * Shallow copies all attribute collections on detached domain object instances.
     */
    boolean isShallowCopyAttributes();

    /**
     * Shallow copies all attribute collections on detached domain object instances.
     */
    void setShallowCopyAttributes(boolean shallowCopyAttributes);

    /**
     * The entries telling which relations are kept or omitted during detachment.
     */
    RelationMapEntry[] getRelationMap();

    /**
     * Sets the entries telling which relations are kept or omitted during detachment.
     *
     * @see #getRelationMap()
     */
    void setRelationMap(RelationMapEntry[] relationMap);

    /**
     * Should all named relations by default be retained. This value can be overridden by {@link #getRelationMap()}.
     */
    boolean isKeepRelationsByDefault();

    /**
     * Should all named relations by default be retained. This value can be overridden by {@link #getRelationMap()}.
     *
     * @param keepRelationsByDefault
     */
    void setKeepRelationsByDefault(boolean keepRelationsByDefault);

    /**
     * Sets whether the keys of an object are detached.
     *
     * @param detachKeys
     *         <code>true</code> to detach the keys.
     */
    void detachKeys(boolean detachKeys);

    /**
     * Whether the detachment operation should include the object key.
     */
    boolean isDetachKeys();

    /**
     * Should blob fields be kept by default, without applying a (lazy) fetch.
     */
    boolean isKeepBlobsByDefault();

    /**
     * Should blob fields be kept by default, without applying a (lazy) fetch.
     *
     * @param keepBlobsByDefault
     */
    void setKeepBlobsByDefault(boolean keepBlobsByDefault);


    /**
     * Should clob fields be kept by default, without applying a (lazy) fetch.
     */
    boolean isKeepClobsByDefault();

    /**
     * Should clob fields be kept by default, without applying a (lazy) fetch.
     *
     * @param keepClobsByDefault
     */
    void setKeepClobsByDefault(boolean keepClobsByDefault);

    /**
     * Detaches the object with these parameters.
     */
    <T extends DomainObject> T detach(T object);

    /**
     * Detaches the objects with these parameters.
     */
    <T extends DomainObject> List<T> detachAll(Collection<T> objectList);
}
