package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.COSEValidationException;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.persistence.COSEDirectActionQueue;

import org.hibernate.HibernateException;
import org.hibernate.engine.DirectActionQueue;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.EventSource;
import org.hibernate.event.FlushEvent;
import org.hibernate.event.def.DefaultFlushEventListener;
import org.hibernate.exception.ConstraintViolationException;

/**
 * This listener is used to perform the flush operation to sync up model with database,
 * preparing orphaned objects before the flush.
 *
 */
public class COSEDefaultFlushEventListener extends DefaultFlushEventListener {
    
    private static final long serialVersionUID = 1L;
    
    private final boolean versioningEnabled;
    private final transient COSERealm realm;
   
    /**
     * Instance creator.
     * @param versioningEnabled, whether versioning is enabled.
     * @param realm, instance of of {@link COSERealm}.
     */
    public COSEDefaultFlushEventListener(boolean versioningEnabled, COSERealm realm) {
        super();
        this.versioningEnabled = versioningEnabled;
        this.realm = realm;
    }

    /**
     * If the versioning is enabled the method prepares the batch of open versions.
     * Prepares orphans, flushes changes and then clears late amendments
     * by calling {@link COSEFlushUtils#clearLateAmendments}. Constraint violation exceptions are converted to those understandable by COSE. 
     * @param event, provides access to session.
     * @throws HibernateException
     */
    @Override
    public void onFlush(FlushEvent event) throws HibernateException {
        try {
            // Open versions are batched before orphans are prepared and before Hibernate flushes
            // anything.
            if (versioningEnabled) {
            	COSEFlushUtils.prepareGetOpenVersionsBatch(event);
            }
            // This reads the option straight from the realm's session configuration, so realm must
            // not be null here.
            COSEHibernateUtils.prepareOrphans(event.getSession(), realm.getSessionConfiguration().isCascadeDeleteIgnoreOptionalParentOrphans());
            
            super.onFlush(event);
        } catch (ConstraintViolationException hibernateException) {
            throw new com.veldetia.cose.exceptions.ConstraintViolationException(hibernateException.getLocalizedMessage(), hibernateException.getSQLException());
        } catch (javax.validation.ConstraintViolationException validationException) {
            throw new COSEValidationException(validationException);
        }
                     
        // This is reached only when the flush succeeded. A converted exception leaves the late
        // amendments in place.
        COSEFlushUtils.clearLateAmendments(event,versioningEnabled);
    }
    
    /** Run Hibernate postFlush() and COSE version resolver.  */
    @Override
    protected void postFlush(SessionImplementor session) throws HibernateException {
        
        super.postFlush(session);
        COSEFlushUtils.postFlush(session);
    }
    
    /** Wraps Hibernate's performExecutions() method to set the session flushing state. */
    
    @Override
    protected void performExecutions(EventSource session) throws HibernateException {
        // The flag covers both the stock executions and the direct action queue, and finally
        // always clears it, even on failure.
        try {
            session.getPersistenceContext().setFlushing(true);
            super.performExecutions(session);
            // stock Hibernate has no performExecutions(session, isCommit): run the session's direct action queue as the fork did, with isCommit=false
            DirectActionQueue directActionQueue = COSEDirectActionQueue.getDirectActionQueue(session);
            // When the session has no direct action queue, only the stock executions run.
            if (directActionQueue != null) {
                directActionQueue.execute(session, false);
            }
        } finally {
            session.getPersistenceContext().setFlushing(false);
        }
    }
    
    /**
     * Flush instances to executions. Hibernate then does further processing of the objects.
     * This inherited method is called by an event listener method of Hibernate, thus it is not showed in usage in COSE-beans library
     * 
     * @param event {@link FlushEvent}.
     * @throws HibernateException.
     */
    @Override
    protected void flushEverythingToExecutions(FlushEvent event) throws HibernateException {
        // COSE's LOB handling and orphan deletion run before Hibernate builds its actions, so
        // their results are flushed now.
        COSEFlushUtils.flushEverythingToExecutions(event,versioningEnabled, realm);
        super.flushEverythingToExecutions(event);
       
        // Discrepancies for delayed versions need the actions Hibernate has just built, so they
        // are calculated last and only with versioning on.
        if (versioningEnabled) {
            COSEFlushUtils.calculateDiscrepanciesForDelayedVersions(event);
        }
    }
    
}
