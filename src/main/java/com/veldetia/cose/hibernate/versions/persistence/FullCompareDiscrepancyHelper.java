/*
 * Decides how a subject versioned entity differs from a target entity by comparing their Hibernate
 * property states, and reports whether the relations of either entity hold discrepant or stale
 * children. Each public call first builds an inner State snapshot of an entity. The snapshot holds
 * the values loaded into the persistence context or the current property values, plus the entity's
 * deleted flag. Comparison and child scans index those values with the property names and types
 * read once from the subject's persister. Scheduled property updates on revision keys take
 * precedence over stored statuses and counts. Delayed back references, added or removed, adjust
 * the child sets.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.StatusHolder;
import com.veldetia.cose.hibernate.VersionedCollectionQueryUtils;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.VersionedHibernateLob;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.model.DiscrepancyCounterCalculationEvent;
import com.veldetia.cose.model.DiscrepancyPersister;
import com.veldetia.cose.model.DomainObjectDiscrepancyStatus;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.StaleStatus;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.versions.DiscrepancyMode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.EntityMode;
import org.hibernate.collection.PersistentSet;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.event.EventSource;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.ComponentType;
import org.hibernate.type.Type;

/**
 * One instance is bound to a single subject/target pair; every public method rebuilds its State
 * snapshots, so calls can be repeated and reflect the entities' values at call time.
 */
public class FullCompareDiscrepancyHelper {
	
	/**
	 * Used for persister lookup, the persistence context, Type dirty checks and the collection
	 * queries in VersionedCollectionQueryUtils.
	 */
	private final EventSource session;
	private final DiscrepancyMode discrepancyMode;
	/**
	 * When true, element ids of a PersistentSet are always taken by iterating the set itself,
	 * skipping the query path in getElementIdsFromSet.
	 */
	private final boolean isDiscrepancyUseInitializedSetEnabled;
	private final PersistenceContext persistenceContext;
	private final VersionedHibernateEntity subjectEntity;
	private final VersionedHibernateEntity targetEntity;
    /**
     * Parallel to types and to every State.values array: index i names the property whose value
     * sits at values[i]. validateStates checks only that both snapshots have the same length.
     */
    private final String[] properties;
    private final Type[] types;
    private EntityPersister persister;
    
	/**
	 * Delta added to the stored or scheduled discrepant child count before testing it against
	 * zero; the short constructor passes 0.
	 */
	private int discrepantChildCountChangeValue;
	/**
	 * Same as discrepantChildCountChangeValue, for the stale child count.
	 */
	private int staleChildCountChangeValue;
	
	/**
	 * Only stored and returned for callers; nothing in this class reads it.
	 */
	private DomainObjectDiscrepancyStatus originalDiscrepancyStatus;
	private DomainObjectDiscrepancyStatus calculatedDiscrepancyStatus;
	/**
	 * Stays -1 unless containsDiscrepanciesOrStale had the calculator initialise the counters.
	 * Otherwise it holds the discrepant count the calculator produced.
	 */
	private int initialisedDiscrepantChildCount = -1;
	private int initialisedStaleChildCount = -1;
	/**
	 * Null from the short constructor. It must be non-null when containsDiscrepanciesOrStale runs
	 * with the counter columns enabled and a counter is still null, because that path calls it.
	 */
	private final HibernateDiscrepancyCounterCalculator counterCalculator;
	
    public FullCompareDiscrepancyHelper(EventSource session, DiscrepancyMode discrepancyMode, boolean isDiscrepancyUseInitializedSetEnabled, 
    		VersionedHibernateEntity subjectEntity,
    		VersionedHibernateEntity targetEntity) {
    	// Zero counter deltas and no calculator, which fits callers that only use execute or
    	// collectDiscrepantChildrenIds.
    	this(session, discrepancyMode, isDiscrepancyUseInitializedSetEnabled, subjectEntity, targetEntity, 0, 0, null);
    }
    
    public FullCompareDiscrepancyHelper(EventSource session, DiscrepancyMode discrepancyMode, boolean isDiscrepancyUseInitializedSetEnabled, 
    		VersionedHibernateEntity subjectEntity,
    		VersionedHibernateEntity targetEntity, 
    		int discrepantChildCountChangeValue, int staleChildCountChangeValue,
    		HibernateDiscrepancyCounterCalculator counterCalculator) {
    	
        this.session = session;
        this.discrepancyMode = discrepancyMode;
        this.isDiscrepancyUseInitializedSetEnabled = isDiscrepancyUseInitializedSetEnabled;
        
        persistenceContext = session.getPersistenceContext();
        
        this.subjectEntity = subjectEntity;
        this.targetEntity = targetEntity;

        // The persister comes from the subject's class, so its property order applies to both
        // snapshots; the target State reads its values with its own class's persister.
        persister = session.getFactory().getEntityPersister(subjectEntity.getClass().getCanonicalName());
        properties = persister.getPropertyNames();
        types = persister.getPropertyTypes();
        
        this.discrepantChildCountChangeValue = discrepantChildCountChangeValue;
        this.staleChildCountChangeValue = staleChildCountChangeValue;
        this.counterCalculator = counterCalculator;
    }
    
