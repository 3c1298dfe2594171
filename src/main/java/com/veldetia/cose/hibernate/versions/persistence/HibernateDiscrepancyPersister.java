/*
 * Records local and planned discrepancy statuses, stale flags, closed markers and child counters
 * for versioned entities held in a Hibernate EventSource. Changes on the open revision's branch
 * edit a copy of the entity's property values and either queue an EntityUpdateAction in the
 * versioning session's FlushMopUp or generate an insert action. Changes to versions on other
 * branches are gathered into a PropertyUpdateAction queued on the versioning session's direct
 * action queue. The other-branch getters read a value scheduled on the RevisionKey first and fall
 * back to the stored entity value, so reads see queued writes before flush. Local status
 * transitions are reported to the counter calculator as they are scheduled, and parent
 * RevisionKeys cache discrepant child ids, filled once by a full compare.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.hibernate.HibernateDomainManager;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.BranchHibernateEntity;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;
import com.veldetia.cose.model.DiscrepancyCounterCalculationEvent;
import com.veldetia.cose.model.DiscrepancyCounterCalculator;
import com.veldetia.cose.model.DiscrepancyPersister;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatusCounterHandler;
import com.veldetia.cose.model.LocalStatusHolder;
import com.veldetia.cose.model.StaleStatus;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.security.SecurityQueryMode;
import com.veldetia.cose.session.SessionConfiguration;
import com.veldetia.cose.versions.Branch;
import com.veldetia.cose.versions.Revision;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.hibernate.action.EntityUpdateAction;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.Status;
import org.hibernate.event.EventSource;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Keeps no pending state of its own; scheduled changes live on RevisionKeys, the versioning
 * session and the persistence context.
 */
public class HibernateDiscrepancyPersister implements DiscrepancyPersister {

	/**
	 * Supplies persistence-context entries and the entity mode, and is handed to every action this
	 * class builds.
	 */
	private final EventSource session;
	private final SessionConfiguration sessionConfiguration;
	/**
	 * Used only to re-query an object at another revision in regetObjectOfParentBranch.
	 */
	private final HibernateDomainManager domainManager;
	/**
	 * Receives every status transition event; it is told before the new value is applied or
	 * queued.
	 */
	private final HibernateDiscrepancyCounterCalculator counterCalculator;

	public HibernateDiscrepancyPersister(EventSource session, SessionConfiguration sessionConfiguration,
			HibernateDomainManager domainManager, HibernateDiscrepancyCounterCalculator counterCalculator) {
		this.session = session;
		this.sessionConfiguration = sessionConfiguration;
		this.domainManager = domainManager;
		this.counterCalculator = counterCalculator;
	}

