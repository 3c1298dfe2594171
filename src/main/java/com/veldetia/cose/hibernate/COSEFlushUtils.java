/*
 * Static helpers run around Hibernate flush events to prepare versioned and unversioned entities
 * before the flush and to reset per-flush markers after it. Each helper takes an array snapshot of
 * the session's persistence context entity entries. Versioning work is delegated to the versioning
 * session, reached through the revision key of a versioned entity. Changes made by that versioning
 * work are persisted, queued or cleared in the same session. flushEverythingToExecutions persists
 * transient dependencies or LOBs before orphan deletion, and postFlush resets revision key flags
 * once writing is done.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.VersioningSession;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;
import com.veldetia.cose.hibernate.versions.persistence.FlushMopUp;
import com.veldetia.cose.hibernate.versions.persistence.HibernateDiscrepancyWorkerProvider;
import com.veldetia.cose.hibernate.versions.persistence.HibernateVersioningFlushEntityListener;
import com.veldetia.cose.model.DiscrepancyManager;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.VersionedDomainObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.hibernate.FlushMode;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.AbstractEvent;
import org.hibernate.event.EventSource;
import org.hibernate.event.FlushEvent;
import org.hibernate.util.IdentityMap;

/**
 * Raw types are needed because the Map.Entry arrays returned by IdentityMap.concurrentEntries
 * carry no generic parameters.
 */
@SuppressWarnings("rawtypes")
public class COSEFlushUtils {

	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private COSEFlushUtils() {
	}

	/**
	 * After a flush, only the revision key flags are reset, so the next flush starts without stale
	 * new-version or deleted back-reference state.
	 */
	public static void postFlush(final SessionImplementor session) {
		clearRevisionKeyFlags(session);
	}

	/**
	 * The order matters: dependencies and LOBs are persisted first, then orphans are deleted using
	 * the cascade option read from the realm.
	 */
	public static void flushEverythingToExecutions(final FlushEvent event, final boolean versioningEnabled, COSERealm realm) {
		checkForLobs(event, versioningEnabled);
		COSEHibernateUtils.deleteOrphans(event.getSession(), COSEHibernateUtils.isCascadeDeleteIgnoreOptionalParentOrphans(realm));
	}

	/**
	 * Does nothing when versioning is off. Otherwise it stops at the first versioned entity whose
	 * versioning session is a VersioningSessionImpl, so at most one FlushMopUp is cleared per
	 * call.
	 */
	public static void clearLateAmendments(final AbstractEvent event, final boolean versioningEnabled) {
		if (versioningEnabled) {
			// concurrentEntries returns an array copy, so the loop is not disturbed if the
			// persistence context changes while iterating.
			final Entry[] list = IdentityMap.concurrentEntries(event.getSession().getPersistenceContext()
					.getEntityEntries());
			for (final Entry me : list) {
				if (me.getKey() instanceof VersionedHibernateEntity) {
					final VersionedHibernateEntity entity = (VersionedHibernateEntity) me.getKey();
					final VersioningSession versioningSession = entity.getRevisionKey().getVersioningSession();
					if (versioningSession != null && versioningSession instanceof VersioningSessionImpl) {
						((VersioningSessionImpl) versioningSession).getFlushMopUp().clearLateAmendments();
						break;
					}
				}
			}
		}
	}

	/**
	 * Collects the domain object of every versioned entity in the context into one batch for the
	 * branch manager. The branch manager used is the one from the last versioned entity seen.
	 */
	public static void prepareGetOpenVersionsBatch(final AbstractEvent event) {
		VersioningSession versioningSession = null;
		final List<VersionedDomainObject> batchOpenVersions = new ArrayList<VersionedDomainObject>();

		final Entry[] list = IdentityMap.concurrentEntries(event.getSession().getPersistenceContext()
				.getEntityEntries());
		for (final Entry me : list) {
			if (me.getKey() instanceof VersionedHibernateEntity) {
				final VersionedHibernateEntity entity = (VersionedHibernateEntity) me.getKey();
				versioningSession = entity.getRevisionKey().getVersioningSession();
				batchOpenVersions.add(entity.getDomainObject());
			}
		}

		// Stays null when the context holds no versioned entity, in which case no batch is
		// submitted.
		if (versioningSession != null) {
			versioningSession.getBranchManager().addBatchOpenVersions(batchOpenVersions);
		}
	}

