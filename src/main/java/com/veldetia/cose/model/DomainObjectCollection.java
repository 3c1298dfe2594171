package com.veldetia.cose.model;

import com.veldetia.cose.entity.InventoryEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * This class wraps a collection of Entities into a Collection of DomainObjects managed by InventoryService. This
 * collection representing a bidirectional one-to-many relation can be manipulated through the responsible
 * InventoryService.
 */
public class DomainObjectCollection<E extends DomainObject, F extends InventoryEntity> implements Collection<E>
{
    /**
     * Elements are stored as entities; each is turned back into its wrapper through
     * getDomainObject.
     */
    private Collection<F> entityCollection;

    private DomainObject domainObject;

    private String relationName;

    /**
     * Creates a DomainObjectCollection containing a DomainObject linked to the given owning DomainObject which keeps
     * track of the initial links it had for modification tracking. The owning domainObject will be notified through
     * addRelatedObject and removeRelatedObject on add and remove operations. For single valued nonbidirectional
     * relations the owning domainObject is notified with a <code>null</code> relation name.
     * 
     * @param entityCollection
     *            The collection of to be used for the RIA Collection.
     * @param domainObject
     *            The owning domainObject which has the parent side of the relation set.
     * @param relationName
     *            The relation name of the owning DomainObject.
     * @throws IllegalArgumentException
     *             If the entityCollection is null.
     */
    public DomainObjectCollection(Collection<F> entityCollection, DomainObject domainObject, String relationName) throws IllegalArgumentException
    {
        if (entityCollection == null)
        {
            throw new IllegalArgumentException(" entityCollection is NULL");
        }

        this.entityCollection = entityCollection;
        // With an owner, add and remove go through the owner's relation methods, which are
        // expected to update entityCollection; without one they change entityCollection directly.
        this.domainObject = domainObject;
        this.relationName = relationName;
    }

    /**
     * Creates a DomainObjectCollection containing a single DomainObject linked to the given owning DomainObject which
     * keeps track of the initial link it had for modification tracking. The owning domainObject will be notified
     * through addRelatedObject and removeRelatedObject on add and remove operations. For single valued nonbidirectional
     * relations the owning domainObject is notified with a <code>null</code> relation name.
     * 
     * @param collectionDomainObject
     *            The collection containing a single DomainObject.
     * @param domainObject
     *            The owning domainObject which has the parent side of the relation set.
     * @param relationName
     *            The parent relation name of the owning domainObject.
     * @throws IllegalArgumentException
     *             If the collectionDomainObject is null.
     */
    public DomainObjectCollection(E collectionDomainObject, DomainObject domainObject, String relationName) throws IllegalArgumentException
    {
        if (collectionDomainObject == null)
        {
            throw new IllegalArgumentException(" collectionDomainObject is NULL");
        }

        // A HashSet, so the single entity is held without order, and later duplicates collapse.
        this.entityCollection = new HashSet<F>();
        // Unchecked cast: an entity of the wrong type is not caught here but only when read as F.
        this.entityCollection.add((F) (collectionDomainObject.getEntity()));
        this.domainObject = domainObject;
        this.relationName = relationName;
    }

    public Collection<F> getEntityCollection()
    {
        return entityCollection;
    }

    /**
     * Adds a DomainObject to the collection. Also notifies the owning domainObject about a added relation aka
     * synchronize
     * 
     * @param inventoryObject
     *            The DomainObject to be added to the collection
     * @return true if successfully added
     * @throws PermissionDeniedException
     *             If current session user has no permission to update the parent side of the relation or if the session
     *             user cannot read the parent domainObject
     * @throws PersistenceException
     *             If the reference modification is not within a transaction
     */
    @Override
    public boolean add(E inventoryObject)
    {
        // Back references are reconciled before every access, reads included, so the entity
        // collection reflects the owner's current state.
        ensureBackReferences();
        if (domainObject != null)
        {
            // The result is whatever the owner reports, not the outcome of a direct collection
            // add.
            return domainObject.addRelatedObject(relationName, inventoryObject);
        }
        return entityCollection.add((F) inventoryObject.getEntity());
    }