	/**
	 * Acts only on an entity the session manages; otherwise the call does nothing. It sets the
	 * entity field, writes the new status and child count into a full property array, then
	 * schedules that array as an in-place update or as an insert.
	 */
	@Override
	public void scheduleThisBranchDiscrepancyChange(VersionedDomainObject domainObject,
			DomainObjectDiscrepancyStatus discrepancyStatus, DiscrepancyProperty property,
			List<LocalStatusHolder> localStatuses, boolean resetStatusCounter,
			String previousPlannedStatusCounter, int discrepantChildCount) {
		
		VersionedHibernateEntity entity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		EntityEntry entry = session.getPersistenceContext().getEntry(entity);

		// A null entry or any status other than MANAGED skips everything below, including the
		// counter event.
		if (entry != null && Status.MANAGED == entry.getStatus()) {
			EntityPersister persister = entry.getPersister();
			
			if(property.equals(DiscrepancyProperty.LOCAL)){
				// Equal statuses send no event and set nothing; the planned branch below likewise
				// sets the field only when it differs.
				if (entity.getLocalDiscrepancyStatus() != discrepancyStatus) {
					DomainObjectDiscrepancyStatus origStatus = entity.getLocalDiscrepancyStatus();
					
					// A NEW object turning CLEAN is reported with CLEAN as its original status, so
					// that transition goes to the calculator as CLEAN to CLEAN.
					if (entity.getLocalDiscrepancyStatus().equals(DomainObjectDiscrepancyStatus.NEW)
							&& discrepancyStatus.equals(DomainObjectDiscrepancyStatus.CLEAN)) {
						origStatus = DomainObjectDiscrepancyStatus.CLEAN;
					}
					counterCalculator.onAddTransitionValues(new DiscrepancyCounterCalculationEvent(
							new DiscrepancyCounterCalculationEvent.DiscrepancyCounterTransitionValue(
							DiscrepancyCounterCalculator.StatusType.LOCAL_DISCREPANCY_STATUS, domainObject,
							entity.getBranch().getObjectId(), origStatus, discrepancyStatus)));
					entity.setLocalDiscrepancyStatus(discrepancyStatus);
				}
			} else if (entity.getPlannedDiscrepancyStatus() != discrepancyStatus) {
				entity.setPlannedDiscrepancyStatus(discrepancyStatus);
			}

			// The copy is sized to the metamodel's property span, giving one slot per mapped
			// property, which the name-to-index lookups below address by position.
			Object[] values = Arrays.copyOf(persister.getPropertyValues(entity, session.getEntityMode()),
					persister.getEntityMetamodel().getPropertySpan());
			
			// LOCAL stores the enum itself; PLANNED stores a String, either the encoded status
			// counter or the enum's name.
			Object discrepancyStatusObj = discrepancyStatus;
			if(property.equals(DiscrepancyProperty.PLANNED)) {
				if(sessionConfiguration.isPlannedDiscrepancyCounterUse()) {
					discrepancyStatusObj = convertDiscrepancyStatusToStatusCounter(domainObject, localStatuses, resetStatusCounter, previousPlannedStatusCounter);
					entity.setPlannedDiscrepancyStatusAsString((String)discrepancyStatusObj);
				} else {
					discrepancyStatusObj = discrepancyStatus.toString();
				}
			}
			
			// setProperty writes into values and returns the slot index, which is later marked
			// dirty; getPropertyIndex only looks the index up.
			int discrepancyIndex = COSEHibernateUtils.setProperty(values, property.getPropertyField(), persister.getPropertyNames(), discrepancyStatusObj);
			int closedIndex = COSEHibernateUtils.getPropertyIndex(values, "closed", persister.getPropertyNames());
			int staleIndex = COSEHibernateUtils.getPropertyIndex(values, "stale", persister.getPropertyNames());
			// The child count goes into the snapshot on every branch, while the entity field
			// itself is set only off the main branch.
			int discrepantChildCountIndex = COSEHibernateUtils.setProperty(values, "discrepantChildCount", persister.getPropertyNames(), discrepantChildCount);
			int staleChildCountIndex = COSEHibernateUtils.getPropertyIndex(values, "staleChildCount", persister.getPropertyNames());

			VersioningSessionImpl versioningSession = (VersioningSessionImpl) entity.getRevisionKey()
					.getVersioningSession();

			// Branches are compared by identity: an existing version on the open revision's branch
			// is updated in place, while a new version or one on another branch gets an insert
			// action.
			if (entity.getBranch() == versioningSession.getOpenRevision().getBranch().getEntity()
					&& !entity.getRevisionKey().isNewVersion()) {
				FlushMopUp mopUp = versioningSession.getFlushMopUp();
				// Without a mop-up nothing is scheduled here, although the entity fields above are
				// already changed.
				if (mopUp != null) {
					// Example: a loaded version of 7 gives an action from version 7 to 8, and
					// lockVersion in values is set to 8 to match.
					Integer version = (Integer) entry.getVersion();
					// closed, stale and staleChildCount are marked dirty with their current
					// snapshot values so the update writes all five columns.
					int[] dirtyProperties = {discrepancyIndex, closedIndex, staleIndex, discrepantChildCountIndex, staleChildCountIndex};

					COSEHibernateUtils.setProperty(values, "lockVersion", persister.getPropertyNames(), version + 1);

					// The RevisionKey is the id, the entry's loaded state is the previous state,
					// and the dirty-collection flag is false.
					EntityUpdateAction updateAction = new EntityUpdateAction(entity.getRevisionKey(), values,
							dirtyProperties, false, entry.getLoadedState(), version,
							version + 1, entity, entry.getRowId(), persister, session);

					mopUp.addToMopUp(entity.getRevisionKey(), updateAction, version + 1, values,
							dirtyProperties);
				}
			} else {
				if(!versioningSession.getOpenRevision().getBranch().isMainBranch()) {
					entity.setDiscrepantChildCount(discrepantChildCount);
				}
				// The insert is built from the same edited values array, so the new row carries
				// the new status and child count.
				HibernateVersioningFlushEntityListener.generateInsertAction(session, entity, entry, values, persister);
			}
			
			if(!versioningSession.getOpenRevision().getBranch().isMainBranch()) {
				entity.setDiscrepantChildCount(discrepantChildCount);
			}
		}

	}

