/*
 * Serves as the VersioningSession when versioning does not apply, and reports itself as
 * unversioned. Revision, branch and discrepancy hooks do nothing. Methods that must return a
 * revision, revision entity, branch, branch manager or lock throw COSERuntimeException, and query
 * hooks pass entities through unchanged. Its only state is the HibernateDomainManager, which
 * supplies the session configuration and is returned as the domain manager.
 */
package com.veldetia.cose.hibernate.versions;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.model.CompositeVersions;
import com.veldetia.cose.session.DomainManager;
import com.veldetia.cose.session.SessionConfiguration;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.BranchManager;
import com.veldetia.cose.versions.Lock;
import com.veldetia.cose.versions.Revision;

import java.util.Map;

/**
 * VersioningSession to use when versioning is disabled, or before the first
 * transaction.
 * 
 * 
 */
public class UnversionedSession implements VersioningSession
{
	private final HibernateDomainManager domainManager;

	public UnversionedSession(	HibernateDomainManager domainManager)
	{
		this.domainManager = domainManager;
	}

	@Override
	public boolean isVersioned()
	{
		// Callers can check this, or hasOpenRevision, before using the methods below that throw.
		return false;
	}
	
	@Override
	public void associateVersioningSession(InventoryEntity entity)
	{
		// do nothing
	}

	@Override
	public void ensureRevision(InventoryEntity entity)
	{
		// do nothing
	}

	@Override
	public void persistRevision()
	{
		// do nothing
	}

	@Override
	public Revision getOpenRevision()
	{
		// Throws instead of returning null; hasOpenRevision returns false, so callers can avoid
		// reaching this.
		throw new COSERuntimeException("No open Revision found - versioning not enabled, or transaction not started");
	}

	@Override
	public boolean hasOpenRevision()
	{
		return false;
	}

	@Override
	public void createRevision()
	{
		// do nothing
	}

	@Override
	public Branch createBranch()
	{
		throw new COSERuntimeException(
			"Cannot create Branch - versioning not enabled, or transaction not started");
	}

	@Override
	public void persistenceBranchChanging(Branch persistenceBranch)
	{
		// do nothing
	}

	@Override
	public InventoryEntity addQueryingBranchOrRevision(InventoryEntity entity)
	{
		// Returns the same entity with no branch or revision filter added, so queries see the data
		// as unversioned.
		return entity;
	}

	@Override
	public InventoryEntity addQueryingBranchOrRevision(InventoryEntity entity, boolean allOpenBranches)
	{
		// allOpenBranches has no effect here because no branch filter is ever added.
		return entity;
	}
	@Override
	public void addPersistenceBranch(InventoryEntity entity)
	{
		// do nothing
	}

	@Override
	public BranchManager getBranchManager()
	{
		throw new COSERuntimeException(
			"Cannot create BranchManager - versioning not enabled, or transaction not started");
	}

	@Override
	public void clear()
	{
		// do nothing
	}

	@Override
	public Lock createLock(Branch branch)
	{
		throw new COSERuntimeException(
			"Cannot create Lock - versioning not enabled, or transaction not started");
	}
	
	@Override
	public RevisionHibernateEntity getRevisionEntity()
	{
		throw new COSERuntimeException("No Revision Entity found - versioning not enabled, or transaction not started");
	}

	@Override
	public boolean isAllowBatching() 
	{
		// Batching is always reported as allowed; setAllowBatching ignores its argument, so this
		// never changes.
		return true;
	}

	@Override
	public void setAllowBatching(boolean allowBatching)
	{
		// do nothing
	}

	@Override
	public SessionConfiguration getSessionConfiguration()
	{
		return domainManager.getSessionConfiguration();
	}

	@Override
	public Map<String, CompositeVersions> getDelayedVersionsForDiscrepanciesCalculation()
	{
		// Returns null rather than an empty map, so callers must check for null before iterating.
		return null;
	}

	@Override
	public DomainManager getDomainManager()
	{
		return domainManager;
	}
	
	@Override
	public void initializeDiscrepancyStatus(InventoryEntity entity)
	{
	}

	@Override
	public Map<String, Boolean> getIsCountEscalatedBeforeMap() {
		// Also null rather than an empty map, and the setter below does not store anything it is
		// given.
		return null;
	}

	@Override
	public void setIsCountEscalatedBeforeMap(Map<String, Boolean> isCountEscalatedBeforeMap) 
	{
		//DUMMY
	}
}