    /**
     * Returns the subject's status relative to the target. It checks deletion flags first, then
     * compares plain, entity and component properties and returns CHANGED at the first difference.
     * Collection relations are compared last, so an earlier difference avoids building their id
     * sets, which can take a query.
     */
    public DomainObjectDiscrepancyStatus execute() {
        final State subjectState = new State(subjectEntity, null);
        // Passing the subject as possible copy lets the target snapshot switch to the loaded state
        // when both entities share the same retrieved revision.
        final State targetState = new State(targetEntity, subjectEntity);
        
        validateStates(subjectState, targetState);
        
        // Deletion decides alone: both deleted gives CLEAN, only the subject deleted gives
        // DELETED, only the target deleted gives REINSTATE.
        if (subjectState.deleted) {
            if (targetState.deleted) {
                return DomainObjectDiscrepancyStatus.CLEAN;
            } else {
                return DomainObjectDiscrepancyStatus.DELETED;
            }
        }
        
        if (targetState.deleted) {
            return DomainObjectDiscrepancyStatus.REINSTATE;
        }

        // Only an initial capacity: the value count minus the number of version properties.
        List<Integer> delayedCollections = new ArrayList<Integer>(
				(subjectState.values.length - VersionedDomainObjectTablePerClassPersister.getVersionProperties().size()));
        
        // Relation metadata is keyed by property name. A collection absent from it is never
        // compared, while an entity reference absent from it is always compared.
        Map<String, RelationMetaData> metaData = subjectState.entity.getDomainObject().getClassMetaData().getRelationMetaData();
        for (int i=0; i<subjectState.values.length; i++) {
        	
        	// Hash, HUR and version properties are skipped, so differences in them never make the
        	// entity CHANGED.
        	if (includeProperty(properties[i])) {
        		if (types[i].isCollectionType()) {
        			if (metaData.containsKey(properties[i])) {
	        			// Whether the relation is compared depends on the discrepancy mode's
	        			// composite or association switch.
	        			if (relationshipAllowed(persister, metaData.get(properties[i]))) {
	        				// collections are evaluated after all other properties
	        			    delayedCollections.add(i);
	        			}
        			}
                } else if (types[i].isEntityType()) {
                	if (metaData.containsKey(properties[i])) {
    					if (relationshipAllowed(persister, metaData.get(properties[i]))) {
    						if (discrepantEntity(subjectState.values[i], targetState.values[i], targetState.useLoadedState)) {
    							return DomainObjectDiscrepancyStatus.CHANGED;
    						}
    					}
                	} else {
	                    if (discrepantEntity(subjectState.values[i], targetState.values[i], targetState.useLoadedState)) {
	                        return DomainObjectDiscrepancyStatus.CHANGED;
	                    }
                	}
                } else if (types[i].isComponentType()) {
                    if (discrepanctEmbeddedType(subjectState.values[i], targetState.values[i], (ComponentType)types[i], targetState.useLoadedState)) {
                        return DomainObjectDiscrepancyStatus.CHANGED;
                    }
                } else if (discrepantAttribute(subjectState.values[i], targetState.values[i], types[i])) {
                    return DomainObjectDiscrepancyStatus.CHANGED;
                }
        	}
        }
        
        for (Integer i : delayedCollections) {
	        if (types[i].isCollectionType()) {
	            // Collection-valued properties are handled as sets; both values are cast to Set.
	            Set<?> subjectCollection = (Set<?>)(subjectState.values[i]);
	            Set<?> targetCollection = (Set<?>)(targetState.values[i]);
	            String propertyName = properties[i];
	            if (discrepantCollection(subjectState, subjectCollection, targetState, targetCollection, propertyName)) {
	                return DomainObjectDiscrepancyStatus.CHANGED;
	            }
	        } 
        }
        
        // Reached only when no compared property differed.
        return DomainObjectDiscrepancyStatus.CLEAN;
    }
    
    /**
     * PLANNED selects the planned status; every other property selects the local status.
     */
    private DomainObjectDiscrepancyStatus getDiscrepancyStatus(DiscrepancyPersister.DiscrepancyProperty propertyToCollect, VersionedHibernateEntity entity) {
    	if (propertyToCollect == DiscrepancyPersister.DiscrepancyProperty.PLANNED) {
    		return entity.getPlannedDiscrepancyStatus();
    	} else {
    		return entity.getLocalDiscrepancyStatus();
    	}
    }
    
    /**
     * A scheduled update on the revision key for the property's field wins over the stored status;
     * null means nothing is scheduled.
     */
    private DomainObjectDiscrepancyStatus getScheduledDiscrepancyStatus(DiscrepancyPersister.DiscrepancyProperty propertyToCollect, RevisionKey key) {
    	PropertyUpdateAction.Values scheduledChange = key.hasScheduledUpdate(propertyToCollect.getPropertyField());
    	return (DomainObjectDiscrepancyStatus) (scheduledChange != null ? scheduledChange.getNewValue() : null);
    }
    