	/**
	 * Handles a version on another branch in two exclusive cases: not loaded in this session
	 * (LOCAL only), or loaded and managed. Both cases queue a PropertyUpdateAction rather than
	 * touching the entity's fields.
	 */
	@Override
	public void scheduleOtherBranchDiscrepancyChange(VersionedDomainObject domainObject,
			DomainObjectDiscrepancyStatus discrepancyStatus, DiscrepancyProperty property,
			VersionedDomainObject localObject, DomainObjectDiscrepancyStatus originalDiscrepancyStatus,
			boolean closeObject, boolean originalClosedValue, StaleStatus staleStatus,
			List<LocalStatusHolder> localStatuses, boolean resetStatusCounter,
			String previousPlannedStatusCounter, int discrepantChildCount, int staleChildCount) {
		VersionedHibernateEntity entityOnOtherBranch = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		EntityEntry entryOnOtherBranch = session.getPersistenceContext().getEntry(entityOnOtherBranch);

		// For an unloaded version the transitions are reported against localObject and the other
		// version's branch id; stale is always reported from NOT_STALE, with a null staleStatus
		// counted as NOT_STALE.
		if (entityOnOtherBranch != null && entryOnOtherBranch == null && property.equals(DiscrepancyProperty.LOCAL)) {
			counterCalculator.onAddTransitionValues(new DiscrepancyCounterCalculationEvent(
					new DiscrepancyCounterCalculationEvent.DiscrepancyCounterTransitionValue(
					DiscrepancyCounterCalculator.StatusType.LOCAL_DISCREPANCY_STATUS, localObject, domainObject
							.getEntity().getBranch().getObjectId(), originalDiscrepancyStatus, discrepancyStatus)));
			counterCalculator.onAddTransitionValues(new DiscrepancyCounterCalculationEvent(
					new DiscrepancyCounterCalculationEvent.DiscrepancyCounterTransitionValue(
					DiscrepancyCounterCalculator.StatusType.STALE_STATUS, localObject, domainObject.getEntity()
							.getBranch().getObjectId(), StaleStatus.NOT_STALE, staleStatus == null ? StaleStatus.NOT_STALE : staleStatus)));
			RevisionKey keyForUpdate = entityOnOtherBranch.getRevisionKey();
			VersioningSessionImpl versioningSession = (VersioningSessionImpl) keyForUpdate.getVersioningSession();

			// This case keys the update on the entity's own RevisionKey, not on a previous one.
			PropertyUpdateAction updateAction = new PropertyUpdateAction(keyForUpdate, entityOnOtherBranch);
			
			Integer originalDiscrepancyChildCount = entityOnOtherBranch.getDiscrepantChildCount();
			// A null stored count always counts as a change; for example stored null and new 0
			// writes 0 with null as the original.
			boolean discrepantChildCountChange = ((originalDiscrepancyChildCount == null)
					|| originalDiscrepancyChildCount.intValue() != discrepantChildCount);

			if (discrepantChildCountChange) {
				updateAction.update("discrepantChildCount", discrepantChildCount, originalDiscrepancyChildCount);
			}
			
			Integer originalDiscrepancyStaleCount= entityOnOtherBranch.getStaleChildCount();
			boolean staleChildCountChange = ((originalDiscrepancyStaleCount== null)
					|| originalDiscrepancyStaleCount.intValue() != staleChildCount);

			if (staleChildCountChange) {
				updateAction.update("staleChildCount", staleChildCount, originalDiscrepancyStaleCount);
			}

			// When neither count differs the status transitions above are still reported but
			// nothing is queued.
			if(discrepantChildCountChange || staleChildCountChange) {
				versioningSession.getDirectActionQueue().addStaticUpdate(updateAction);
			}
		}

		if (entryOnOtherBranch != null && Status.MANAGED == entryOnOtherBranch.getStatus()) {
			boolean discrepantChildCountChange = false;
			boolean staleChildCountChange = false;
			RevisionKey keyForUpdate = entityOnOtherBranch.getRevisionKey();
			EntityPersister persister = entryOnOtherBranch.getPersister();
			
			// When a previous revision key exists, all following updates and flags target it
			// instead of the entity's current key.
			RevisionKey previousRevisionKey = keyForUpdate.getPreviousRevisionKey();
			if (previousRevisionKey != null) {
				keyForUpdate = previousRevisionKey;
			} 

			// Child counts are compared only for LOCAL; a PLANNED call starts with both flags
			// false.
			if (property.equals(DiscrepancyProperty.LOCAL)) {
				discrepantChildCountChange = entityOnOtherBranch.getDiscrepantChildCount() != null ? discrepantChildCount != entityOnOtherBranch.getDiscrepantChildCount() : true;
				staleChildCountChange = entityOnOtherBranch.getStaleChildCount() != null ? staleChildCount != entityOnOtherBranch.getStaleChildCount() : true;
			}
			
			// Together with the check below, both counts become true whenever the flag is set, so
			// even a PLANNED call writes both counts then.
			if(keyForUpdate.getCounterInitialised()) {
				// with the children counters initialised on the key, both child counts are written unless both already changed
				if(!discrepantChildCountChange || !staleChildCountChange) {
					discrepantChildCountChange = true;
					staleChildCountChange = true;
				}
			}

			// Originals for stale, branch and planned status come from the loaded state, i.e. the
			// values as last loaded, not the entity's current fields.
			Object[] values = Arrays.copyOf(entryOnOtherBranch.getLoadedState(), 
					persister.getEntityMetamodel().getPropertySpan());
			// Compared against the caller's original status, not the stored value.
			boolean discrepancyChange = !originalDiscrepancyStatus.equals(discrepancyStatus);
			StaleStatus currentStaleValue = (StaleStatus) COSEHibernateUtils.getProperty(values, "stale", persister.getPropertyNames());
			// A null staleStatus means stale is left as it is.
			boolean staleChange = (staleStatus != null && !staleStatus.equals(currentStaleValue));
			
			// An unchanged status still counts as changed when the planned counter is used, the
			// stored row is on the main branch, and any local status holder has a non-null
			// original differing from its current; the first such holder ends the loop.
			if(!discrepancyChange && localStatuses!= null && sessionConfiguration.isPlannedDiscrepancyCounterUse()) {
				BranchHibernateEntity currentBranchValue = (BranchHibernateEntity) COSEHibernateUtils.getProperty(values, "branch", persister.getPropertyNames());
				if(currentBranchValue.isMainBranch()) {
					for (LocalStatusHolder localStatus : localStatuses) {
						DomainObjectDiscrepancyStatus originalLocalStatus = localStatus.getOriginalStatus();
						DomainObjectDiscrepancyStatus currentLocalStatus = localStatus.getCurrentStatus();
						if(originalLocalStatus != null && (originalLocalStatus != currentLocalStatus)) {
							discrepancyChange = true;
							break;
						}
					}
				}
			}

			// Once any trigger fires, the status property below is always written, even if it
			// equals the original.
			if (discrepancyChange || staleChange || discrepantChildCountChange || staleChildCountChange) {
				VersioningSessionImpl versioningSession = (VersioningSessionImpl) keyForUpdate.getVersioningSession();

				PropertyUpdateAction updateAction = new PropertyUpdateAction(keyForUpdate, 
						entityOnOtherBranch);

				// Stale is written only when domainObject and localObject are different
				// references; its transition is reported only for LOCAL.
				if (staleChange && domainObject != localObject) {
					if (property.equals(DiscrepancyProperty.LOCAL)) {
						counterCalculator.onAddTransitionValues(new DiscrepancyCounterCalculationEvent(
								new DiscrepancyCounterCalculationEvent.DiscrepancyCounterTransitionValue(
								DiscrepancyCounterCalculator.StatusType.STALE_STATUS, localObject, domainObject.getEntity()
										.getBranch().getObjectId(), currentStaleValue, staleStatus)));
					}
					updateAction.update("stale", staleStatus, currentStaleValue);
				}
				
				if (discrepantChildCountChange) {
					// Unlike stale and planned status, the original counts come from the entity's
					// current fields rather than the loaded state.
					Integer originalDiscrepancyChildCount = entityOnOtherBranch.getDiscrepantChildCount();
					updateAction.update("discrepantChildCount", discrepantChildCount, originalDiscrepancyChildCount);
				}

				if (staleChildCountChange) {
					Integer originalDiscrepancyStaleCount= entityOnOtherBranch.getStaleChildCount();
					updateAction.update("staleChildCount", staleChildCount, originalDiscrepancyStaleCount);
				}
				
				// Without counter use the planned value is the enum's name; the original is the
				// planned string from the loaded state.
				String discrepancyStatusObj = discrepancyStatus.toString();
				if(property.equals(DiscrepancyProperty.PLANNED)) {
					if(sessionConfiguration.isPlannedDiscrepancyCounterUse()) {
						discrepancyStatusObj = convertDiscrepancyStatusToStatusCounter(domainObject, localStatuses, resetStatusCounter, previousPlannedStatusCounter);
					}
					String originalPlannedDiscrepancyStatus = (String) COSEHibernateUtils.getProperty(values, "plannedDiscrepancyStatus", persister.getPropertyNames());
					updateAction.update(property.getPropertyField(), discrepancyStatusObj, originalPlannedDiscrepancyStatus);
				} else {
					// The LOCAL transition is reported only on a real change, but the enum value
					// is written either way.
					if (!originalDiscrepancyStatus.equals(discrepancyStatus)) {
						counterCalculator.onAddTransitionValues(new DiscrepancyCounterCalculationEvent(
								new DiscrepancyCounterCalculationEvent.DiscrepancyCounterTransitionValue(
								DiscrepancyCounterCalculator.StatusType.LOCAL_DISCREPANCY_STATUS, localObject,
								domainObject.getEntity().getBranch().getObjectId(), originalDiscrepancyStatus,
								discrepancyStatus)));
					}
					
					updateAction.update(property.getPropertyField(), discrepancyStatus, originalDiscrepancyStatus);
				}

				// Closing stores the key's revision object id over 0, e.g. closed 0 to 42 for
				// revision 42; reopening writes 0 over the current closed value, scheduled or
				// stored.
				if (closeObject) {
					if (!originalClosedValue) {
						updateAction.update("closed", keyForUpdate.getRevision().getObjectId(), 0L);
					}
				} else if (originalClosedValue) {
					updateAction.update("closed", 0L, getOtherBranchClosedValue(domainObject));
				}
				
				// Flags the key so later processing can tell it carries an other-branch
				// discrepancy change.
				keyForUpdate.setOtherBranchDiscrepancyChange(true);
				versioningSession.getDirectActionQueue().addStaticUpdate(updateAction);
			}
		}
	}

