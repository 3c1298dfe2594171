package com.veldetia.cose.hibernate;

import com.veldetia.cose.exceptions.TransactionException;
import com.veldetia.cose.session.DomainTransaction;

import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;

import org.hibernate.Transaction;
import org.hibernate.transaction.CMTTransaction;

/**
 * Hibernate implementation for the {@link DomainTransaction}.
 */
class HibernateDomainTransaction implements DomainTransaction {

    private final Transaction entityTransaction;
    private final HibernateDomainManager domainManager;

    /**
     * A constructor that wraps the given Hibernate transaction and uses the given
     * domain manager to perform the work.
     *
     * @param domainManager the domain manager to operate on.
     * @param entityTransaction The Hibernate transaction that performs the actual work.
     */
    HibernateDomainTransaction(HibernateDomainManager domainManager, Transaction entityTransaction) {
        this.entityTransaction = entityTransaction;
        this.domainManager = domainManager;
    }

    public void begin() {
        entityTransaction.begin();
        // Opened only after begin succeeds, so a failed begin leaves no open revision.
        domainManager.openRevision();
    }

    public void commit() throws TransactionException {
        try {
            entityTransaction.commit();
            // The domain manager is closed only after a successful commit.
            domainManager.close();
        } catch (RollbackException ex) {
            throw new TransactionException(ex);
        } catch (org.hibernate.TransactionException ex) {
            // A failure after the transaction has already ended is rethrown unwrapped. While it is
            // still active, the flushed work is rolled back first, and if that rollback fails its
            // exception replaces this one.
            if (!entityTransaction.isActive()) {
                throw ex;
            }
            // stopped before the database commit (e.g. the commit-time direct action queue failed): undo the flushed work
            rollback();
            throw new TransactionException(ex);
        }
    }

    public void rollback() throws TransactionException {
        try {
            entityTransaction.rollback();
            // Only PersistenceException is wrapped. If the rollback throws, close is skipped.
            domainManager.close();

        } catch (PersistenceException ex) {
            throw new TransactionException(ex);
        }
    }

    public boolean isActive() throws TransactionException {
        try {
            return entityTransaction.isActive();
        } catch (PersistenceException ex) {
            throw new TransactionException(ex);
        }
    }

    public boolean isContainerManaged() {
        return entityTransaction instanceof CMTTransaction;
    }

}
