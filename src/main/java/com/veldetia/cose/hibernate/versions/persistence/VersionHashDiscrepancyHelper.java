/*
 * Compares two versions of a versioned entity and classifies their difference as a discrepancy
 * status. compareHash builds an EntityState for each, requires equal value counts, settles
 * deletion cases first, and otherwise compares stored version hashes. A hash is read from a
 * pending update in the session's direct action queue or from the state's values; when none
 * exists, initHash computes it and queues updates that store it with its collection hashes.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.VersioningSession;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;
import com.veldetia.cose.model.DiscrepancyVersionHashEvent;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.versions.DiscrepancyMode;

import java.text.MessageFormat;
import java.util.Map;

import org.hibernate.event.EventSource;

public class VersionHashDiscrepancyHelper {
    /**
     * Both deleted gives CLEAN, only the subject deleted gives DELETED, only the target deleted
     * gives REINSTATE; otherwise equal hashes give CLEAN and different ones CHANGED.
     */
    public static DomainObjectDiscrepancyStatus compareHash(final EventSource session, final DiscrepancyMode discrepancyMode, VersionedHibernateEntity subjectEntity, VersionedHibernateEntity targetEntity) {

        EntityState subjectState = new EntityState(session, subjectEntity, null);
        EntityState targetState = new EntityState(session, targetEntity, subjectEntity);
        // The two states must have value arrays of equal length, else COSERuntimeException is
        // thrown.
        validateStates(subjectState, targetState);

        PreHashResult preHashResult = preHashCheck(subjectState, targetState);

        if (preHashResult.equals(PreHashResult.BOTH_DELETED)) {
            return DomainObjectDiscrepancyStatus.CLEAN;
        }
        if (preHashResult.equals(PreHashResult.DELETED)) {
            return DomainObjectDiscrepancyStatus.DELETED;
        }
        if (preHashResult.equals(PreHashResult.REINSTATED)) {
            return DomainObjectDiscrepancyStatus.REINSTATE;
        }

        Long subjectHash = getExistingHash(subjectState);
        Long targetHash = getExistingHash(targetState);

        // A missing hash is computed now; initHash also queues its storage, so a later
        // getExistingHash finds it as a pending update.
        if (subjectHash == null) {
            subjectHash = initHash(session, subjectEntity);
        }
        if (targetHash == null) {
            targetHash = initHash(session, targetEntity);
        }

        // Compares primitive values, so two distinct Long objects holding the same number count as
        // equal.
        return subjectHash.longValue() == targetHash.longValue() ? DomainObjectDiscrepancyStatus.CLEAN : DomainObjectDiscrepancyStatus.CHANGED;
    }
    
    /**
     * Runs the hash calculator on the domain object, then queues one update setting versionHash
     * and versionHUR to the hash and the current revision's object id.
     */
    private static Long initHash(EventSource session, VersionedHibernateEntity entity) {
        VersioningSession versioningSession = entity.getRevisionKey().getVersioningSession();
        DiscrepancyVersionHashEvent hashEvent = new DiscrepancyVersionHashEvent(entity.getDomainObject(), null, null);
        HibernateVersionHashCalculator calculator = new HibernateVersionHashCalculator(session, versioningSession.getSessionConfiguration());
        calculator.onCalculate(hashEvent);
        PropertyUpdateAction updateAction = new PropertyUpdateAction(entity.getRevisionKey(), entity);
        updateAction.update("versionHash", hashEvent.getHashResult(), null);
		updateAction.update("versionHUR", entity.getRevisionKey().getRevision().getObjectId(), null);
		// Each changed collection hash is stored under the relation hash and HUR property names
		// that the entity metadata maps to that collection key.
		for (Map.Entry<String, Long> collectionChange : hashEvent.getCollectionHashChanges().entrySet()) {
			String hashProperty = entity.getEntityMetaData().getRelationHashProperties().get(collectionChange.getKey());
			String hurProperty = entity.getEntityMetaData().getRelationHURProperties().get(collectionChange.getKey());
			updateAction.update(hashProperty, collectionChange.getValue(), null);
			updateAction.update(hurProperty, entity.getRevisionKey().getRevision().getObjectId(), null);
		}
        ((VersioningSessionImpl) versioningSession).getDirectActionQueue().addUpdate(updateAction);
        return hashEvent.getHashResult();
    }

    /**
     * A queued non-null versionHash update wins unless the state uses loaded state; e.g. queued 42
     * with isUseLoadedState false returns 42, otherwise versionHash is read from the state's
     * values.
     */
    private static Long getExistingHash(EntityState state) {
        Long hash = null;
    	PropertyUpdateAction.Values updateToHash = ((VersioningSessionImpl) state.getEntity().getRevisionKey().getVersioningSession()).getDirectActionQueue().hasUpdate(state.getEntity().getRevisionKey(), "versionHash");
        if (updateToHash != null) {
        	hash = (Long) updateToHash.getNewValue();
        }
        return hash != null && !state.isUseLoadedState() ? hash : ((Long) COSEHibernateUtils.getProperty(state.getValues(), "versionHash", state.getProperties()));
    }

    private enum PreHashResult {
        REINSTATED, BOTH_DELETED, DELETED, CLEAN
    }
    private static PreHashResult preHashCheck(EntityState subjectState, EntityState targetState) {
        if (subjectState.isDeleted()) {
            if (targetState.isDeleted()) {
                return PreHashResult.BOTH_DELETED;
            }
            return PreHashResult.DELETED;
        }
        if (targetState.isDeleted()) {
            return PreHashResult.REINSTATED;
        }
        return PreHashResult.CLEAN;   
    }
    
    private static void validateStates(EntityState targetState, EntityState otherState) {
        if (targetState.getValues().length != otherState.getValues().length) {
            throw new COSERuntimeException(MessageFormat.format("Entity state of two different versions of an object should have the same number of elements: target={0}, other={1}", targetState.getValues().length, otherState.getValues().length));
        }
    }

}