	/**
	 * Decodes the stored or scheduled planned string through the counter handler.
	 */
	@Override
	public DomainObjectDiscrepancyStatus getParentBranchVersionPlannedDiscrepancyStatus(VersionedDomainObject domainObject) {
		String asString = getParentBranchVersionPlannedDiscrepancyStatusAsString(domainObject);
		DomainObjectDiscrepancyStatusCounterHandler handler = new DomainObjectDiscrepancyStatusCounterHandler();
		return handler.fromDiscrepancyStatusCounter(asString);
	}
	
	/**
	 * Uses a planned status scheduled on the previous key only when that key is on a different
	 * branch that is the direct parent of the current branch; with no previous key it uses one
	 * scheduled on this key; otherwise it returns the entity's stored string.
	 */
	@Override
	public String getParentBranchVersionPlannedDiscrepancyStatusAsString(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();

		RevisionKey previous = revisionKey.getPreviousRevisionKey();

		if (previous != null) {
			BranchEntity previousBranch = previous.getRevision().getBranch();
			BranchEntity currentBranch = revisionKey.getRevision().getBranch();
			// Both comparisons are by identity; a previous key on an unrelated branch goes
			// straight to the stored value, without consulting this key's schedule.
			if (previousBranch != currentBranch && currentBranch.getParentBranch() == previousBranch) {
				
				PropertyUpdateAction.Values updateToDiscStatus = previous.hasScheduledUpdate("plannedDiscrepancyStatus");
				String plannedStatus = null;
				if(updateToDiscStatus != null) {
					plannedStatus = (String) updateToDiscStatus.getNewValue();
				}
	
				if (plannedStatus != null)
					return plannedStatus;
			}
		} else {
			PropertyUpdateAction.Values updateToDiscStatus = revisionKey.hasScheduledUpdate("plannedDiscrepancyStatus");
			String plannedStatus = null;
			if(updateToDiscStatus != null) {
				plannedStatus = (String) updateToDiscStatus.getNewValue();
			}
			if (plannedStatus != null)
				return plannedStatus;
		}

		return domainObject.getEntity().getPlannedDiscrepancyStatusAsString();
	}