    /**
     * Adds all DomainObjects to the collection. Also notifies the owning domainObject about a added relations.
     * When one fails, it fails with exception.
     * 
     * @param inventoryObjects
     *            The DomainObjects to be added to the collection
     * @return true if at least one changed the existing relations
     * @throws PermissionDeniedException
     *             If current session user has no permission to update the parent side of the relation or if the session
     *             user cannot read the parent domain object
     * @throws PersistenceException
     *             If the reference modification is not within a transaction
     */
    @Override
    public boolean addAll(Collection<? extends E> inventoryObjects)
    {
        ensureBackReferences();
        if (domainObject != null)
        {
            boolean changed = false;
            for (E e : inventoryObjects)
            {
                // "|=" keeps calling the owner for every element even after one returns true. An
                // exception stops partway with earlier elements already added.
                changed |= domainObject.addRelatedObject(relationName, e);
            }
            return changed;
        }
        return entityCollection.addAll(getEntityCollection(inventoryObjects));
    }

    /**
     * Removes all DomainObjects from the collection. Also notifies the owning domainObject about a removed relations
     * aka synchronize
     * 
     * @throws PermissionDeniedException
     *             If current session user has no permission to update the parent side of the relation or if the session
     *             user cannot read the parent domainObject
     * @throws PersistenceException
     *             If the reference modification is not within a transaction
     */
    @Override
    public void clear()
    {
        ensureBackReferences();
        if (domainObject != null)
        {
            // Iterates a copy so the owner may remove from entityCollection during the loop
            // without a ConcurrentModificationException.
            for (F e : new ArrayList<F>(entityCollection))
            {
                domainObject.removeRelatedObject(relationName, e.getDomainObject());
            }
        }
        else
        {
            entityCollection.clear();
        }
    }

    /**
     * Checks if a given DomainObject exists in the collection.
     * 
     * @param inventoryObject
     *            The DomainObject to be checked.
     * @return True if the DomainObject which point to the same entity exists in the collection.
     * @throws ClassCastException
     *             if the object is not a COSE DomainObject
     */
    @Override
    public boolean contains(Object inventoryObject)
    {
        ensureBackReferences();
        // Membership is by entity equality; a non-DomainObject throws ClassCastException and null
        // throws NullPointerException.
        return entityCollection.contains(((DomainObject) inventoryObject).getEntity());
    }

    /**
     * Checks if a given DomainObject exists in the collection.
     * 
     * @param inventoryObjects
     *            The DomainObjects to be checked.
     * @return True if the DomainObjects which point to the same entities exists in the collection.
     * @throws ClassCastException
     *             if the object is not a COSE DomainObject
     */
    @Override
    public boolean containsAll(Collection<?> inventoryObjects)
    {
        ensureBackReferences();
        return entityCollection.containsAll(getEntityCollection((Collection<? extends E>) inventoryObjects));
    }

    /**
     * Informs about the size of the current collection,
     * 
     * @return True if the collection is empty
     */
    @Override
    public boolean isEmpty()
    {
        ensureBackReferences();
        return entityCollection.isEmpty();
    }

    @Override
    public DomainObjectIterator<E> iterator()
    {
        ensureBackReferences();
        // The flag is true only for collections without an owner.
        return new DomainObjectIterator<E>(entityCollection.iterator(), domainObject==null );
    }

    /**
     * Removes the given DomainObject from the collection.
     * 
     * @return True if removal successful
     * @throws ClassCastException
     *             if the object is not a COSE DomainObject
     * @throws PermissionDeniedException
     *             If current session user has no permission to update the parent side of the relation or if the session
     *             user cannot read the parent domain object
     * @throws PersistenceException
     *             If the reference modification is not within a transaction
     */
    @Override
    public boolean remove(Object inventoryObject)
    {
        ensureBackReferences();
        if (domainObject != null)
        {
            return domainObject.removeRelatedObject(relationName, (DomainObject) inventoryObject);
        }
        return entityCollection.remove(((DomainObject) inventoryObject).getEntity());
    }

