/*
 * Registers the versioning model with the model provider framework: it gives a fixed name and
 * version and lists the revision, branch and lock classes it contributes. getEntityClasses and
 * getDomainClasses return the persistence entities and their domain classes in matching order
 * (Revision, Branch, Lock). getClasses maps each class's fully qualified name to the class itself.
 * Each call builds a new collection, so a caller can change the result without affecting later
 * calls.
 */
package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.spi.AbstractModelProvider;
import com.veldetia.cose.spi.ModelProvider;
import com.veldetia.cose.spi.ModelProviderVersion;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.Revision;
import com.veldetia.cose.ws.WebServiceWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersioningModelProviderImpl extends AbstractModelProvider implements ModelProvider {

    /** 
     * {@inheritDoc}
     */
    public void initialise() {
        // Instantiate each versioning entity once; the instances themselves are not kept
        new RevisionHibernateEntity();
        new BranchHibernateEntity();
        new LockHibernateEntity();
    }

    /** 
     * {@inheritDoc}
     */
    public String getName() {
        return "COSEVersioning";
    }

    /** 
     * {@inheritDoc}
     */
    public String getVersion() {
        return "1.1";
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<ModelProviderVersion> getModelProviderDependencies() {
        // An empty list, so this provider declares no dependency on another provider.
        return new ArrayList<ModelProviderVersion>();
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<Class<? extends InventoryEntity>> getEntityClasses() {
        List<Class<? extends InventoryEntity>> entityClasses = new ArrayList<Class<? extends InventoryEntity>>();
        entityClasses.add(RevisionHibernateEntity.class);
        entityClasses.add(BranchHibernateEntity.class);
        entityClasses.add(LockHibernateEntity.class);
        return entityClasses;
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<Class<? extends DomainObject>> getDomainClasses() {
        List<Class<? extends DomainObject>> domainClasses = new ArrayList<Class<? extends DomainObject>>();
        domainClasses.add(Revision.class);
        domainClasses.add(Branch.class);
        domainClasses.add(Lock.class);
        return domainClasses;
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, Class<?>> getClasses() {
        // Keyed by Class.getName, so the revision entity is stored under its fully qualified name;
        // the nine distinct names here give nine entries.
        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        classes.put(RevisionHibernateEntity.class.getName(), RevisionHibernateEntity.class);
        classes.put(Revision.class.getName(), Revision.class);
        classes.put(BranchHibernateEntity.class.getName(), BranchHibernateEntity.class);
        classes.put(Branch.class.getName(), Branch.class);
        // StartingObjectReference, LockingObjectReference and DomainObjectDiscrepancyStatus appear
        // only in this map, not in the entity or domain class lists.
        classes.put(StartingObjectReference.class.getName(), StartingObjectReference.class);
        classes.put(LockHibernateEntity.class.getName(), LockHibernateEntity.class);
        classes.put(Lock.class.getName(), Lock.class);
        classes.put(LockingObjectReference.class.getName(), LockingObjectReference.class);
        classes.put(DomainObjectDiscrepancyStatus.class.getName(), DomainObjectDiscrepancyStatus.class);

        return classes;
    }

    /** 
     * {@inheritDoc}
     */
    public Iterable<Class<? extends WebServiceWorker>> getWebServiceWorkerClasses() {
        // Returns null rather than an empty collection, so a caller iterating the result must
        // check for null first.
        return null;
    }

    /** 
     * {@inheritDoc}
     */
    public boolean isVersioned() {
        // Returns false for this provider, whereas VersioningSessionImpl.isVersioned returns true.
        return false;
    }

    /** 
     * {@inheritDoc}
     */
    @Deprecated
    public boolean isIgnoredByUM() {
        return false;
    }

}
