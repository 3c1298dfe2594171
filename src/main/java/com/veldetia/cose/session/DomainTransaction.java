package com.veldetia.cose.session;

import com.veldetia.cose.exceptions.TransactionException;

/**
 * A transaction begins, then ends with commit or rollback. commit, rollback and isActive throw
 * TransactionException once an operation has already been performed on it.
 */
public interface DomainTransaction {

	/**
	 * Start the transaction
	 */
	public void begin();

	/**
	 * Commit the transaction. This implicitly commits any changes held.
	 * 
	 * @throws TransactionException
	 *             if an operation has already been performed on this
	 *             transaction
	 */
	public void commit() throws TransactionException;

	/**
	 * Rollback the transaction; this assumes that the transaction has not been
	 * committed.
	 * 
	 * @throws TransactionException
	 *             if an operation has already been performed on this
	 *             transaction
	 */
	public void rollback() throws TransactionException;

	/**
	 * 
	 * Returns true if under an active transaction.
	 * 
	 * @return true if transaction is active and false otherwise
	 * @throws TransactionException
	 *             if an operation has already been performed on this
	 *             transaction
	 */
	public boolean isActive() throws TransactionException;

	/**
	 * 
	 * Returns true if the underlying container manages the transaction
	 * 
	 * @return true if opened within a container managed session, and false
	 *         otherwise
	 */
	public boolean isContainerManaged();

}