	/**
	 * A local status scheduled on the key wins; a null scheduled value falls back to the object's
	 * own status.
	 */
	@Override
	public DomainObjectDiscrepancyStatus getOtherBranchLocalDiscrepancyStatus(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();

		PropertyUpdateAction.Values updateToDiscStatus = revisionKey.hasScheduledUpdate("localDiscrepancyStatus");

		DomainObjectDiscrepancyStatus scheduledUpdate = (DomainObjectDiscrepancyStatus) (updateToDiscStatus == null ? null
				: updateToDiscStatus.getNewValue());

		return scheduledUpdate != null ? scheduledUpdate : domainObject.getLocalDiscrepancyStatus();
	}

	/**
	 * A scheduled stale value wins over the object's stored stale status.
	 */
	@Override
	public StaleStatus getOtherBranchStaleStatus(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();

		PropertyUpdateAction.Values updateToStatus = revisionKey.hasScheduledUpdate("stale");

		StaleStatus scheduledUpdate = (StaleStatus) (updateToStatus == null ? null : updateToStatus.getNewValue());

		return scheduledUpdate != null ? scheduledUpdate : domainObject.getStaleStatus();
	}

	/**
	 * A nonzero closed value means closed and 0 means open, matching the values written in
	 * scheduleOtherBranchDiscrepancyChange.
	 */
	@Override
	public boolean getOtherBranchClosedStatus(VersionedDomainObject domainObject) {
		Long closedValue = getOtherBranchClosedValue(domainObject);

		return (closedValue != 0);
	}

