package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.versions.persistence.COSEDirectActionQueue;
import com.veldetia.cose.hibernate.versions.persistence.FlushMopUp;
import com.veldetia.cose.model.CompositeVersions;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.SessionConfiguration;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.Revision;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.hibernate.Query;

/**
 * Implementation of the COSE {@link VersioningSession}.
 */
public class VersioningSessionImpl implements VersioningSession {

    /** The associated {@link HibernateDomainManager}. */
    private final HibernateDomainManager domainManager;

    /** The branch manager. */
    private HibernateBranchManager branchManager;

    /** The current open revision entity. */
    private RevisionHibernateEntity revisionEntity;

    /** Whether we've persisted the revision entity yet. */
    private boolean revisionPersisted = false;

    /** Optimise COSE operations into multi-statement batches. */
    private boolean allowBatching = false;

    /** The flush mop-up handles any new delayed references and associations that must be persisted. */
    private FlushMopUp flushMopUp = new FlushMopUp();

    /** Queue for direct actions. */
    private final COSEDirectActionQueue directActionQueue;
    
    /**
     * Map used in storing old isCountEscalated values on different versions of entity.
     */
    private Map<String, Boolean> isCountEscalatedBeforeMap = new HashMap<String, Boolean>();
    
    /**
     * Map used in storing versions on which discrepancies status calculation must be delayed.
     *
     * The format of the map is {@code map<String singleVersion, CompositeVersions compositeVersions>}
     */
    private Map<String, CompositeVersions> delayedVersionsForDiscrepanciesCalculation = new HashMap<String, CompositeVersions>();

