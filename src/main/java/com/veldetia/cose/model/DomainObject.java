package com.veldetia.cose.model;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.exceptions.PermissionDeniedException;
import com.veldetia.cose.exceptions.PersistenceException;
import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.security.Permissible;
import com.veldetia.cose.security.PermissionAction;
import com.veldetia.cose.security.PermissionBuilder;
import com.veldetia.cose.session.DeleteMode;
import com.veldetia.cose.utils.COSEURLEncoder;
import com.veldetia.cose.utils.NameValuePair;
import com.veldetia.cose.utils.UORPairs;
import com.veldetia.ria.server.api.annotations.FlexEntity;
import com.veldetia.ria.server.api.annotations.FlexProperty;
import com.veldetia.ria.server.api.annotations.FlexSideProperty;
import com.veldetia.ria.server.api.annotations.FlexTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@FlexEntity(flexSideProperties = @FlexSideProperty(name = "dirty", type = "Boolean"))
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class DomainObject implements Serializable
{
    protected static final long serialVersionUID = 2L;

    /**
     * Null only when built through the no-argument constructor; every method that delegates to the
     * entity then throws NullPointerException.
     */
    @FlexTransient
    private InventoryEntity entity;

    @FlexTransient
    public static final String NAME = "name";

    @FlexTransient
    public static final String LOCK_VERSION = "lockVersion";

    public static final String UOR_SCHEME_NAME = "cose://";
    public static final String UOR_ENCODING_SCHEME = "UTF-8";

    // Support all subclasses of domain object having a public constructor
    public DomainObject()
    {
    }

    // Used by all domain objects having an inventory entity
    public DomainObject(Class<? extends InventoryEntity> entityClass)
    {
        if (entityClass == null)
        {
            throw new IllegalArgumentException("Cannot pass null into DomainObject constructor");
        }
        try
        {
            // Needs an accessible no-argument constructor on the entity class; an abstract or
            // interface class ends in InstantiationException.
            entity = entityClass.newInstance();
        }
        catch (InstantiationException e)
        {
            throw new IllegalArgumentException("Cannot instantiate entity class, probably defined as abstract in the model", e);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalArgumentException("Cannot find class or not a proper COSE entity class", e);
        }
        // The back reference lets holders of the entity reach this wrapper, as
        // DomainObjectCollection does through getDomainObject.
        entity.setDomainObject(this);
    }

    // Used by all domain objects having an inventory entity and a 'name'
    public DomainObject(Class<? extends InventoryEntity> entityClass, String name)
    {
        this(entityClass);
        setName(name);
    }

    // Wraps an existing inventory entity
    public DomainObject(InventoryEntity entity)
    {
        this.entity = entity;
        // A null entity is not checked here and fails with NullPointerException on this line.
        this.entity.setDomainObject(this);
    }

    /**
     * Returns the numeric entity object id in its String form.
     */
    @FlexProperty
    @XmlTransient
    public String getObjectId()
    {
        return Long.toString(entity.getObjectId());
    }

    /**
     * Sets the entity object id from its String form; null resets it to 0.
     * 
     * @param objectId
     */
    public void setObjectId(String objectId)
    {
        if (objectId != null)
        {
            // Non-numeric text, including an empty string, throws NumberFormatException.
            entity.setObjectId(Long.parseLong(objectId));
        }
        else
        {
            entity.setObjectId(0L);
        }
    }

    /**
     * Only the entity lockVersion field is used to store the lock version for optimistic locking
     */
    @FlexProperty
    @XmlTransient
    public Integer getLockVersion()
    {
        return entity.getLockVersion();
    }

    /**
     * Only the entity lockVersion field is used to store the lock version for optimistic locking
     * 
     * @param lockVersion
     */
    public void setLockVersion(Integer lockVersion)
    {
        entity.setLockVersion(lockVersion);
    }

    public InventoryEntity getEntity()
    {
        return entity;
    }

    @XmlTransient
    public DeleteMode getDeleteMode()
    {
        return entity.getDeleteMode();
    }

    public void setDeleteMode(DeleteMode deleteMode)
    {
        entity.setDeleteMode(deleteMode);
    }

    /**
     * Callbacks for persistance and locking related events. Can be used to do object specific processing.
     */
    public void prePersist() throws PersistenceException
    {

    }

    public void postPersist()
    {

    }

    public void preUpdate() throws PersistenceException
    {

    }

    public void postUpdate()
    {

    }

    public void preRemove()
    {

    }

    public void postRemove()
    {

    }

    public void postLoad()
    {
    }

    public boolean isEquivalent(DomainObject object)
    {
        if (this == object)
            return true;

        // A null argument throws NullPointerException here, since only the identity check precedes
        // it.
        return entity.isEquivalent(object.entity);
    }

    // Equality and hash code both delegate to the entity
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof DomainObject))
            return false;
        DomainObject other = (DomainObject) o;
        // Two wrappers of the same entity are equal, and hashCode delegates the same way so equal
        // objects hash alike.
        return entity.equals(other.entity);
    }

    @Override
    public int hashCode()
    {
        return entity.hashCode();
    }

    public void keyAttributesPopulated() throws UniqueKeyException
    {
        entity.verifyKeyFieldsPopulated();
    }

    // Methods for the management of bidirectional relationships

    public abstract Class<? extends InventoryEntity> getEntityClass();

    public boolean addRelatedObject(String relationName, DomainObject domainObject)
    {
        // Default for classes without relations: every relation name is rejected until a subclass
        // overrides these four methods.
        throw new COSERuntimeException("Relation " + relationName + " not found");
    }

    public boolean removeRelatedObject(String relationName, DomainObject domainObject)
    {
        throw new COSERuntimeException("Relation " + relationName + " not found");
    }

    public Object getRelation(String relationName)
    {
        throw new COSERuntimeException("Relation " + relationName + " not found");
    }

    public void setRelation(String relationName, Object relation)
    {
        throw new COSERuntimeException("Relation " + relationName + " not found");
    }

    public void setAttributeValue(String attributeName, Object attributeValue)
    {
        // Only "name" is handled here; a non-String value throws ClassCastException.
        if (NAME.equals(attributeName))
        {
            setName((String) attributeValue);
            return;
        }

        throw new COSERuntimeException("Attribute " + attributeName + " not found");
    }

    @FlexTransient
    public Object getAttributeValue(String attributeName)
    {
        if (NAME.equals(attributeName))
        {
            return getName();
        }

        throw new COSERuntimeException("Attribute " + attributeName + " not found");
    }

    @FlexProperty
    @XmlElement(name = NAME)
    public String getName()
    {
        // Reading the name needs object READ permission, so getUOR and getUORs can also throw
        // PermissionDeniedException.
        checkRead(NAME);
        return getEntity().getName();
    }

    public void setName(String name)
    {
        getEntity().setName(name);
    }

    public Set<? extends DomainObject> getCompositionParents()
    {
        return Collections.emptySet();
    }

    public Set<? extends DomainObject> getCompositionChildren()
    {
        return Collections.emptySet();
    }

    /**
     * Return true if the current user has OBJECT READ permission (regardless of any PROPERTY redactions)
     */
    public boolean isReadPermitted()
    {
        // Entities that are not Permissible are always readable.
        if (getEntity() instanceof Permissible)
        {
            return ((Permissible) getEntity()).isReadPermitted();
        }
        return true;
    }

    /**
     * Valid for getter and setter calls
     */
    protected void checkRead(String propertyName)
    {
        if (!isReadPermitted())
        {
            PermissionBuilder permission = new PermissionBuilder("object").addAction(PermissionAction.READ).setInstance(getClass().getCanonicalName());
            throw new PermissionDeniedException("The current user does not have permission to read " + getClass().getSimpleName()
                    + " (" + permission.toString() + ") Attempting to view property: " + propertyName, permission);
        }
    }

    @XmlTransient
    @FlexTransient
    public abstract ClassMetaData getClassMetaData();

    /**
     * Gets the Unique Object Reference without version information.
     * Uses just the class name and name to identify an object directly.
     * @return The unique object reference
     */
    @FlexTransient
    public String getUOR() throws UniqueKeyException
    {
        // The key is the runtime class name plus the encoded name, so each subclass gets its own
        // scheme path.
        if (getName() == null)
        {
            throw new UniqueKeyException("Cannot generate unique object reference. Name is null");
        }
            
        return UOR_SCHEME_NAME + this.getClass().getName() + "?" + NAME + "=" + encodeUORParam(getName());
    }

    /**
     * Gets the Unique Object Reference without version information.
     * Uses just the class name and name to identify an object directly and returns a list
     * with a single value.
     * 
     * @return the unique object reference in a List<String> with a single entry.
     * @throws UniqueKeyException
     */
    @FlexTransient
    public List<String> getUORs() throws UniqueKeyException
    {
        if (getName() == null)
        {
            throw new UniqueKeyException("Cannot generate unique object reference. Name is null");
        }
        List<String> uorSet = new ArrayList<String>();
        uorSet.add(UOR_SCHEME_NAME + this.getClass().getName() + "?" + NAME + "=" + encodeUORParam(getName()));
        return uorSet;
    }

    /**
     * Performs object specific encoding based on the the underlying object type.  By default the value is URL encoded.
     * @param unencodedUORParam - Un-encoded parameter
     * @return The encoded parameter
     */
    protected String encodeUORParam(Object unencodedUORParam)
    {
        // String based parameters should use the encoding
        return COSEURLEncoder.encodeURLValue(unencodedUORParam);
    }

    /**
     * Constructs a list of UOR links
     * 
     * @param uorPairsList
     *            a list containing all the UOR paris that will make up the URN.
     * @return List<String> of UORs
     */
    protected List<String> constructUORsFromParams(List<UORPairs> uorPairsList)
    {
        List<String> uors = new ArrayList<String>();
        if (uorPairsList.isEmpty() == false)
        {
            for (UORPairs uorPairs : uorPairsList)
            {
                List<NameValuePair> currentUor = uorPairs.getUORList();
                StringBuilder uorSb = new StringBuilder();
                for (NameValuePair nvp : currentUor)
                {
                    uorSb.append(nvp.getName());
                    uorSb.append('=');
                    uorSb.append(encodeUORParam(nvp.getValue()));
                    uorSb.append('&');
                }
                String uor = UOR_SCHEME_NAME + this.getClass().getName() + "?" + uorSb.toString();
                uor = uor.substring(0, uor.length() - 1);
                uors.add(uor);
            }
            return uors;
        }
        else
        {
            // An empty list is an error rather than an empty result; a null list fails earlier at
            // isEmpty.
            throw new COSERuntimeException("No UOR found for object.");
        }
    }

}
