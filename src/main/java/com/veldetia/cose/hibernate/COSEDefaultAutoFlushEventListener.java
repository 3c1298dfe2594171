package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.COSEValidationException;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.persistence.COSEDirectActionQueue;

import java.util.Map;

import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.CollectionEntry;
import org.hibernate.engine.DirectActionQueue;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.AbstractEvent;
import org.hibernate.event.AutoFlushEvent;
import org.hibernate.event.EventSource;
import org.hibernate.event.FlushEvent;
import org.hibernate.event.def.DefaultAutoFlushEventListener;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.util.IdentityMap;

/**
 * This listener is used to perform flush operation to sync up model with database.
 * Additionally prepares possibly deleted objects by removing/setting null orphaned relations for all objects 
 * provided they are instance of HibernateEntity.
 *
 */
public class COSEDefaultAutoFlushEventListener extends DefaultAutoFlushEventListener {
    
    private static final long serialVersionUID = 1L;
    
    private final boolean versioningEnabled;
    private final transient COSERealm realm;
    
    // stock AutoFlushEvent has no isFlushedToExecutions()/isPerformedExecutions(): the listener records both facts
    // of the running auto flush per thread, {flushedToExecutions, performedExecutions}
    private static final ThreadLocal<boolean[]> EXECUTIONS_STATE = new ThreadLocal<boolean[]>();
    
    /**
     * Create listener instance.
     * @param versioningEnabled, this is used to track if versioning of an object is enabled.
     * @param realm, instance of of {@link COSERealm}. 
     */
    public COSEDefaultAutoFlushEventListener(boolean versioningEnabled, COSERealm realm) {
        super();
        this.versioningEnabled = versioningEnabled;
        this.realm = realm;
    }
    
    /**
     * Performing sync operation of objects in the session.
     * When the flush mode is AUTO or COMMIT prepares possibly deleted objects by removing/setting null
     * orphaned relations for all objects provided they are instance of HibernateEntity. 
     * Hibernate and javax constraint violation exceptions are converted to COSE exceptions.
     * Finally, even if flush is unsuccessful(i.e. with validation exceptions etc.) 
     * clears the ignore flags of collections and the late amendments.
     * 
     * @param event, provides access to session.
     * @throws HibernateException.
     */
    @Override
    public void onAutoFlush(AutoFlushEvent event) throws HibernateException {
        // Saving the outer state and putting it back in finally lets a nested auto flush on the
        // same thread keep its own flags without losing the outer ones.
        final boolean[] previousState = EXECUTIONS_STATE.get();
        // Index 0 is set once flushEverythingToExecutions runs and index 1 once performExecutions
        // runs. Both start false, so an auto flush that Hibernate decides to skip clears nothing.
        final boolean[] executionsState = new boolean[2];
        EXECUTIONS_STATE.set(executionsState);
        try {
            // Orphans are prepared only in AUTO or COMMIT flush mode; in any other mode the event
            // goes straight to Hibernate.
            if(event.getSession().getFlushMode() == FlushMode.AUTO || event.getSession().getFlushMode() == FlushMode.COMMIT) {
                COSEHibernateUtils.prepareOrphans(event.getSession(), COSEHibernateUtils.isCascadeDeleteIgnoreOptionalParentOrphans(realm));
            }
                
            super.onAutoFlush(event);
        } catch (ConstraintViolationException hibernateException) {
            throw new com.veldetia.cose.exceptions.ConstraintViolationException(hibernateException.getLocalizedMessage(), hibernateException.getSQLException());
        } catch (javax.validation.ConstraintViolationException validationException) {
            throw new COSEValidationException(validationException);
        } finally {            
            // The outer state is restored first, so it is back in place even if the cleanup below
            // throws.
            EXECUTIONS_STATE.set(previousState);
            // in case the flush was unsuccessful we still need to clear ignored flags
            if (executionsState[0]) {
                clearIgnoredFlags(event);
            }
            // Late amendments are cleared only if executions were started, whether or not they
            // then succeeded.
            if (executionsState[1]) {
                COSEFlushUtils.clearLateAmendments(event,versioningEnabled);
            }
        }
    }
    
    /** Run Hibernate postFlush() and COSE's version resolver.  */
    @Override
    protected void postFlush(SessionImplementor session) throws HibernateException {        
        super.postFlush(session);
        COSEFlushUtils.postFlush(session);
    }
    
    /** Clears the ignore flags present on collections owned by versioned entities. */
    
    private void clearIgnoredFlags(AbstractEvent event) {
        EventSource source = event.getSession();
        if ( !source.getPersistenceContext().getEntityEntries().isEmpty() ) {
            // The loop works on an array of the collection entries, so calling postFlush on an
            // entry does not disturb the iteration.
            final Map.Entry[] mapEntries = IdentityMap.concurrentEntries( source.getPersistenceContext().getCollectionEntries() );
            for ( Map.Entry mapEntry : mapEntries ) {
                PersistentCollection collection = (PersistentCollection) mapEntry.getKey();
                CollectionEntry collectionEntry = (CollectionEntry) mapEntry.getValue();
                if ( collectionEntry.isIgnore() ) {
                        Object owner = collection.getOwner();
                        if (owner != null && owner instanceof VersionedHibernateEntity) {
                            // Only ignored collections whose owner is a VersionedHibernateEntity
                            // are reset; other ignored entries are left as Hibernate set them.
                            collectionEntry.postFlush( collection );
                    }
                }
            }
        }
    }
    
    /** Wraps Hibernate's performExecutions() method to set the session flushing state. */
    @Override
    protected void performExecutions(EventSource session) throws HibernateException {
        // This is recorded before any work, so a failure inside the executions still leads
        // onAutoFlush to clear late amendments.
        markExecutionsState(1);
        try {
            // The flag covers both the stock executions and the direct action queue, and finally
            // always clears it, even on failure.
            session.getPersistenceContext().setFlushing(true);
            super.performExecutions(session);
            // stock Hibernate has no performExecutions(session, isCommit): run the session's direct action queue as the fork did, with isCommit=false
            DirectActionQueue directActionQueue = COSEDirectActionQueue.getDirectActionQueue(session);
            if (directActionQueue != null) {
                directActionQueue.execute(session, false);
            }
        } finally {
            session.getPersistenceContext().setFlushing(false);
        }
    }
    
    /** Flush instances to executions. Hibernate then does further processing of the objects.*/
    
    @Override
    protected void flushEverythingToExecutions(FlushEvent event) throws HibernateException {
        // This is recorded before COSE's own processing, so ignore flags are cleared even if the
        // LOB checks or orphan deletion throw.
        markExecutionsState(0);
        // COSE persists transient dependencies and LOBs and deletes orphans before Hibernate turns
        // entity state into actions, so those changes belong to this flush.
        COSEFlushUtils.flushEverythingToExecutions(event,versioningEnabled, realm);
        super.flushEverythingToExecutions(event);
    }
    
    private static void markExecutionsState(int index) {
        final boolean[] executionsState = EXECUTIONS_STATE.get();
        // The state is null when this runs outside onAutoFlush, and then nothing is recorded.
        if (executionsState != null) {
            executionsState[index] = true;
        }
    }
}