    /**
     * Map used in storing processed back ref ids {@code List<Long>} for a specified {@code RevisionKey}.
     */
    private final Map<RevisionKey, List<Long>> processedDelayedBackRefs = new HashMap<RevisionKey, List<Long>>();
    
    
    /**
     * Constructor.
     * 
     * @param domainManager The associated {@link HibernateDomainManager}.
     * @param directActionQueue Queue for direct actions
     */
    public VersioningSessionImpl(final HibernateDomainManager domainManager, COSEDirectActionQueue directActionQueue) {
        this.domainManager = domainManager;
        this.directActionQueue = directActionQueue;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isVersioned() {
        return true;
    }

    /**
     * Get the direct action queue.
     * 
     * @return directActionQueue direct action queue
     */
    public COSEDirectActionQueue getDirectActionQueue() {
        return directActionQueue;
    }
    /**
     * Collection used in storing processed back refs ids, iow. objects which were already 
     * handled by back collections for a specified {@code RevisionKey}.
     * 
     * @return map of processed delayed back ref ids
     */
    public Map<RevisionKey, List<Long>> getProcessedDelayedBackRefs() {
        return processedDelayedBackRefs;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void associateVersioningSession(InventoryEntity entity) {
        // Non-versioned entities are ignored. A runtime failure is rethrown as
        // COSERuntimeException, and only its text is kept in the message.
        if (entity instanceof VersionedHibernateEntity) {
            RevisionKey revisionKey = ((VersionedHibernateEntity) entity).getRevisionKey();
            try {
                revisionKey.setVersioningSession(this);
            } catch (RuntimeException ex) {
                throw new COSERuntimeException(MessageFormat.format("Failed to associate {0} with domain manager: {1}",
                                                                    entity, ex));
            }
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void ensureRevision(InventoryEntity entity) {
        if (entity instanceof VersionedHibernateEntity) {
            // createRevision must have run first, usually at transaction start.
            if (revisionEntity == null) {
                throw new COSERuntimeException("Attempt to persist a VersionedDomainObject with no active Revision - transaction not started?");
            }
            VersionedHibernateEntity versionedEntity = (VersionedHibernateEntity) entity;
            // An existing entity on a branch other than the persistence branch gets a new version.
            if (versionedEntity.getRevision() != null && versionedEntity.getBranch() != domainManager.getPersistenceBranch().getEntity()) {
                versionedEntity.getRevisionKey().setNewVersion(true);
            }
            // Revisions are compared by identity.
            if (versionedEntity.getRevision() == null || versionedEntity.getRevision() != revisionEntity) {
                versionedEntity.setRevision(revisionEntity);
                if (!versionedEntity.getRevisionKey().hasQueryingBranchOrRevision()) {
                    // The entity is already in the persistence context, so it must not be swapped
                    // for a copy. Any other returned instance is rejected.
                    InventoryEntity replacedEntity = addQueryingBranchOrRevision(versionedEntity);
                    if (replacedEntity != versionedEntity) {
                        // Implementation error.
                        throw new COSERuntimeException("Internal error: Unexpected attempt to swap versioned entity object in persistence context");
                    }
                }
                // The revision is persisted lazily, on the first versioned entity written. Once
                // this flag is set, persistenceBranchChanging refuses to move the session to
                // another branch.
                if (!revisionPersisted) {
                    // The modifying user must be set before the persist call so that it is saved
                    // with the revision.
                    setRevisionModifyingUser();
                    domainManager.persist(revisionEntity.getDomainObject());
                    revisionPersisted = true;
                }
            }
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void persistRevision() {
        // Calling this again does nothing once persisted. It requires an open revision, because
        // revisionEntity is dereferenced.
        if (!revisionPersisted) {
            setRevisionModifyingUser();
            domainManager.persist(revisionEntity.getDomainObject());
            revisionPersisted = true;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Revision getOpenRevision() {
        if (revisionEntity == null) {
            throw new COSERuntimeException("No open Revision found - transaction not started?");
        }
        return revisionEntity.getDomainObject();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean hasOpenRevision() {
        return revisionEntity != null;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Lock createLock(Branch branch) {
        Lock lock = null;
        // The lock is persisted at once. A null branch fails with NullPointerException.
        lock = domainManager.newInstance(Lock.class);
        lock.getEntity().setBranch(branch.getEntity());
        domainManager.persist(lock);

        return lock;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void createRevision() {
        // This replaces the open revision but leaves revisionPersisted as it is. Only clear()
        // resets the flag, so a new revision created after a persist is not persisted again by
        // ensureRevision or persistRevision.
        Revision revision = domainManager.newInstance(Revision.class);
        // The revision takes the persistence branch current at creation. Later branch changes
        // reach it through persistenceBranchChanging.
        revision.getEntity().setBranch(domainManager.getPersistenceBranch().getEntity());
        revisionEntity = (RevisionHibernateEntity) revision.getEntity();
        revisionEntity.setVersioningSession(this);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Branch createBranch() {
        // This check comes first, so a disabled mode fails before any query runs.
        if (!getSessionConfiguration().getDiscrepancyMode().isBranchingEnabled()) {
            throw new COSERuntimeException("It is not possible to create a new Branch when the Realm is configured to use discrepancy mode: "
                                                   + getSessionConfiguration().getDiscrepancyMode());
        }
        RevisionHibernateEntity lastRevision;
        Branch parentBranch;
        // A querying revision takes priority as the branch point. Otherwise the last revision on
        // the persistence branch is used.
        if (domainManager.getQueryingRevision() != null) {
            // The parent is the context revision and branch.
            lastRevision = (RevisionHibernateEntity) domainManager.getQueryingRevision().getEntity();
            parentBranch = domainManager.getQueryingRevision().getBranch();
        } else {
            // The parent is the persistence branch, the last revision on which will be our starting point.
            parentBranch = domainManager.getPersistenceBranch();
            Query lastRevisionQuery = domainManager.getHibernateSession().getNamedQuery("com.veldetia.cose.versions.Branch.findLastRevision");
            lastRevisionQuery.setParameter("branch", parentBranch.getEntity());
            // uniqueResult returns null when there is no row and throws if the query yields more
            // than one.
            lastRevision = (RevisionHibernateEntity) lastRevisionQuery.uniqueResult();
            if (lastRevision == null) {
                throw new COSERuntimeException(MessageFormat.format("Cannot create child branch - no revisions found on parent branch: {0}",
                                                                    parentBranch));
            }
        }
        // The main-branch check runs only after the parent is resolved, so the context revision's
        // branch is checked too.
        if (!parentBranch.isMainBranch()) {
            throw new COSERuntimeException(MessageFormat.format("New Branch only supported from Main branch: {0}",
                                                                parentBranch));
        }
        Branch newBranch = domainManager.newInstance(Branch.class);
        BranchHibernateEntity branchEntity = (BranchHibernateEntity) newBranch.getEntity();
        branchEntity.setStartingRevision(lastRevision);
        branchEntity.setNew(true);

        domainManager.setPersistenceBranch(newBranch);
        return newBranch;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void persistenceBranchChanging(Branch persistenceBranch) {
        // The lateness check comes first, so that failure is reported even when branching is
        // disabled.
        if (revisionPersisted) {
            throw new COSERuntimeException("Too late to change the persistence branch - Revision already created");
        }
        if (!getSessionConfiguration().getDiscrepancyMode().isBranchingEnabled()) {
            throw new COSERuntimeException("Unable to change persistence branch when discrepancy mode: "
                                                   + getSessionConfiguration().getDiscrepancyMode().toString());
        }
        // Propagate to a created revision (otherwise we will do this on creation).
        if (revisionEntity != null) {
            revisionEntity.setBranch(persistenceBranch.getEntity());
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public InventoryEntity addQueryingBranchOrRevision(InventoryEntity entity) {
        if (entity instanceof VersionedHibernateEntity) {
            return domainManager.addQueryingBranchOrRevision((VersionedHibernateEntity) entity);
        }
        return entity;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public InventoryEntity addQueryingBranchOrRevision(InventoryEntity entity, boolean allOpenBranches) {
        if (entity instanceof VersionedHibernateEntity) {
            return domainManager.addQueryingBranchOrRevision((VersionedHibernateEntity) entity, allOpenBranches);
        }
        return entity;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void addPersistenceBranch(InventoryEntity entity) {
        if (entity instanceof VersionedHibernateEntity) {
            RevisionKey revisionKey = ((VersionedHibernateEntity) entity).getRevisionKey();
            // The querying revision is cleared so the entity is resolved by branch rather than
            // pinned to a fixed revision.
            revisionKey.setQueryingRevision(null);
            revisionKey.setQueryingBranch((BranchHibernateEntity) domainManager.getPersistenceBranch().getEntity());
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public RevisionHibernateEntity getRevisionEntity() {
        return revisionEntity;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public BranchManager getBranchManager() {
        // The branch manager is created lazily. clear() calls this method, so clearing a session
        // also creates one.
        if (branchManager == null) {
            branchManager = new HibernateBranchManager(domainManager);
        }
        return branchManager;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Only revision state, branches, delayed discrepancy versions and branch-manager batch
        // results are reset. processedDelayedBackRefs, isCountEscalatedBeforeMap, flushMopUp and
        // allowBatching keep their values.
        revisionEntity = null;
        revisionPersisted = false;
        domainManager.setQueryingBranch(null);
        domainManager.setPersistenceBranch(null);
        if (delayedVersionsForDiscrepanciesCalculation != null) {
            delayedVersionsForDiscrepanciesCalculation.clear();
        }       
        ((HibernateBranchManager) getBranchManager()).getBatchedResults().clear();
        ((HibernateBranchManager) getBranchManager()).getParentOrBranchBatchedResults().clear();
    }

    /**
     * Stores a flush-mop up to handle any new delayed references and associations that must be
     * persisted.
     * 
     * @param flushMopUp The flush-mop up set to this object.
     */
    public void setFlushMopUp(final FlushMopUp flushMopUp) {
        this.flushMopUp = flushMopUp;
    }

    /**
     * Get the flush mop up.
     * 
     * @return The flush mop up.
     */
    public FlushMopUp getFlushMopUp() {
        return flushMopUp;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isAllowBatching() {
        return allowBatching;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void setAllowBatching(boolean allowBatching) {
        this.allowBatching = allowBatching;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SessionConfiguration getSessionConfiguration() {
        return domainManager.getSessionConfiguration();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Map<String, CompositeVersions> getDelayedVersionsForDiscrepanciesCalculation() {
        return delayedVersionsForDiscrepanciesCalculation;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public DomainManager getDomainManager() {
        return domainManager;
    }
    
    @Override
    public void initializeDiscrepancyStatus(InventoryEntity entity){
        // The status string must be non-null, or equals throws NullPointerException. The
        // persistence branch must also be set whenever counter use is enabled.
        if(entity instanceof VersionedHibernateEntity 
                && getSessionConfiguration().isPlannedDiscrepancyCounterUse() 
                && domainManager.getPersistenceBranch().isMainBranch() 
                && ((VersionedHibernateEntity)entity).getPlannedDiscrepancyStatusAsString().equals(DomainObjectDiscrepancyStatus.CLEAN.toString())){
            ((VersionedHibernateEntity)entity).setPlannedDiscrepancyStatusAsString("CH0:CD0:DE0");
        }
    }

    
    @Override
    public Map<String, Boolean> getIsCountEscalatedBeforeMap() {
        return isCountEscalatedBeforeMap;
    }

    @Override
    public void setIsCountEscalatedBeforeMap(Map<String, Boolean> isCountEscalatedBeforeMap) {
        this.isCountEscalatedBeforeMap = isCountEscalatedBeforeMap;
    }

    /**
     * Set the user name on the revision representing the user who made the changes if data level security is enabled.
     */
    private void setRevisionModifyingUser() {
        // With no subject or principal on the thread, no modifying user is recorded.
        if (domainManager.isUsingDataLevelSecurity()) {
            Subject currentSubject = ThreadContext.getSubject();
            if (currentSubject != null && currentSubject.getPrincipal() != null) {
                revisionEntity.setModifyingUser(currentSubject.getPrincipal().toString());
            }
        }
    }

}