    /**
     * Removes the given DomainObjects from the collection.
     * 
     * @param inventoryObjects
     *            DomainObject to be removed from the collection
     * @return True if removal at least one removal was successful
     * @throws ClassCastException
     *             if the object is not a COSE DomainObject
     * @throws PermissionDeniedException
     *             If current session user has no permission to update the parent side of the relation or if the session
     *             user cannot read the parent domain object
     * @throws PersistenceException
     *             If the reference modification is not within a transaction
     */
    @Override
    public boolean removeAll(Collection<?> inventoryObjects)
    {
        ensureBackReferences();
        if (domainObject != null)
        {
            boolean changed = false;
            for (Object o : inventoryObjects)
            {
                // In owned mode non-DomainObject elements are skipped silently; the unowned path
                // below throws ClassCastException on them instead.
                if (o instanceof DomainObject)
                {
                    changed |= domainObject.removeRelatedObject(relationName, (DomainObject) o);
                }
            }
            return changed;
        }
        return entityCollection.removeAll(getEntityCollection((Collection<? extends E>) inventoryObjects));
    }

    /**
     * Retains only the given DomainObjects in the collection.
     * 
     * @param inventoryObjects
     *            DomainObject to be retained in the collection
     * @return True if at least one set substitution was successful
     * @throws ClassCastException
     *             if the object is not a COSE DomainObject
     * @throws PermissionDeniedException
     *             If current session user has no permission to update the parent side of the relation or if the session
     *             user cannot read the parent domain object
     * @throws PersistenceException
     *             If the reference modification is not within a transaction
     */
    @Override
    public boolean retainAll(Collection<?> inventoryObjects)
    {
        ensureBackReferences();
        if (domainObject != null)
        {
            Collection<F> retainEntityCollection = getEntityCollection((Collection<? extends E>) inventoryObjects);
            boolean changed = false;
            for (F e : new ArrayList<F>(entityCollection))
            {
                // Entities are matched by equals against the entities of the given objects; each
                // unmatched one is removed through the owner.
                if (!retainEntityCollection.contains(e))
                {
                    changed |= domainObject.removeRelatedObject(relationName, e.getDomainObject());
                }
            }
            return changed;
        }
        return entityCollection.retainAll(getEntityCollection((Collection<? extends E>) inventoryObjects));

    }

    /**
     * Informs about the size of the collection.
     * 
     * @return number of elements in the collection
     */
    @Override
    public int size()
    {
        ensureBackReferences();
        return entityCollection.size();
    }

    @Override
    public Object[] toArray()
    {
        ensureBackReferences();
        Object[] inventoryObjects = new Object[entityCollection.size()];
        return this.toArray(inventoryObjects);
    }

    @Override
    public <T> T[] toArray(T[] inventoryObjects)
    {
        ensureBackReferences();
        T[] inventoryArray;

        // First copy to inventory array
        if (inventoryObjects.length < entityCollection.size())
        {
            // Arrays.copyOf keeps the runtime component type of the given array; wrappers not
            // assignable to it cause ArrayStoreException.
            inventoryArray = Arrays.copyOf(inventoryObjects, entityCollection.size());
        }
        else
        {
            inventoryArray = inventoryObjects;
            if (inventoryObjects.length > entityCollection.size())
            {
                // Collection.toArray contract: with 2 elements and an array of length 5, index 2
                // is set to null and indexes 3 and 4 are left untouched.
                inventoryArray[entityCollection.size()] = null;
            }
        }

        // Now copy simple entity array to inventory array
        int i = 0;
        for (F entity : entityCollection)
        {
            // Stores the wrapper of each entity, not the entity itself.
            inventoryArray[i++] = (T) entity.getDomainObject();
        }

        return inventoryArray;
    }

    private Collection<F> getEntityCollection(Collection<? extends E> inventoryObjects)
    {
        // An ArrayList, so order and duplicates from the input are kept.
        Collection<F> convertedEntityCollection = new ArrayList<F>();

        for (E e : inventoryObjects)
        {
            convertedEntityCollection.add((F) e.getEntity());
        }
        return convertedEntityCollection;
    }

    /*
     * Objects created using the constructor and set to more than one object may come back from a Generic Query as
     * fresh entities, so the back references of the owning entity are reconciled before each access.
     */
    private void ensureBackReferences()
    {
        // Skipped for collections without an owner or whose owner has no entity.
        if(domainObject != null && domainObject.getEntity()!=null)
        {
            domainObject.getEntity().reconcileBackReference(relationName);
        }
    }

}