	/**
	 * Returns the scheduled Long when present, else the entity's stored closed value.
	 */
	@Override
	public long getOtherBranchClosedValue(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();

		PropertyUpdateAction.Values updateToStatus = revisionKey.hasScheduledUpdate("closed");

		Long scheduledUpdate = (Long) (updateToStatus == null ? null : updateToStatus.getNewValue());

		return scheduledUpdate != null ? scheduledUpdate : domainObject.getEntity().getClosed();
	}

	/**
	 * Fills the key's locally discrepant child set once by a full compare; later add and clear
	 * calls edit that cached set.
	 */
	private void initialiseLocallyDiscrepancyChildren(VersionedDomainObject parentObject,
			RevisionKey parentRevisionKey) {
		if (!parentRevisionKey.isLocallyDiscrepantChildrenInitialised()) {
			parentRevisionKey.initialiseLocallyDiscrepancyChildren(collectDiscrepantChildrenIds(
					parentObject, DiscrepancyProperty.LOCAL));
		}
	}

	/**
	 * Returns true when no locally discrepant child remains after removing this child; removing an
	 * id that is not present leaves the set as it was.
	 */
	@Override
	public boolean clearLocalChildDiscrepancy(VersionedDomainObject childObject,
			VersionedDomainObject parentObject) {
		VersionedHibernateEntity versionedParentEntity = COSEHibernateUtils.validateVersionedHibernateEntity(parentObject);
		RevisionKey parentRevisionKey = versionedParentEntity.getRevisionKey();

		initialiseLocallyDiscrepancyChildren(parentObject, parentRevisionKey);
		parentRevisionKey.getLocallyDiscrepantChildren().remove(childObject.getEntity().getObjectId());

		return parentRevisionKey.getLocallyDiscrepantChildren().isEmpty();
	}

	/**
	 * Adds the child's object id to the parent key's cached set after ensuring it is filled.
	 */
	@Override
	public void addLocalChildDiscrepancy(VersionedDomainObject childObject,
			VersionedDomainObject parentObject) {
		VersionedHibernateEntity versionedParentEntity = COSEHibernateUtils.validateVersionedHibernateEntity(parentObject);
		RevisionKey parentRevisionKey = versionedParentEntity.getRevisionKey();

		initialiseLocallyDiscrepancyChildren(parentObject, parentRevisionKey);
		parentRevisionKey.getLocallyDiscrepantChildren().add(childObject.getEntity().getObjectId());
	}


