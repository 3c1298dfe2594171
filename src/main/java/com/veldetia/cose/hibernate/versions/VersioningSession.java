package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.CompositeVersions;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.SessionConfiguration;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.Revision;

import java.util.Map;

/**
 * An interface for interacting with a versioned domain object persistence context. 
 */
public interface VersioningSession {

    /**
     * Whether the current domain classes are versioned or not.
     */
    public boolean isVersioned();

    /**
     * Associates the given entity with this versioning session.
     * 
     * @param entity The entity to associate.
     */
    public void associateVersioningSession(InventoryEntity entity);

    /**
     * Ensures that an object's revision is set and up-to-date with the current revision.
     * The entity gets the current revision and, if missing, its querying branch or revision; the current
     * revision is persisted if that has not happened yet.
     * 
     * @param entity the entity to check.
     */
    public void ensureRevision(InventoryEntity entity);

    /**
     * Persists the current revision.
     */
    public void persistRevision();

    /**
     * Creates a new lock on the specified branch.
     * 
     * @param branch The {@link Branch} to apply the lock to.
     * 
     * @return created lock
     */
    public Lock createLock(Branch branch);

    /**
     * Bump the revision.
     */
    public void createRevision();

    /**
     * Creates a new child branch of the current version and makes it the persistence branch.
     * 
     * @return New branch representing the created branch
     */
    public Branch createBranch();

    /**
     * Return the current open revision.
     */
    public Revision getOpenRevision();

    /**
     * Whether we have an open revision.
     */
    public boolean hasOpenRevision();

    /**
     * Notifies the session that the persistence branch has changed. If this happens after the revision
     * has been persisted (i.e. modifications have started), we must throw an exception.
     * 
     * @param persistenceBranch The new branch to persist to.
     */
    public void persistenceBranchChanging(Branch persistenceBranch);

    /**
     * Update an entity with the querying branch and/or revision according to the current session configuration.
     * 
     * @param entity Update this entity with revision details.
     * @return A copy of the given entity if it was cloned from its original due to updated branch/revision info.
     * The returned entity will only be different to the passed one if it is being loaded for persistence purposes.
     * Note that for dependency association we want to use the original object.
     */
    public InventoryEntity addQueryingBranchOrRevision(InventoryEntity entity);

    /** 
     * Update the entity with querying branch or revision according to this session configuration in the context of the
     * current operation on a domain object.
     * 
     * @param entity the entity to add revision or querying details to
     * 
     * @return A copy of the given entity if it was cloned from its original due to updated branch/revision info.
     * The returned entity will only be different to the passed one if it is being loaded for persistence purposes.
     * Note that for dependency association we want to use the original object.
     */
    public InventoryEntity addQueryingBranchOrRevision(InventoryEntity entity, boolean allOpenBranches);

    /**
     * Set a persistence branch anywhere within the persistence context.
     * 
     * @param entity Update this entity with the current persistence branch.
     */
    public void addPersistenceBranch(InventoryEntity entity);

    /**
     * Return the branch manager.
     * 
     * @return The branch manager.
     */
    public BranchManager getBranchManager();

    /**
     * Clear this COSE session in preparation for re-use.
     */
    public void clear();

    /**
     * Return the current session's revision entity, if it exists.
     * 
     * @return The current session's revision entity, if it exists.
     */
    public RevisionHibernateEntity getRevisionEntity();

    /**
     * Are operations batched in an optimised multi-statement batch?
     */
    public boolean isAllowBatching();

    /**
     * Set whether operations are batched in an optimised multi-statement batch or if each operation
     * results in an individual statement.
     * 
     * @param allowBatching If the COSE session is allowing batching.
     */
    public void setAllowBatching(boolean allowBatching);

    /**
     * Return the the session configuration.
     * @return the session configuration.
     */
    public SessionConfiguration getSessionConfiguration();

    /**
     * Return the map of COMPOSITE parent versions on which {@link com.veldetia.cose.annotation.Discrepancy} status must be
     * calculated.
     *
     * The format of the returned map is {@code map<String singleVersion, CompositeVersions compositeVersions>}
     *
     * @return the map used for delayed discrepancy calculation on composite domain objects
     */
    public Map<String, CompositeVersions> getDelayedVersionsForDiscrepanciesCalculation();

    /**
     * Return current {@link DomainManager}.
     * 
     * @return The curent {@link DomainManager}
     */
    public DomainManager getDomainManager();

    /**
     * Initialises the planned discrepancy status of an entity still marked CLEAN, if planned discrepancy counter use
     * is enabled for this COSE session and the persistence branch is the main branch.
     * 
     * @param entity The entity whose planned discrepancy status is initialised.
     */
    public void initializeDiscrepancyStatus(InventoryEntity entity);

    /**
     * Holds the earlier isCountEscalated value recorded for each entity version, keyed by a
     * String. The implementation starts with an empty map and returns it directly, so callers
     * change the session's own state. clear() does not empty this map, so its entries outlive a
     * session clear.
     */
    public Map<String, Boolean> getIsCountEscalatedBeforeMap();

    /**
     * Replaces the whole map instead of merging entries. Later reads through the getter see the
     * given instance.
     */
    public void setIsCountEscalatedBeforeMap(Map<String, Boolean> isCountEscalatedBeforeMap);
}