    /**
     * Same as getScheduledDiscrepancyStatus, for the "stale" property.
     */
    private StaleStatus getScheduledStaleStatus(RevisionKey key) {
    	PropertyUpdateAction.Values scheduledChange = key.hasScheduledUpdate("stale");
    	return (StaleStatus) (scheduledChange != null ? scheduledChange.getNewValue() : null);
    }
    
    /**
     * Scans only the subject snapshot and only relations that the entity metadata lists as
     * discrepant. It gathers the object ids of children whose status for the requested property is
     * not CLEAN. For example, a child stored as CLEAN but with a scheduled non-CLEAN value is
     * included.
     */
    public Set<Long> collectDiscrepantChildrenIds(DiscrepancyPersister.DiscrepancyProperty propertyToCollect) {
    	Set<Long> result = new HashSet<Long>();
    	final State state = new State(subjectEntity, null);
    	Set<String> discrepantRelationNames = state.entity.getEntityMetaData().getDiscrepantRelations();
    	for (int i=0; i<state.values.length; i++) {
    		if (includeProperty(properties[i])) {
    			if (discrepantRelationNames.contains(properties[i])) {
	    			if (types[i].isCollectionType()) {
	    				Set<?> subjectCollection = (Set<?>)(state.values[i]);
	    				result.addAll(collectDiscrepantFromToManyRelation(state, properties[i], subjectCollection, propertyToCollect));
	    			} else if (types[i].isEntityType()) {
	    				result.addAll(collectDiscrepantFromToOneRelation(state, state.values[i], propertyToCollect));
	    			}
    			}
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Anything that is not a VersionedHibernateEntity, including null, contributes nothing; a null
     * resolved status counts as not CLEAN.
     */
    private Set<Long> collectDiscrepantFromToOneRelation(State owner, Object relation, DiscrepancyPersister.DiscrepancyProperty propertyToCollect) {
		Set<Long> result = new HashSet<Long>();
    	
    	if (relation instanceof VersionedHibernateEntity) {
    		VersionedHibernateEntity versionedRelation = (VersionedHibernateEntity)relation;
        	DomainObjectDiscrepancyStatus scheduledDiscStatus = getScheduledDiscrepancyStatus(propertyToCollect, versionedRelation.getRevisionKey());
        	DomainObjectDiscrepancyStatus discStatus = 
        			scheduledDiscStatus != null ? scheduledDiscStatus : getDiscrepancyStatus(propertyToCollect, versionedRelation);
        	if (discStatus != DomainObjectDiscrepancyStatus.CLEAN) {
        		result.add(versionedRelation.getObjectId());
        	}
    	}
    	
    	return result;
    }
    
    /**
     * The children come from getDiscrepancyAndStaleFromToMany, so they already reflect delayed
     * back references. A scheduled status on a child's revision key overrides the one in its
     * StatusHolder.
     */
    private Set<Long> collectDiscrepantFromToManyRelation(State owner, String relationName, Set<?> collection, DiscrepancyPersister.DiscrepancyProperty propertyToCollect) {
		Set<Long> result = new HashSet<Long>();
		
		Map<RevisionKey, StatusHolder> childDiscrepanciesAndStale = getDiscrepancyAndStaleFromToMany(owner, relationName, collection);
		for (Map.Entry<RevisionKey, StatusHolder> childDiscrepancy : childDiscrepanciesAndStale.entrySet()) {
			StatusHolder pair = childDiscrepancy.getValue();
			DomainObjectDiscrepancyStatus discStatus = getScheduledDiscrepancyStatus(propertyToCollect, childDiscrepancy.getKey());
			discStatus = discStatus == null ? pair.getDiscrepancyStatus(propertyToCollect) : discStatus;
			if (discStatus != DomainObjectDiscrepancyStatus.CLEAN) {
				result.add(childDiscrepancy.getKey().getObjectId());
			}
		}
    	
    	return result;
    }
    
    /**
     * Returns {discrepant, stale} flags for the relations of entity. The entity must be the
     * subject or the target by reference, or a COSERuntimeException is thrown. With the counter
     * columns enabled, the answer comes from the stored counts; otherwise it comes from scanning
     * the discrepant relations.
     */
    public boolean[] containsDiscrepanciesOrStale(InventoryEntity entity) {
        boolean[] result = {false, false};
        final State state;
        
        if (entity == subjectEntity) {
        	state = new State(subjectEntity, null);
        } else if (entity == targetEntity) {
        	state = new State(targetEntity, subjectEntity);
        } else {
        	throw new COSERuntimeException(MessageFormat.format(
        			"Passed in entity {0} should be part of the event entity {1}", entity, subjectEntity));
        }
        
        boolean isUseDiscrepantNStaleChildColumnEnabled = state.entity.getRevisionKey().getVersioningSession().getSessionConfiguration().isUseDiscrepantNStaleChildColumnEnabled();
        // An entity not managed by the persistence context yields {false, false}. With counter
        // columns enabled, its null counters are first set to 0.
        if (state.entry == null) {
        	VersionedHibernateEntity vhe = (VersionedHibernateEntity)entity;
        	if (isUseDiscrepantNStaleChildColumnEnabled) {
        		if (vhe.getDiscrepantChildCount() == null) {
        			vhe.setDiscrepantChildCount(0);
        		}
        		if (vhe.getStaleChildCount() == null) {
        			vhe.setStaleChildCount(0);
        		}
        	}
            return result;
        }
        
        if (isUseDiscrepantNStaleChildColumnEnabled) {
        	// Remember a CLEAN discrepancy status on the revision key for the counter initialisation
        	VersionedHibernateEntity vhe = (VersionedHibernateEntity)entity;
        	VersionedDomainObject vdo = vhe.getDomainObject();
        	// A CLEAN local status is recorded on the revision key so the counter initialisation
        	// can see that the flags came from this method.
        	if (DomainObjectDiscrepancyStatus.CLEAN.equals(vdo.getLocalDiscrepancyStatus())) {
        		vhe.getRevisionKey().setCounterInitialisedFromContainsDiscrepancies(true);
        	}
	        
        	// If either count is missing, the calculator computes both from the entity and the
        	// target's domain object. The results are kept in the initialised fields and become
        	// the flags. Both counts must be set by then, since they are unboxed to int.
        	if (state.entity.getDiscrepantChildCount() == null || state.entity.getStaleChildCount() == null) {
        		counterCalculator.onInitializeCounterValues(new DiscrepancyCounterCalculationEvent(entity.getDomainObject(), targetEntity.getDomainObject()));
        		initialisedDiscrepantChildCount = state.entity.getDiscrepantChildCount();
        		initialisedStaleChildCount = state.entity.getStaleChildCount();
        		result[0] = state.entity.getDiscrepantChildCount() != 0;
        		result[1] = state.entity.getStaleChildCount() != 0;
        	} else {
        		// A scheduled count replaces the stored one, then the change value is added and
        		// the sum is tested against zero. For example, stored 2, scheduled 1 and change -1
        		// give 0, so result[0] is false.
        		PropertyUpdateAction.Values updateToDiscrepanyCount = state.entity.getRevisionKey().hasScheduledUpdate("discrepantChildCount");
        		Integer scheduledDiscrepantChildCount = (Integer)(updateToDiscrepanyCount == null ? null : updateToDiscrepanyCount.getNewValue());
        	
        		PropertyUpdateAction.Values updateToStaleChildCount = state.entity.getRevisionKey().hasScheduledUpdate("staleChildCount");
        		Integer scheduledStaleChildCount = (Integer)(updateToStaleChildCount == null ? null : updateToStaleChildCount.getNewValue());
        		result[0] = (scheduledDiscrepantChildCount != null ? scheduledDiscrepantChildCount : state.entity.getDiscrepantChildCount())
            		+ discrepantChildCountChangeValue != 0;
        		result[1] = (scheduledStaleChildCount != null ? scheduledStaleChildCount : state.entity.getStaleChildCount()) 
            		+ staleChildCountChangeValue != 0;
        	}
        } else {
	    	// The counters are not used here: each discrepant relation is checked directly, and
	    	// results are OR-merged across relations.
	    	Set<String> discrepantRelationNames = state.entity.getEntityMetaData().getDiscrepantRelations();
	    	
	    	for (int i=0; i<state.values.length; i++) {
	    		if (!includeProperty(properties[i])) {
	    			continue;
	    		}
	    		
	    		if (discrepantRelationNames.contains(properties[i])) {
	    			if (types[i].isCollectionType()) {
	    				Set<?> subjectCollection = (Set<?>)(state.values[i]);
	    				boolean[] checkResult = containsDiscrepanciesOrStale(state, properties[i], subjectCollection);
	    				result[0] = result[0] || checkResult[0];
	    				result[1] = result[1] || checkResult[1];
	    			} else if (types[i].isEntityType()) {
	    				boolean[] checkResult  = containsDiscrepanciesOrStale(state, state.values[i]);
	    				result[0] = result[0] || checkResult[0];
	    				result[1] = result[1] || checkResult[1];
	    			}
	    		}
	    		
	    		// Once both flags are true no later relation can change the answer, so the scan
	    		// stops.
	    		if (result[0] && result[1]) {
	    			break;
	    		}
	    	}
    	}
        
        return result;
    }
    
    /**
     * A deleted or non-versioned relation contributes nothing. Otherwise the scheduled local
     * status and scheduled stale status override the stored ones, and a null result also counts as
     * discrepant or stale.
     */
    private boolean[] containsDiscrepanciesOrStale(State owner, Object relation) {
    	boolean[] result = {false, false};
    	
    	if (relation instanceof VersionedHibernateEntity) {
    		VersionedHibernateEntity versionedRelation = (VersionedHibernateEntity)relation;
    		if (!versionedRelation.isDeleted()) {
    			DomainObjectDiscrepancyStatus scheduledDiscStatus = getScheduledDiscrepancyStatus(DiscrepancyPersister.DiscrepancyProperty.LOCAL, versionedRelation.getRevisionKey());
    			DomainObjectDiscrepancyStatus discStatus = scheduledDiscStatus != null ? scheduledDiscStatus : versionedRelation.getLocalDiscrepancyStatus();
    			if (discStatus != DomainObjectDiscrepancyStatus.CLEAN) {
    				result[0] = true;
    			}
    			
    			StaleStatus scheduledStale = getScheduledStaleStatus(versionedRelation.getRevisionKey());
    			StaleStatus stale = scheduledStale != null ? scheduledStale : versionedRelation.getStaleStatus();
    			if (stale != StaleStatus.NOT_STALE) {
    				result[1] = true;
    			}
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Uses only the LOCAL discrepancy status and stops once both flags are set.
     */
    private boolean[] containsDiscrepanciesOrStale(State owner, String relationName, Set<?> collection) {
		boolean[] result = {false, false};
		Map<RevisionKey, StatusHolder> childDiscrepanciesAndStale = getDiscrepancyAndStaleFromToMany(owner, relationName, collection);
		for (Map.Entry<RevisionKey, StatusHolder> childDiscrepancy : childDiscrepanciesAndStale.entrySet()) {
			StatusHolder pair = childDiscrepancy.getValue();
			DomainObjectDiscrepancyStatus discStatus = getScheduledDiscrepancyStatus(DiscrepancyPersister.DiscrepancyProperty.LOCAL, childDiscrepancy.getKey());
			discStatus = discStatus == null ? pair.getLocalDiscrepancyStatus() : discStatus;
			if (discStatus != DomainObjectDiscrepancyStatus.CLEAN) {
				result[0] = true;
			}

			StaleStatus staleStatus = getScheduledStaleStatus(childDiscrepancy.getKey());
			staleStatus = staleStatus == null ? pair.getStaleStatus() : staleStatus;
			if (staleStatus != StaleStatus.NOT_STALE) {
				result[1] = true;
			}
			
			if (result[0] && result[1]) {
				break;
			}
		}
		
		return result;
    }
    
    @SuppressWarnings("unchecked")
    private Map<RevisionKey, StatusHolder> getDiscrepancyAndStaleFromToMany(State owner, String relationName, Set<?> collection) {
    	Map<RevisionKey, StatusHolder> childDiscrepanciesAndStale;
    	
		if (collection instanceof HashSet || (collection instanceof PersistentSet && ((PersistentSet)collection).wasInitialized())) {
			childDiscrepanciesAndStale = getDiscrepanciesAndStaleFromInitialisedSet(collection);
		} else {
			RevisionKey ownerKey = owner.entity.getRevisionKey();
			if (ownerKey.getPreviousRevisionKey() != null) {
				ownerKey = ownerKey.getPreviousRevisionKey();
			}
			if (ownerKey != null) {
				childDiscrepanciesAndStale = VersionedCollectionQueryUtils.getElementDiscrepanciesAndStaleFromSet(
						session, ownerKey, (PersistentSet)collection);
			} else {
				childDiscrepanciesAndStale = new HashMap<RevisionKey, StatusHolder>();
			}
		}

		// Delayed additions overwrite any entry with the same revision key and are added without a
		// deleted check.
		Set<VersionedHibernateEntity> delayedBackRefsToAdd = (Set<VersionedHibernateEntity>) owner.entity.getDelayedBackReferencesToAdd(relationName);
		if (delayedBackRefsToAdd != null) {
			for (VersionedHibernateEntity entity : delayedBackRefsToAdd) {
				childDiscrepanciesAndStale
					.put(entity.getRevisionKey(), new StatusHolder(entity.getLocalDiscrepancyStatus(), entity.getPlannedDiscrepancyStatusAsString(), entity.getStaleStatus()));
			}
		}
		
		// Removals are applied after additions, so a child in both delayed sets ends up absent.
		Set<RevisionKey> delayedBackRefsToRemove = getRevisionKeysFromEntities((Set<VersionedHibernateEntity>) owner.entity.getDelayedBackReferencesToRemove(relationName));
		Map<RevisionKey, StatusHolder> result = new HashMap<RevisionKey, StatusHolder>();
		for (Map.Entry<RevisionKey, StatusHolder> childDiscrepancy : childDiscrepanciesAndStale.entrySet()) {
			if (!delayedBackRefsToRemove.contains(childDiscrepancy.getKey())) {
				result.put(childDiscrepancy.getKey(), childDiscrepancy.getValue());
			}
		}
		
    	return result;
    }
    
    /**
     * Deleted elements and elements that are not versioned entities are skipped.
     */
    private Map<RevisionKey, StatusHolder> getDiscrepanciesAndStaleFromInitialisedSet(Set<?> collection) {
    	Map<RevisionKey, StatusHolder> discrepantAndStale = new HashMap<RevisionKey, StatusHolder>();
    	
    	for (Object element : collection) {
			if (element instanceof VersionedHibernateEntity) {
				VersionedHibernateEntity entity = (VersionedHibernateEntity) element;
				if (!entity.isDeleted()) {
					discrepantAndStale.put(entity.getRevisionKey(),
						new StatusHolder(entity.getLocalDiscrepancyStatus(), entity.getPlannedDiscrepancyStatusAsString(), entity.getStaleStatus()));
				}
			}
		}
    	
    	return discrepantAndStale;
    }
    
    /**
     * A null set yields an empty set, which lets callers use the result without a null check.
     */
    private Set<RevisionKey> getRevisionKeysFromEntities(Set<VersionedHibernateEntity> entities) {
    	Set<RevisionKey> revisionKeys = new HashSet<RevisionKey>();
    	if (entities != null) {
    		for (VersionedHibernateEntity entity : entities) {
    			revisionKeys.add(entity.getRevisionKey());
    		}
    	}
    	return revisionKeys;
    }
    
    /**
     * Only the number of values is compared; property order is assumed to match because both
     * snapshots are indexed with the subject's arrays.
     */
    private void validateStates(State targetState, State otherState) {
    	if (targetState.values.length != otherState.values.length) {
        	throw new COSERuntimeException(
        			MessageFormat.format("Entity state of two different versions of an object should have the same number of elements: target={0}, other={1}", targetState.values.length,
        					otherState.values.length));
    	}
    }
    
    /**
     * The hash and HUR property names come from the subject's metadata, or from the target's when
     * there is no subject. Version properties are always excluded.
     */
    private boolean includeProperty(String propertyName) {
    	boolean hashProperty = false;
    	if (subjectEntity != null) {
    		hashProperty = subjectEntity.getEntityMetaData().getRelationHashProperties().values().contains(propertyName) || 
    				subjectEntity.getEntityMetaData().getRelationHURProperties().values().contains(propertyName);
    	} else if (targetEntity != null) {
    		hashProperty = targetEntity.getEntityMetaData().getRelationHashProperties().values().contains(propertyName) || 
    				targetEntity.getEntityMetaData().getRelationHURProperties().values().contains(propertyName);
    	}
    	return !hashProperty && !VersionedDomainObjectTablePerClassPersister.getVersionProperties().contains(propertyName);
    }
    
    /**
     * Keeps iteration order; deleted elements are skipped. Every element must be a
     * VersionedHibernateEntity, and getObjectId throws for types it cannot identify.
     */
    private Set<Long> getIdsFromInitialisedSet(Set targetCollection) {
		Set<Long> linkedSet = new LinkedHashSet<Long>();
		for (Object element : targetCollection) {
			if (!((VersionedHibernateEntity) element).isDeleted()) {
				Long objectId = getObjectId(element);
				if (objectId != null) {
					linkedSet.add(objectId);
				}
			}
		}
		return linkedSet;
	}

    /**
     * Chooses a source for the ids. With the initialised-set flag on, the set is iterated, which
     * makes Hibernate initialise a lazy set. A set that is uninitialised, or read from the loaded
     * state, is queried through the owner's previous or own revision key. Otherwise the in-memory
     * elements are used. Delayed back references apply only to current state, never to a
     * loaded-state snapshot.
     */
    private Set<Long> getElementIdsFromSet(State owner, PersistentSet persistentSet, String relationName) {
		Set<Long> result;
    	if (isDiscrepancyUseInitializedSetEnabled) {
			result = getIdsFromInitialisedSet(persistentSet);
		} else if (!persistentSet.wasInitialized() || owner.useLoadedState) {
			RevisionKey ownerKey = owner.entity.getRevisionKey();
			if (ownerKey.getPreviousRevisionKey() != null) {
				ownerKey = ownerKey.getPreviousRevisionKey();
			}
			if (ownerKey != null) {
				result = VersionedCollectionQueryUtils.getElementIdsFromSet(session, ownerKey, persistentSet, !owner.useLoadedState);
			} else {
				result = new LinkedHashSet<Long>();
			}
		} else {
			result = getIdsFromInitialisedSet(persistentSet);
		}
		
    	// Consider delayed back references
    	if (!owner.useLoadedState) {
	    	// Removals run before additions, so an entity present in both delayed sets stays in
	    	// the result unless it is deleted.
	    	Set<? extends InventoryEntity> delayedBackRefsToRemove = owner.entity.getDelayedBackReferencesToRemove(relationName);
			if (delayedBackRefsToRemove != null) {
				for (InventoryEntity toRemove : delayedBackRefsToRemove) {
					result.remove(toRemove.getObjectId());
				}
			}
			
	    	Set<? extends InventoryEntity> delayedBackRefsToAdd = owner.entity.getDelayedBackReferencesToAdd(relationName);
			if (delayedBackRefsToAdd != null) {
				for (InventoryEntity toAdd : delayedBackRefsToAdd) {
					if (!((VersionedHibernateEntity)toAdd).isDeleted()) {
						result.add(toAdd.getObjectId());
					}
				}
			} 
    	}
		
		return result;
    }
    
    /**
     * Compares the element id sets of the relation. Ids of deleted back-referenced objects
     * recorded on the subject's revision key are dropped from the subject side only. For example,
     * subject {1,2} and target {2,3} have equal sizes, but removing 1 from the target fails, so
     * the collection is discrepant.
     */
    private boolean discrepantCollection(State subjectState, Set subjectCollection, State targetState, Set targetCollection, String relationName) {
    	Set<Long> subjectIds = null;
    	if(subjectCollection instanceof PersistentSet) {
    		subjectIds = getElementIdsFromSet(subjectState, (PersistentSet)subjectCollection, relationName);
    	} else {
    		subjectIds = getIdsFromInitialisedSet(subjectCollection);
    	}
    	
		@SuppressWarnings("unchecked")
    	Set<Long> deletedBackReferencedIds = subjectState.entity.getRevisionKey().getDeletedBackReferencedObjects().get(relationName);
    	if (deletedBackReferencedIds != null) {
    		subjectIds.removeAll(deletedBackReferencedIds);
    	}
    	
    	Set<Long> targetIds = null;
    	if (targetCollection instanceof PersistentSet) {
    		targetIds = getElementIdsFromSet(targetState, (PersistentSet)targetCollection, relationName);
    	} else {
    		targetIds = getIdsFromInitialisedSet(targetCollection);
    	}
    	
    	if (subjectIds.size() != targetIds.size()) {
    		return true;
    	}

    	// Each subject id is removed from targetIds, so targetIds is consumed by this check.
    	List<Long> tempTargetList = new ArrayList<Long>(subjectIds);
    	for (Long id : tempTargetList) {
    		if (!targetIds.remove(id)) {
    			return true;
    		}
    	} 
    	
    	return !targetIds.isEmpty();
    }
    
    private boolean discrepantAttribute(final Object targetState, final Object otherState, final Type type) {
        return type.isDirty(targetState, otherState, this.session);
    }
    
    /**
     * The same reference, or both null, means equal; exactly one null means different.
     * Entity-typed parts go through discrepantEntity, so deletion rules apply inside components.
     * Other parts use Type.isDirty.
     */
    private boolean discrepanctEmbeddedType(final Object subjectState, final Object targetState, final ComponentType type, boolean targetUsingLoadedState) {
        if (subjectState == targetState) {
            return false;
        }
        
        if ((subjectState == null) || (targetState == null)) {
            return true;
        }
        
        EntityMode entityMode = this.session.getEntityMode();
        
        final Object[] subjectValues = type.getPropertyValues(subjectState, entityMode);
        final Object[] targetValues = type.getPropertyValues(targetState, entityMode);
        final Type[] propertyTypes = type.getSubtypes();
        
        //TODO Let's not forget about the hash collections in embedded types
        for (int i=0; i<subjectValues.length; i++) {
            if (propertyTypes[i].isEntityType()) {
                if (discrepantEntity(subjectValues[i], targetValues[i], targetUsingLoadedState)) {
                    return true;
                }
            } else if (discrepantAttribute(subjectValues[i], targetValues[i], propertyTypes[i])) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * A null on one side equals a deleted entity on the other, except that a null subject against
     * a loaded-state target counts as different. Different object ids always differ. With the same
     * id, distinct instances differ only if their deleted flags differ, and the target's flag
     * counts as false under loaded state. A single shared instance is discrepant exactly when it
     * is deleted.
     */
    private boolean discrepantEntity(Object subjectState, Object targetState, boolean targetUsingLoadedState) {
        
    	if (subjectState == null) {
            if (targetState == null) {
                return false;
            }
            
            if (!targetUsingLoadedState) {
            	if (deletedEntity(targetState)) {
            		return false;
            	}
            }
            
            return true;            
        }
    	
        if (targetState == null) {
            if (deletedEntity(subjectState)) {
                return false;
            }
            return true;
        }
        
        Long subjectId = getObjectId(subjectState);
        Long targetId = getObjectId(targetState);
        
        if (!subjectId.equals(targetId)) {
            return true;
        }
        
        boolean subjectDeleted = deletedEntity(subjectState);
        boolean targetDeleted = !targetUsingLoadedState ? deletedEntity(targetState) : false;
        
        if (subjectState != targetState) {
            return subjectDeleted != targetDeleted;
        }
        
        return subjectDeleted;
    }
    
    @SuppressWarnings("deprecation")
	private boolean relationshipAllowed(final EntityPersister persister, RelationMetaData metaData) {
        boolean compositeRelationship = metaData.getRelationType().equals(RelationCategory.COMPOSITION);
        
        if (compositeRelationship) {
            return this.discrepancyMode.isCompositeRelationshipDiscrepanciesEnabled();
        } else {
             return this.discrepancyMode.isAssociationRelationshipDiscrepanciesEnabled();
        }
    }
    
    /**
     * Anything that is not a VersionedHibernateEntity is treated as not deleted.
     */
    private boolean deletedEntity(final Object entity) {
        if (entity instanceof VersionedHibernateEntity) {
            VersionedHibernateEntity versionedEntity = (VersionedHibernateEntity)entity;
            return versionedEntity.isDeleted();
        }
        
        //TODO check for other entity types as well
        return false;
    }
    
    /**
     * A proxy's id is read from its lazy initializer without loading the entity. A RevisionKey id
     * yields its object id, and a Long id is returned as is. Unrecognised values, including null,
     * raise a COSERuntimeException.
     */
    private Long getObjectId(Object entity) {
        
    	if (entity instanceof HibernateProxy) {
    		HibernateProxy proxy = (HibernateProxy) entity;

    		Object identifier = proxy.getHibernateLazyInitializer().getIdentifier();
            if (identifier instanceof RevisionKey) {
                return ((RevisionKey)identifier).getObjectId();
            } else if (identifier instanceof Long) {
                return (Long)identifier;
            }
    	} else {
            if (entity instanceof VersionedHibernateEntity) {
                return ((VersionedHibernateEntity)entity).getObjectId();
            } 
         
            if (entity instanceof VersionedHibernateLob) {
                return ((VersionedHibernateLob)entity).getObjectId();
            }
    	}
         
        throw new COSERuntimeException(MessageFormat.format("HibernateDiscrepancyCalculationEvent could not identify entity {0}", entity));
    }

	public DomainObjectDiscrepancyStatus getOriginalDiscrepancyStatus() {
		return originalDiscrepancyStatus;
	}

	public void setOriginalDiscrepancyStatus(
			DomainObjectDiscrepancyStatus originalDiscrepancyStatus) {
		this.originalDiscrepancyStatus = originalDiscrepancyStatus;
	}
	
	public DomainObjectDiscrepancyStatus getCalculatedDiscrepancyStatus() {
		return calculatedDiscrepancyStatus;
	}

	public void setCalculatedDiscrepancyStatus(DomainObjectDiscrepancyStatus calculatedDiscrepancyStatus) {
		this.calculatedDiscrepancyStatus = calculatedDiscrepancyStatus;
	}

	public int getInitialisedDiscrepantChildCount() {
		return initialisedDiscrepantChildCount;
	}

	public int getInitialisedStaleChildCount() {
		return initialisedStaleChildCount;
	}

	/**
	 * Snapshot of one entity: a copy of its property values, its deleted flag and its
	 * persistence-context entry, which is null when the session does not manage it.
	 */
	private class State {
        Object[] values;
        // Set when the entity shares its retrieved revision with the compared copy;
        // the loaded state from the persistence context is then used instead of the current values
        boolean useLoadedState = false;
        boolean deleted = false;
        VersionedHibernateEntity entity;
        EntityEntry entry;
        
        public State(VersionedHibernateEntity entity, VersionedHibernateEntity possibleCopy) {
            
        	// The entity's own class persister reads the values, so the subject and target can
        	// each use their own mapping.
        	EntityPersister entityPersister = session.getFactory().getEntityPersister(entity.getClass().getCanonicalName());
            entry = persistenceContext.getEntry(entity);
            
            // Only a managed entity built with a possible copy can switch to the loaded state, and
            // only when both retrieved revisions are the same object.
            if (entry != null && possibleCopy != null) {
                RevisionHibernateEntity revision = entity.getRetrievedRevision();
                RevisionHibernateEntity possibleCopyRevision = possibleCopy.getRetrievedRevision();
                if (revision == possibleCopyRevision) {
                    useLoadedState = true;
                }
            }
            
            final Object[] entityState;
            if (useLoadedState) {
                entityState = entry.getLoadedState();
            } else {
                entityState = entityPersister.getPropertyValues(entity, session.getEntityMode());
            }
            
            // work on a copy of the entity state
            values = Arrays.copyOf(entityState, entityState.length);
            
            List<String> persisterPropertyNames = Arrays.asList(entityPersister.getPropertyNames());
            // The deleted flag is located by property name, so every mapped versioned entity needs
            // a "deleted" property.
            int deletedIndex = persisterPropertyNames.indexOf("deleted");
            
            if (deletedIndex >= 0 && deletedIndex <= values.length) {
                // Stored as a Long; any non-zero value means deleted.
                Long deletedValue = (Long)values[deletedIndex];
                this.deleted = deletedValue != 0;
            } else {
                throw new IllegalStateException("No DELETED property found during Discrepancy check. All VersionedHibernateEntity " + 
                        "objects should contain a DELETED flag");
            }
            
            this.entity = entity;
        }   
    }
}