	/**
	 * Same lazy, fill-once rule as the local set, for planned discrepancy.
	 */
	private void initialisePlannedDiscrepancyChildren(VersionedDomainObject parentObject,
			RevisionKey parentRevisionKey) {
		if (!parentRevisionKey.isPlannedDiscrepantChildrenInitialised()) {
			parentRevisionKey.initialisePlannedDiscrepancyChildren(collectDiscrepantChildrenIds(
					parentObject, DiscrepancyProperty.PLANNED));
		}
	}

	/**
	 * Returns true when the parent's planned discrepant set is empty after removing this child.
	 */
	@Override
	public boolean clearPlannedChildDiscrepancy(VersionedDomainObject childObject,
			VersionedDomainObject parentObject) {
		VersionedHibernateEntity versionedParentEntity = COSEHibernateUtils.validateVersionedHibernateEntity(parentObject);
		RevisionKey parentRevisionKey = versionedParentEntity.getRevisionKey();

		initialisePlannedDiscrepancyChildren(parentObject, parentRevisionKey);
		parentRevisionKey.getPlannedDiscrepantChildren().remove(childObject.getEntity().getObjectId());

		return parentRevisionKey.getPlannedDiscrepantChildren().isEmpty();
	}

	/**
	 * Adds the child's object id to the parent key's planned set after ensuring it is filled.
	 */
	@Override
	public void addPlannedChildDiscrepancy(VersionedDomainObject childObject,
			VersionedDomainObject parentObject) {
		VersionedHibernateEntity versionedParentEntity = COSEHibernateUtils.validateVersionedHibernateEntity(parentObject);
		RevisionKey parentRevisionKey = versionedParentEntity.getRevisionKey();

		initialisePlannedDiscrepancyChildren(parentObject, parentRevisionKey);
		parentRevisionKey.getPlannedDiscrepantChildren().add(childObject.getEntity().getObjectId());
	}

	/**
	 * Builds a new helper on each call from the session's discrepancy mode and initialized-set
	 * flag, passing the subject entity as both of its entity arguments.
	 */
	@Override
	public Set<Long> collectDiscrepantChildrenIds(VersionedDomainObject domainObject,
			DiscrepancyProperty propertyToCollect) {
		VersionedHibernateEntity subjectEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);