	/**
	 * Chooses a versioning session, runs discrepancy calculation for composite parents of its
	 * delayed versions, and queues the objects found as starting objects for the flush entity
	 * listener.
	 */
	public static void calculateDiscrepanciesForDelayedVersions(final AbstractEvent event) {
		VersioningSession versioningSession = null;
		final Entry[] list = IdentityMap.concurrentEntries(event.getSession().getPersistenceContext()
				.getEntityEntries());
		for (final Entry me : list) {
			if (me.getKey() instanceof VersionedHibernateEntity) {
				final VersionedHibernateEntity hibernateEntity = (VersionedHibernateEntity) me.getKey();
				versioningSession = hibernateEntity.getRevisionKey().getVersioningSession();
				// Stops at the first entity whose domain object revision equals its session's open
				// revision. If none matches, the session of the last versioned entity seen is
				// used.
				if (versioningSession != null
						&& versioningSession.getOpenRevision().equals(hibernateEntity.getDomainObject().getRevision())) {
					break;
				}
			}
		}

		// Nothing to calculate when no versioned entity was found or no versions were delayed.
		if (versioningSession != null && !versioningSession.getDelayedVersionsForDiscrepanciesCalculation().isEmpty()) {
			// To find parents of composites that are delayed versions
			final Set<DomainObject> startingObjects = new HashSet<DomainObject>();
			// The worker operates on this event's session and domain manager, so lookups during
			// the calculation use the same persistence context.
			final HibernateDiscrepancyWorkerProvider worker = new HibernateDiscrepancyWorkerProvider(event.getSession(),
					(HibernateDomainManager) versioningSession.getDomainManager(), versioningSession
							.getSessionConfiguration());
			DiscrepancyManager discrepancyManager = new DiscrepancyManager(versioningSession.getBranchManager(), worker,
					versioningSession.getSessionConfiguration(), versioningSession.getOpenRevision(), versioningSession
							.getDelayedVersionsForDiscrepanciesCalculation());
			// The persistence context is marked as flushing for the whole calculation and the
			// queuing of starting objects.
			event.getSession().getPersistenceContext().setFlushing(true);
			// This prevents currently flushing to happen until this is finished
			final FlushMode previousFlushMode = event.getSession().getFlushMode();
			try {
				// COMMIT mode stops queries issued during the calculation from auto-flushing the
				// session. The previous mode is restored in the finally block even if the
				// calculation throws.
				event.getSession().setFlushMode(FlushMode.COMMIT);
				discrepancyManager.calculateDiscrepanciesForCompositeParentsOfDelayedVersions(versioningSession
						.getDelayedVersionsForDiscrepanciesCalculation(), startingObjects);
			} finally {
				event.getSession().setFlushMode(previousFlushMode);
			}
			// Objects added to startingObjects by the calculation are handed to the flush entity
			// listener after the flush mode is restored and before the flushing marker is cleared.
			HibernateVersioningFlushEntityListener.addStartingObjects(startingObjects, event.getSession());
			event.getSession().getPersistenceContext().setFlushing(false);
		}

	}

	/**
	 * With versioning on, it finds the FlushMopUp of the first RevisionHibernateEntity or
	 * VersionedHibernateEntity with a VersioningSessionImpl and lets it persist transient
	 * dependencies. With versioning off, it persists each unsaved HibernateLob held directly in
	 * the context or as an inner entity of a HibernateEntity.
	 */
	public static void checkForLobs(final AbstractEvent event, final boolean versioningEnabled) {
		if (versioningEnabled) {
			final EventSource source = event.getSession();
			// Don't need to do anything if nothing has been persisted
			if (!source.getPersistenceContext().getEntityEntries().isEmpty()) {
				FlushMopUp flushMopUp = null;
				final Entry[] list = IdentityMap.concurrentEntries(source.getPersistenceContext().getEntityEntries());
				for (final Entry me : list) {
					final Object entity = me.getKey();
					if (entity instanceof RevisionHibernateEntity) {
						final VersioningSession versioningSession = ((RevisionHibernateEntity) entity).getVersioningSession();
						if (versioningSession != null && versioningSession instanceof VersioningSessionImpl) {
							flushMopUp = ((VersioningSessionImpl) versioningSession).getFlushMopUp();
						}
					} else if (entity instanceof VersionedHibernateEntity) {
						final VersioningSession versioningSession = ((VersionedHibernateEntity) entity).getRevisionKey()
								.getVersioningSession();
						if (versioningSession != null && versioningSession instanceof VersioningSessionImpl) {
							flushMopUp = ((VersioningSessionImpl) versioningSession).getFlushMopUp();
						}
					}
					// The first FlushMopUp found ends the search; later entries are not examined.
					if (flushMopUp != null) {
						break;
					}
				}
				if (flushMopUp != null) {
					flushMopUp.persistTransientDependencies(event.getSession());
				}
			}
		} else {
			final EventSource source = event.getSession();
			// Don't need to do anything if nothing has been persisted
			if (!source.getPersistenceContext().getEntityEntries().isEmpty()) {
				final Entry[] list = IdentityMap.concurrentEntries(source.getPersistenceContext().getEntityEntries());
				for (final Entry me : list) {
					final Object entity = me.getKey();
					// The two checks are independent, so an object that is both a HibernateLob and
					// a HibernateEntity is checked itself and through its inner entities.
					if (entity instanceof HibernateLob) {
						checkAndPersistLob((HibernateLob) entity, source);
					}
					if (entity instanceof HibernateEntity) {
						final HibernateEntity hibernateEntity = (HibernateEntity) entity;
						for (final CoseEntity ce : hibernateEntity.getInnerEntities()) {
							if (ce instanceof HibernateLob) {
								checkAndPersistLob((HibernateLob) ce, source);
							}
						}
					}

				}
			}

		}
	}

	/**
	 * Looks at the EntityEntry id rather than the entity. Only entries keyed by a RevisionKey are
	 * changed: new-version is set to false and the deleted back-referenced objects are emptied.
	 */
	public static void clearRevisionKeyFlags(final SessionImplementor session) {
		// Don't need to do anything if nothing has been persisted
		if (!session.getPersistenceContext().getEntityEntries().isEmpty()) {
			Entry[] mapEntries = IdentityMap.concurrentEntries(session.getPersistenceContext().getEntityEntries());
			for (Entry mapEntry : mapEntries) {
				EntityEntry entry = (EntityEntry) mapEntry.getValue();
				final Object id = entry.getId();
				if (id instanceof RevisionKey) {
					if (((RevisionKey) id).isNewVersion()) {
						((RevisionKey) id).setNewVersion(false);
					}
					((RevisionKey) id).getDeletedBackReferencedObjects().clear();
				}
			}
		}
	}

	private static void checkAndPersistLob(HibernateLob hibernateLob, EventSource session) {
		// An object id of zero or below counts as not yet saved. For example, id 0 is persisted
		// and id 17 is left alone.
		if (hibernateLob.getObjectId() <= 0) {
			session.persist(hibernateLob);
		}
	}
}
