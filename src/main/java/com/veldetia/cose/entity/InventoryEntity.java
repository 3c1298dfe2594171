package com.veldetia.cose.entity;

import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.EntityMetaData;
import com.veldetia.cose.model.UniqueKeyElement;
import com.veldetia.cose.session.DeleteMode;

import java.util.Set;

/**
 * Implemented by Inventory entity objects, InventoryEntity allows for common functionality across top-level
 * persistent entities
 *
 */
public interface InventoryEntity extends UniqueKeyElement
{

    /**
     * Maximum name column length of 100 characters, shared by all inventory entities. Changing it
     * affects every entity that reads this constant, so keep it in step with the stored column
     * width.
     */
    int NAME_COLUMN_LENGTH = 100;

    /**
     * @return The object Id of this entity
     */
    long getObjectId();

    /**
     * @param objectId The Id to set
     */
    void setObjectId( long objectId );

    /**
     * Boxed Integer, so null is a possible lock version, which an int could not express. Callers
     * comparing lock versions must handle null.
     */
    Integer getLockVersion();

    /**
     * The parameter is named objectVersion, but it sets the same value that getLockVersion
     * returns.
     */
    void setLockVersion( Integer objectVersion );

    /**
     * @return The human readable name of this entity
     */
    String getName();

    /**
     * @param name Human readable name of the object
     */
    void setName( String name );

    /**
     * Get a domain object representing this entity
     *
     * @return The domain object
     */
    DomainObject getDomainObject();

    /**
     * Populate an entity with the contents of a domain object
     *
     * @param domainObject
     * @throws NullPointerException if a NULL object is attempted to be set to something non nullable
     */
    void setDomainObject( DomainObject domainObject );

    /**
     * @return The delegate <code>AbstractEntityDelegate</code> set to access this inventory entity
     */
    Object getDelegate();

    /**
     * @return True - if this entity has been saved to persistant storage
     */
    boolean isPersistent();

    /**
     * Prunes all the one to many places on the bidirectional relationship for this entity
     * Before deleting an entity clearRelations must be called so that the relationship can be properly reconciled
     * before a cascading delete is called
     */
    void clearRelations();

    /**
     * Determines if the <code>o</code> is equivalent to <code>this</code>
     * <p/>
     * In normal circumstances the "equals()" method can only be implemented by comparison of unique identities. JPA
     * overrides this when the object has not been persisted. For uncommited objectId will be null, .equals() will never
     * be true
     * <p/>
     * Secondary comparisons using the unique keys must therefore be used. For the case of versionable domain objects,
     * comparison should be done for the Domain Object, and the discrepancy status
     *
     * @param o Object to be compared with <code>this</code>
     * @return True if o equivalent to <code>this</code>
     */
    boolean isEquivalent( InventoryEntity o );

    /**
     * Throws an exception if the key fields are populated. Unique fields/relations are populated with:
     * <ul>
     * <li>Null</li>
     * <li>Empty String</li>
     * <li>Empty Collection</li>
     * </ul>
     * Thus this method is essentially of the same check type as the check in the overridden {#link clone( DeleteMode )
     * clone} method
     *
     * @throws UniqueKeyException If key/s fields/relations have been populated
     */
    void verifyKeyFieldsPopulated() throws UniqueKeyException;

    /**
     * Reconciles the back reference of the named bi-directional relation
     *
     * @param relation String name of the relation
     */
    void reconcileBackReference( String relation );

    /**
     * Get the set of entities to be added to a bi-directional relation. Obtained relations cannot be modified
     *
     * @param relation String name of the relation (e.g. 'parts')
     * @return The relation to added, or an empty set if this relation is uni-directional
     */
    Set<? extends InventoryEntity> getRelationToAdd( String relation );

    /**
     * Get the set of entities to be removed from a bi-directional relation. Obtained relations cannot be modified
     *
     * @param relation String name of the relation (e.g. 'parts')
     * @return The relation to removed, or an empty set if this relation is uni-directional
     */
    Set<? extends InventoryEntity> getRelationToRemove( String relation );

    /**
     * Get the delete mode that determines how to handle entity when deleting associations via entityManager
     *
     * @return DeleteMode
     */
    DeleteMode getDeleteMode();

    /**
     * Set the delete mode used when deleting associations via entityManager. Deeper architectural solutions are
     * available to define this, but seem a step too far for the purpose
     *
     * @param deleteMode
     */
    void setDeleteMode( DeleteMode deleteMode );

    /**
     * @return Meta data for this entity
     */
    EntityMetaData getEntityMetaData();

    /**
     * Determines if a SET is lazy collection, and whether it has been populated
     *
     * @param relationName Name of the relation
     *
     * @return True if this relation has been lazy initialised, false if not
     */
    boolean isInitialised( String relationName );

    /**
     * Entities this one belongs to by composition. The wildcard element type means nothing except
     * null can be added through the returned set. Callers can only read from it or remove from it.
     * This set holds entities; getCompositeParentRelations gives the relation names instead.
     */
    Set<? extends InventoryEntity> getCompositionParents();

    /**
     * Entities composed into this one, under the same wildcard rule, so elements cannot be added
     * through the returned set. This set holds entities; getCompositeChildRelations gives the
     * relation names, whether bi- or uni-directional.
     */
    Set<? extends InventoryEntity> getCompositionChildren();

    /**
     * Get obtains relation
     *
     * @param relationName The relationName defined in the class
     *
     * @return relation Entity defined in the relationName
     */
    Object getRelation( String relationName );

    /**
     * @return the collection of Composite Relation Names that are 'parents', whether bi or uni-derectional
     */
    Set<String> getCompositeParentRelations();

    /**
     * @return the collection of Composite Relation Names that are 'children', whether bi or uni-derectional
     */
    Set<String> getCompositeChildRelations();

    /*
     * Return the name of *aggregate* parent relations for the specified type
     */
    Set<String> getAggregateParentRelations();

    /**
     * @return The readPermitted flag for the object which corresponds to the permission to read the object
     */
    boolean isReadPermitted();

    /**
     * set the readPermitted flag of the object, any insert/update operation will result in change regarding this object
     *
     * @param readPermitted read permitted or not
     */
    void setReadPermitted( boolean readPermitted );
}