		return new FullCompareDiscrepancyHelper(session, sessionConfiguration.getDiscrepancyMode(),
				sessionConfiguration.isDiscrepancyUseInitializedSetEnabled(),
				subjectEntity, subjectEntity).collectDiscrepantChildrenIds(propertyToCollect);
	}
	
	/**
	 * The base string is the stored planned string, replaced by previousPlannedStatusCounter when
	 * non-null, and by an empty string when resetStatusCounter is set, so reset wins over both;
	 * the handler then merges the local statuses into it.
	 */
	private String convertDiscrepancyStatusToStatusCounter(VersionedDomainObject domainObject, List<LocalStatusHolder> localStatuses, boolean resetStatusCounter, String previousPlannedStatusCounter) {
		DomainObjectDiscrepancyStatusCounterHandler handler = new DomainObjectDiscrepancyStatusCounterHandler();
		String status = domainObject.getEntity().getPlannedDiscrepancyStatusAsString();
		if(previousPlannedStatusCounter != null) {
			status = previousPlannedStatusCounter;
		}
		if(resetStatusCounter) {
			status = "";
		}
		
		return handler.toDiscrepancyStatusCounter(status, localStatuses);
	}

	/**
	 * Returns version unchanged unless the initialized-set option is enabled and both objects
	 * share the same querying branch by identity; otherwise reloads it by id at its branch's
	 * starting revision, or its own revision if the branch has none.
	 */
	@Override
	public <T extends VersionedDomainObject> T regetObjectOfParentBranch(T version, T possibleCopy) {
		
		T foundVersion = null;
		boolean reget = false;
		VersionedHibernateEntity versionEntity = (VersionedHibernateEntity) version.getEntity();
		VersionedHibernateEntity possibleCopyEntity = (VersionedHibernateEntity) possibleCopy.getEntity();
		
		// The flag is read from the version's own versioning session configuration, not from this
		// persister's sessionConfiguration.
		if(!(versionEntity).getRevisionKey().getVersioningSession().getSessionConfiguration().isDiscrepancyUseInitializedSetEnabled()) {
           return version;
        }
		
		if(versionEntity.getRevisionKey().getQueryingBranch() == possibleCopyEntity.getRevisionKey().getQueryingBranch()){
			reget = true;
		}
		
		if (reget) {
			Revision revision = version.getRevision();
			if (revision.getBranch().getStartingRevision() != null)
				revision = revision.getBranch().getStartingRevision();

			Revision origRevision = domainManager.getQueryingRevision();
			Branch origBranch = domainManager.getQueryingBranch();
			SecurityQueryMode origQueryMode = domainManager.getSecurityManager().getQueryMode();
			// Reads in RETURN_UNREADABLE mode; the finally block restores the querying revision,
			// branch and query mode even when findById throws.
			try {
				domainManager.setQueryingRevision(revision);
				domainManager.getSecurityManager().setQueryMode(SecurityQueryMode.RETURN_UNREADABLE);
				foundVersion = domainManager.findById((Class<T>)version.getClass(), version.getObjectId());
			} finally {
				domainManager.setQueryingRevision(origRevision);
				domainManager.setQueryingBranch(origBranch);
				domainManager.getSecurityManager().setQueryMode(origQueryMode);
			}						
		} else {
			foundVersion = version;
		}
	
		return foundVersion;
	}

	/**
	 * A scheduled discrepant child count wins; otherwise the entity's stored count, which may be
	 * null.
	 */
	@Override
	public Integer getOtherBranchDiscrepantChildCount(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();

		PropertyUpdateAction.Values updateToStatus = revisionKey.hasScheduledUpdate("discrepantChildCount");

		Integer scheduledUpdate = (Integer) (updateToStatus == null ? null : updateToStatus.getNewValue());

		return scheduledUpdate != null ? scheduledUpdate : versionedHibernateEntity.getDiscrepantChildCount();
	}

	/**
	 * A scheduled stale child count wins; otherwise the entity's stored count, which may be null.
	 */
	@Override
	public Integer getOtherBranchStaleChildCount(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();

		PropertyUpdateAction.Values updateToStatus = revisionKey.hasScheduledUpdate("staleChildCount");

		Integer scheduledUpdate = (Integer) (updateToStatus == null ? null : updateToStatus.getNewValue());

		return scheduledUpdate != null ? scheduledUpdate : versionedHibernateEntity.getStaleChildCount();
	}

	/**
	 * Returns the set held by the key itself, so changes to it are seen by the key.
	 */
	@Override
	public Set<InventoryEntity> getOtherBranchCompositionParents(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();
		return revisionKey.getParentVersionedHibernateEntities();
	}

	/**
	 * The map is shared by the versioning session and keyed as object id, a bar, then branch id,
	 * e.g. "15|3"; an absent key reads as false.
	 */
	@Override
	public boolean getOtherIsCountEscalatedBefore(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();
		Boolean instanceInMap = revisionKey.getVersioningSession().getIsCountEscalatedBeforeMap().get(
				domainObject.getObjectId() + "|" + domainObject.getBranch().getObjectId());
		return instanceInMap != null ? instanceInMap : false;
	}

	/**
	 * Only ever records true here; nothing in this class clears the entry.
	 */
	@Override
	public void updateOtherIsCountEscalatedBefore(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();
		revisionKey.getVersioningSession().getIsCountEscalatedBeforeMap().put(
				(domainObject.getObjectId() + "|" + domainObject.getBranch().getObjectId()), true);
		
	}

	/**
	 * Reports the same key flag that, in scheduleOtherBranchDiscrepancyChange, forces both child
	 * counts to be written.
	 */
	@Override
	public boolean getOtherBranchIsCounterInitiazed(VersionedDomainObject domainObject) {
		VersionedHibernateEntity versionedHibernateEntity = COSEHibernateUtils.validateVersionedHibernateEntity(domainObject);
		RevisionKey revisionKey = versionedHibernateEntity.getRevisionKey();
		return revisionKey.getCounterInitialised();
	}
}
