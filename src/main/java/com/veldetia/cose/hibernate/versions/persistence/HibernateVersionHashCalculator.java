package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.HibernateLob;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.VersionedHibernateLob;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;
import com.veldetia.cose.model.DirtyHashProperty;
import com.veldetia.cose.model.DiscrepancyVersionHashEvent;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.VersionHashCalculator;
import com.veldetia.cose.session.SessionConfiguration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.EntityMode;
import org.hibernate.collection.PersistentSet;
import org.hibernate.event.EventSource;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.ComponentType;
import org.hibernate.type.DateType;
import org.hibernate.type.TimeType;
import org.hibernate.type.Type;
import org.jacoco.core.internal.data.CRC64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version Hash Calculator used by the Hibernate ORM.
 *
 * Relationships are only counted in the Hash when the DiscrepancyMode enables discrepancies
 * for their relation category (composition or association).
 */
public class HibernateVersionHashCalculator implements VersionHashCalculator {

	private static final Logger LOGGER = LoggerFactory.getLogger(HibernateVersionHashCalculator.class);

	private final EventSource session;
    private final SessionConfiguration sessionConfiguration;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};
	private static final ThreadLocal<DateFormat> TIME_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("hh:mm:ss");
		}
	};
	private static final ThreadLocal<DateFormat> TIMESTAMP_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
		}
	};

	private static final char[] CHARACTER_LOOKUP = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVQXYZ".toCharArray();

	/**
	 * Constructor
	 *
	 * @param session
	 * @param sessionConfiguration
	 */
	public HibernateVersionHashCalculator(EventSource session, SessionConfiguration sessionConfiguration) {
		this.session = session;
        this.sessionConfiguration = sessionConfiguration;
	}

	/**
	 * Nothing is written unless the hash changed. The version HUR and every changed relation HUR
	 * are all set to the same open revision id.
	 */
	public void applyChanges(DiscrepancyVersionHashEvent event, VersionedHibernateEntity versionedHibernateEntity) {
		if (event.isHashChanged()) {
			versionedHibernateEntity.setVersionHash(event.getHashResult());
			long openRevision = versionedHibernateEntity.getRevisionKey().getVersioningSession().getOpenRevision().getEntity().getObjectId();
			versionedHibernateEntity.setVersionHUR(openRevision);
			
			Map<String, Long> collectionHashChanges = event.getCollectionHashChanges();
            for (Map.Entry<String, Long> change : collectionHashChanges.entrySet()) {
                versionedHibernateEntity.setHashForRelation(change.getKey(), change.getValue());
                versionedHibernateEntity.setHURForRelation(change.getKey(), openRevision);
			}
		}
	}
	
	@Override
	public void onCalculate(final DiscrepancyVersionHashEvent event) {

		VersionedHibernateEntity entity = COSEHibernateUtils.validateVersionedHibernateEntity(event.getDomainObject());
		
        EntityState state = new EntityState(session, entity, null);

		LOGGER.debug("=== Starting Version Hash Calculation for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());

		// The starting hash must be computed first, because for a partial calculation it strips
		// the previous values of exactly the properties added back in the loop below.
		Long hash = getStartingHash(event, state);
		LOGGER.debug("Starting Hash = {}", hash);

		LOGGER.debug("Adding new values to Hash...");
		List<Integer> propertiesToProcess = getValuesToProcess(event,state);

		for (Integer propertyIndex : propertiesToProcess) {
			// Get current Hash and add it to the result
			hash = hashByType(event, state, hash, propertyIndex, state.getValues()[propertyIndex], false);
			LOGGER.debug("Adding Hash for '{}' produces Version Hash = {}", state.getProperties()[propertyIndex], hash);
		}
		event.setHashResult(hash);
		LOGGER.debug("Final Version Hash = {}", hash);
		LOGGER.debug("=== Finished Version Hash Calculation for Entity={}, RevisionKey={} ===", entity.getClass(), entity.getRevisionKey());
	}

	private Long hashByType(DiscrepancyVersionHashEvent event, EntityState state, Long currentHash, int propertyIndex, Object value, boolean reversingHash) {

		Long hashResult = currentHash;
		EntityPersister persister = state.getPersister();
		String[] properties = state.getProperties();
		Type[] types = state.getTypes();
		Map<String, RelationMetaData> relationMetaData = state.getEntity().getDomainObject().getClassMetaData().getRelationMetaData();

		String propertyName = properties[propertyIndex];
		Long propertyHash = null;

		// If we are not ignoring the property
		if (includeProperty(event, state, properties[propertyIndex])) {
			// Relationships are only added to the hash when allowed by the DiscrepancyMode
			if (types[propertyIndex].isCollectionType()) {
				//only process collections that have relation meta data 
				//and when reversing the hash only if relationship is allowed 
				if(relationMetaData.containsKey(properties[propertyIndex]) && 
				        (!reversingHash || relationshipAllowed(event, state, persister,	relationMetaData.get(properties[propertyIndex])))) {
				    // Collection relations must be Sets.
				    Set<?> collection = (Set<?>) value;
					LOGGER.debug("Found CollectionType at property '{}'", propertyName);
					// A forced full calculation recomputes only the collections listed for rehash
					// and records them as changes whatever their previous value.
					if (event.isForcedFullCalcWithRehash()) {
					    //we need to recalculate collection
					    if (event.getRehashCollections().contains(propertyName)) {
    					    propertyHash = hashCollectionRelationship(state, collection, propertyName, reversingHash, event, true);
    					    event.addCollectionHashChange(propertyName, propertyHash);
					    } else {
                            // collection is not rehashed, use the stored relation hash or its queued update
                            propertyHash = state.getEntity().getHashForRelation(propertyName);
                            String hashProperty = state.getEntity().getEntityMetaData().getRelationHashProperties().get(propertyName);

                            @SuppressWarnings("unchecked")
                            PropertyUpdateAction.Values updateToHash = ((VersioningSessionImpl) state.getEntity().getRevisionKey().getVersioningSession())
                                            .getDirectActionQueue().hasUpdate(state.getEntity().getRevisionKey(), hashProperty);
                            if (updateToHash != null) {
                                propertyHash = (Long) updateToHash.getNewValue();
                            }
					    }
                    } else {
                        // calculate the collection hash
                        propertyHash = hashCollectionRelationship(state, collection, propertyName, reversingHash, event, false);
                        
                        // if we are not reversing and we have a change in the hash compared to the one in the entity,  store it
                        if (!reversingHash) {
                            Long previousRelationHash = state.getEntity().getHashForRelation(propertyName);
                            if (previousRelationHash == null || (previousRelationHash.longValue() != propertyHash.longValue())) {
                                event.addCollectionHashChange(propertyName, propertyHash);
                            }
                        }
                    }
					if (relationshipAllowed(event, state, persister, relationMetaData.get(properties[propertyIndex]))) {
					    hashResult = xorWithHash(hashResult, propertyHash);
					}
				}
			} else if (types[propertyIndex].isEntityType()) {
				if (relationMetaData.containsKey(properties[propertyIndex])) {
					if (relationshipAllowed(event, state, persister, relationMetaData.get(properties[propertyIndex]))) {
						LOGGER.debug("Found EntityType at property '{}'", propertyName);
						propertyHash = hashEntityRelationship(event, state, properties[propertyIndex], value, reversingHash);
						hashResult = xorWithHash(hashResult, propertyHash);
					}
				} else {
				    // Entity-typed properties without relation metadata add nothing. Only LOB ones
				    // are recorded as ignored.
				    if (HibernateLob.class.isAssignableFrom(types[propertyIndex].getReturnedClass())) {
    				    event.addIgnoredProperty(propertyIndex);
				    }
				}
			} else if (types[propertyIndex].isComponentType()) {
				LOGGER.debug("Found EmbeddedType at property '{}'", propertyName);
				propertyHash = hashEmbeddedType(event, state, properties[propertyIndex], value, (ComponentType) types[propertyIndex], reversingHash);
				hashResult = xorWithHash(hashResult, propertyHash);
			} else {
				LOGGER.debug("Found Attribute at property '{}'", propertyName);
				propertyHash = hashAttribute(state, properties[propertyIndex], value, types[propertyIndex]);
				hashResult = xorWithHash(hashResult, propertyHash);
			}
		}
		if (propertyHash != null) {
			if (reversingHash) {
				LOGGER.debug("Property '{}' previous value Hash = {}", propertyName, propertyHash);
			} else {
				LOGGER.debug("Property '{}' Hash = {}", propertyName, propertyHash);
			}
		}
		return hashResult;
	}

	/**
	 * Calculate the starting hash. For a partial calculation the previous values of the dirty properties
	 * are removed from the previous hash.
	 *
	 * @return
	 */
	private Long getStartingHash(DiscrepancyVersionHashEvent event, EntityState state) {

		if (!event.isFullCalculation()) {
			LOGGER.debug("Partial recalculation required");
			Long previousHash = event.getPreviousHash();
			LOGGER.debug("Current Hash = {}", previousHash);

            List<String> properties = Arrays.asList(state.getProperties());
            Set<DirtyHashProperty> dirtyProperties = event.getDirtyProperties();
			LOGGER.debug("Dirty Properties = {}", dirtyProperties.toString());
			LOGGER.debug("Removing previous values from Hash...");
			Set<Integer> seenIndex = new HashSet<Integer>();
			for (DirtyHashProperty dirtyProperty : dirtyProperties) {
			    int propertyIndex = properties.indexOf(dirtyProperty.getPropertyName());
			    // Each index is reversed at most once, because XORing the same previous value
			    // twice would put it back. Names not among the entity's properties are skipped.
			    if (propertyIndex >= 0 && seenIndex.add(propertyIndex)) {
    				previousHash = hashByType(event, state, previousHash, propertyIndex, dirtyProperty.getPreviousValue(), true);
    				LOGGER.debug("Removing old value for '{}' produces Version Hash = {}", dirtyProperty.getPropertyName(), previousHash);
			    }
			}
			return previousHash;
		} else {
			LOGGER.debug("Full calculation required");
			// 5 is the seed for a full calculation. A partial result only matches a full one if
			// both start from this value.
			return 5L;
		}
	}

	/**
	 * Get the indexes of the properties whose values need to be added to the hash
	 *
	 * @return
	 */
	private List<Integer> getValuesToProcess(DiscrepancyVersionHashEvent event, EntityState state) {
	        
		List<Integer> propertyIndexesToProcess = new ArrayList<Integer>();

		if (event.isFullCalculation()) {

			for (int i = 0; i < state.getValues().length; i++) {
				propertyIndexesToProcess.add(i);
			}
		} else {

		    Set<DirtyHashProperty> dirtyProperties = event.getDirtyProperties();

		    Set<Integer> seenIndexes = new HashSet<Integer>();
			List<String> propertyNames = Arrays.asList(state.getProperties());
			for (DirtyHashProperty property : dirtyProperties) {
			    int index = propertyNames.indexOf(property.getPropertyName());
                // add index to list if index is valid and it is not seen before
			    if (index >= 0 && seenIndexes.add(index)) {
			        propertyIndexesToProcess.add(index);
			    }
			}
		}
		return propertyIndexesToProcess;
	}
	
	private boolean includeProperty(DiscrepancyVersionHashEvent event, EntityState state, String propertyName) {
	    
        // Versioning properties, relation hash and HUR back references, and local unique
        // constraint properties are excluded. Including the stored hash in its own input would
        // make it change on every write.
        boolean include = !VersionedDomainObjectTablePerClassPersister.getVersionProperties().contains(propertyName);

        if (include) {
            // Need this to make sure that Hash and HUR back references are not included in the Hash
            include = !state.getEntity().getEntityMetaData().getRelationHashProperties().values().contains(propertyName);
        }
        if (include) {
            include = !state.getEntity().getEntityMetaData().getRelationHURProperties().values().contains(propertyName);
        }
        if (include) {
            include = !state.getEntity().getEntityMetaData().getLocalUniqueConstraintProperties().values().contains(propertyName);
        }
        if (!include) {
            int propertyIndex = Arrays.asList(state.getProperties()).indexOf(propertyName);
            // The index is recorded so the event knows the property took no part in the hash.
            event.addIgnoredProperty(propertyIndex);
            LOGGER.debug("Ignoring Versioning property '{}'", propertyName);
        }
        return include;
	}

	/**
	 * Composite relationships are allowed when composite relationship discrepancies are enabled in the
	 * DiscrepancyMode, other relationships when association relationship discrepancies are enabled.
	 *
	 * @param state
	 * @param event
	 * @param persister
	 * @param metaData
	 * @return Is the relationship counted in the hash
	 */
	private boolean relationshipAllowed(DiscrepancyVersionHashEvent event, EntityState state, EntityPersister persister,
                                        RelationMetaData metaData) {
	    
		boolean compositeRelationship = metaData.getRelationType().equals(RelationCategory.COMPOSITION);
		boolean allowed = false;
		if(compositeRelationship) {
		    allowed = sessionConfiguration.getDiscrepancyMode().isCompositeRelationshipDiscrepanciesEnabled();
		} else {
		    allowed = sessionConfiguration.getDiscrepancyMode().isAssociationRelationshipDiscrepanciesEnabled();
		}
		if (!allowed) {
		    // The ignored index is recorded even when the relationship is only being considered,
		    // for example when reversing.
		    event.addIgnoredProperty(Arrays.asList(state.getProperties()).indexOf(metaData.getRelationName()));
			LOGGER.debug("Relationship '{}' ignored when using {} DiscrepancyMode", metaData.getRelationName(), sessionConfiguration.getDiscrepancyMode());
		}
		return allowed;
	}

	/**
	 * XOR the addition into the current hash
	 *
	 * @param currentHash
	 * @param additionToHash
	 * @return
	 */
	private Long xorWithHash(Long currentHash, Long additionToHash) {

		// XOR is its own inverse, so applying the same value twice cancels it. A partial
		// calculation relies on this to remove a previous value and add the new one. It also means
		// order never matters, and a value hashing to 0 leaves the hash unchanged.
		return currentHash ^ additionToHash;
	}

	/**
	 * Gets the object id of the entity or of its proxy. Throws if the entity cannot be identified.
	 *
	 * @param entity
	 * @return
	 */
	private Long getObjectId(Object entity) {
	    
		// For a proxy the identifier is read without initialising it. It may be a RevisionKey or a
		// plain Long.
		if (entity instanceof HibernateProxy) {
			Object identifier = ((HibernateProxy) entity).getHibernateLazyInitializer().getIdentifier();
			
			if (identifier instanceof RevisionKey) {
			    return ((RevisionKey) identifier).getObjectId();
			}
			if (identifier instanceof Long) {
			    return (Long) identifier;
			}
		} else {
			// Regular Hibernate Entity
			if (entity instanceof VersionedHibernateEntity) {
			    return ((VersionedHibernateEntity) entity).getObjectId();
			}
			// Hibernate LOB Entity
			if (entity instanceof VersionedHibernateLob) {
			    return ((VersionedHibernateLob) entity).getObjectId();
			}
		}
		// Reached for any other type, and for a proxy whose identifier is neither RevisionKey nor
		// Long.
		throw new COSERuntimeException(MessageFormat.format("HibernateDiscrepancyCalculationEvent could not identify entity {0}", entity));
	}

	private Long getPropertyHash(int valueHash, String attributeName) {
	    
        // The product is computed in int and wraps before it is widened, so results stay in int
        // range. Changing the arithmetic changes every stored hash built through this overload.
        return(long) (valueHash * 31 * attributeName.hashCode());
    }
	
	private Long getPropertyHash(long valueHash, String attributeName) {
		// A zero value hash or a zero name hash code gives 0, which leaves the combined hash
		// unchanged.
		return valueHash * 31L * attributeName.hashCode();
	}

	/**
	 * Calculate hash of any non-id, non-relationship value
	 *
	 * @param state
	 * @param attributeName
	 * @param attribute
	 * @param type
	 * @return
	 */
	private Long hashAttribute(EntityState state, String attributeName, Object attribute, Type type) {
		
		// Null Attribute
		if (attribute == null) {
			LOGGER.debug("Property '{}' value = {}", attributeName, "null");
			return getHashForNull(attributeName);
		}
		Object valueToLog = attribute;
		long hash;
		// BigInteger
		if (attribute instanceof BigInteger){
			hash = CRC64.checksum(((BigInteger)attribute).toByteArray());
		
		// BigDecimal	
		} else if (attribute instanceof BigDecimal) {
			// toPlainString keeps the scale, so 1.0 and 1.00 hash differently.
			hash = CRC64.checksum(((BigDecimal)attribute).toPlainString().getBytes());
		
		// Double
		} else if (attribute instanceof Double) {
			hash = Double.doubleToLongBits((Double) attribute);
		
		// Float
		} else if (attribute instanceof Float) {
			// Widening to double gives a Float the same hash as a Double of equal value, for
			// example 1.5f and 1.5.
			Double doubleCopy = ((Float)attribute).doubleValue();
			hash = Double.doubleToLongBits(doubleCopy);
		
		// Other numbers
		} else if (attribute instanceof Number) {
			hash = ((Number)attribute).longValue();
		
			// String
		} else if (attribute instanceof String) {
			// An empty string hashes the same as null.
			if (((String) attribute).isEmpty()) {
				return getHashForNull(attributeName);
			}
			// getBytes uses the platform default charset, so stored hashes depend on it for
			// non-ASCII text.
			hash = CRC64.checksum(((String) attribute).getBytes());
		
		// Date
		} else if (attribute instanceof Date) {
		    
			String dateString;
			// The pattern follows the exact Hibernate type class, so subclasses of DateType or
			// TimeType fall through to the timestamp pattern. Stored hashes depend on these
			// patterns and the default time zone.
			if (type.getClass().equals(DateType.class)) {
			    dateString = DATE_FORMAT.get().format(attribute);
			} else if (type.getClass().equals(TimeType.class)) {
			    dateString = TIME_FORMAT.get().format(attribute);
			} else {
			    dateString = TIMESTAMP_FORMAT.get().format(attribute);
			}
			valueToLog = dateString;
			hash = CRC64.checksum(dateString.getBytes());
		
		// Enum
		} else if (attribute.getClass().isEnum()) {
			// The enum name is hashed rather than hashCode(), because Enum.hashCode is identity
			// based and can differ between JVM runs.
			String enumStr = attribute.toString();
			hash = CRC64.checksum(enumStr.getBytes());
		
		// Other types (e.g. Boolean)
		} else {
			// The fallback relies on hashCode being stable across runs for the type, as it is for
			// Boolean.
			hash = attribute.hashCode();
		}
		
		LOGGER.debug("Property '{}' value = {}", attributeName, valueToLog);
		return getPropertyHash(hash, attributeName);
	}

    /**
     * Hash a relationship to a single entity based on the object id of the related entity.
     *
     * @param state
     * @param relationshipName
     * @param entity
     * @param forceUseLoadedState
     * @return
     */
	private Long hashEntityRelationship(DiscrepancyVersionHashEvent event, EntityState state, String relationshipName, Object entity, boolean forceUseLoadedState) {

		// Ignore the relationship when the owning object is being deleted
		if (event.isDeletingObject()) {
			LOGGER.debug("Property '{}' value = {}", relationshipName, "null");
			return getHashForNull(relationshipName);
		}

		// Related entity is null
		if (entity == null) {
			LOGGER.debug("Property '{}' value = {}", relationshipName, "null");
			return getHashForNull(relationshipName);
		}

		// Use the loaded state when forced or when the entity state requires it
		boolean useLoadedState = forceUseLoadedState;
		useLoadedState |= state.isUseLoadedState();

		// Check if you deleted the entity. If so, ignore that relationship
		if (!useLoadedState && deletedEntity(entity)) {
			LOGGER.debug("Property '{}' value = {}", relationshipName, "null");
			return getHashForNull(relationshipName);
		}
        
        Long objectId = getObjectId(entity);
        LOGGER.debug("Property '{}' value = {}", relationshipName, objectId);
        // Long.hashCode folds the id to an int, and the int overload of getPropertyHash is used.
        return getPropertyHash(objectId.hashCode(), relationshipName);
	}

	/**
	 * Get the hash for the collection relationship: the previous relation hash when reversing or using the
	 * loaded state, an adjustment of the previous hash for an uninitialised persistent set, or else a full calculation.
	 *
	 * @param state
     *            of this entity
	 * @param collection
	 * @param relationName
	 * @param reversingHash
	 * @return
	 */
    private Long hashCollectionRelationship(EntityState state, Set collection, String relationName, boolean reversingHash,
                                            DiscrepancyVersionHashEvent event, boolean forceRecalculateFully) {

        // When reversing or using the loaded state, the relation hash is taken as it stood, not
        // recomputed from the collection.
        boolean usePrevious = reversingHash || state.isUseLoadedState();
        if (usePrevious) {
            // use the queued update of the relation hash, otherwise the stored relation hash
            String hashProperty = state.getEntity().getEntityMetaData().getRelationHashProperties().get(relationName);
            Long previousRelationHash = null;

            @SuppressWarnings("unchecked")
            PropertyUpdateAction.Values updateToHash = ((VersioningSessionImpl) state.getEntity().getRevisionKey().getVersioningSession())
                            .getDirectActionQueue().hasUpdate(state.getEntity().getRevisionKey(), hashProperty);
            if (updateToHash != null) {
                previousRelationHash = (Long) updateToHash.getNewValue();
            }
            if (previousRelationHash == null) {
                previousRelationHash = state.getEntity().getHashForRelation(relationName);
            }
            LOGGER.debug("Reversing Property '{}' using previous Relation Hash value = {}", relationName, previousRelationHash);
            return previousRelationHash;

            //do adjusted only if a change in a persisted collection
        } else if (collection instanceof PersistentSet) {
            PersistentSet persistentSet = (PersistentSet) collection;
            String relationHashPropertyName = state.getEntity().getEntityMetaData().getRelationHashProperties().get(relationName);
            // The previous relation hash is read from the loaded state, so a relation hash set
            // during this session does not enable adjustment.
            Long previousRelationHash = (Long) COSEHibernateUtils.getProperty(state.getLoadedState(), relationHashPropertyName, state.getProperties());

            //adjust only when not deleting, the set is not initialised and a previous hash exists
            if (!event.isDeletingObject() && !persistentSet.wasInitialized() && previousRelationHash != null && !forceRecalculateFully) {
                return getHashForCollectionByAdjustment(state, persistentSet, relationName);

            //otherwise calculate the full hash
            } else {
                return getFullHashForCollection(event, state, persistentSet, relationName);
            }
        //not a persistent set, calculate the full hash
		} else {
			return getFullHashForCollection(event, state, collection, relationName);
		}
	}

	private long hashCollectionId(Long objectId) {
        
        // objectId is assumed non-negative, since a negative remainder would be an invalid array
        // index. Example: objectId 27 picks index 27 ('B') and repeat 27 % 10 + 1 = 8, so the
        // checksum is taken over "BBBBBBBB27BBBBBBBB".
        int index = (int) (objectId % CHARACTER_LOOKUP.length);
        char selectedChar = CHARACTER_LOOKUP[index];
        int repeat = (int) (objectId % 10 + 1);
        String extra = StringUtils.repeat(selectedChar, repeat);
        return CRC64.checksum((extra + Long.toString(objectId) + extra).getBytes());
    }

	/**
     * Calculate full collection Hash from the ids in the collection and the delayed and deleted back references.
     *
     * @param owner
     *            of collection
     * @param collection
     * @param relationName
     * @return
     */
    private Long getFullHashForCollection(DiscrepancyVersionHashEvent event, EntityState owner, Collection collection, String relationName) {

        LOGGER.debug("Generating Full Relation Hash for Collection Property '{}' ", relationName);        
        Set<Long> collectionIds = null;
        // A deleted owner hashes as an empty collection.
        if (event.isDeletingObject()) {
            //we are deleting this object, treat it as collection with 0 elements
            collectionIds = new LinkedHashSet<Long>(0);
        } else {
            collectionIds = getIdsFromInitialisedSet(collection, false);
            
            // Removals are applied before additions, so an id in both lists ends up present.
            // Deleted back references are removed last and override both.
            Set<? extends InventoryEntity> delayedBackRefsToRemove = owner.getEntity().getDelayedBackReferencesToRemove(relationName);
            if (delayedBackRefsToRemove != null) {
                for (InventoryEntity toRemove : delayedBackRefsToRemove) {
                    collectionIds.remove(toRemove.getObjectId());
                }
            }
            
            Set<? extends InventoryEntity> delayedBackRefsToAdd = owner.getEntity().getDelayedBackReferencesToAdd(relationName);
            if (delayedBackRefsToAdd != null) {
                for (InventoryEntity toAdd : delayedBackRefsToAdd) {
                    if (!((VersionedHibernateEntity)toAdd).isDeleted()) {
                        collectionIds.add(toAdd.getObjectId());
                    }
                }
            }

            Set<Long> deletedBackReferencedIds = owner.getEntity().getRevisionKey().getDeletedBackReferencedObjects().get(relationName);
            if (deletedBackReferencedIds != null) {
                collectionIds.removeAll(deletedBackReferencedIds);
            }
        }
        
		LOGGER.debug("Property '{}' value = {}", relationName, collectionIds);
        
		// The seed is the relation name hash code, so an empty collection hashes to
		// relationName.hashCode(). Ids are XORed, so element order does not matter, and the set
		// ensures each id counts once.
		long hash = relationName.hashCode();
        for (Long elementId : collectionIds) {
            hash = xorWithHash(hash, hashCollectionId(elementId));
        }
        return hash;
	}

    /**
     * Adjust the previous collection hash with the delayed back references to remove/add and the deleted back references.
     *
     * @param owner
     * @param persistentSet
     * @param relationName
     * @return
     */
    private Long getHashForCollectionByAdjustment(EntityState owner, PersistentSet persistentSet, String relationName) {

        //find the previous relation hash
        String hashProperty = owner.getEntity().getEntityMetaData().getRelationHashProperties().get(relationName);
        Long previousRelationHash = null;
        
        @SuppressWarnings("unchecked")
        PropertyUpdateAction.Values updateToHash = ((VersioningSessionImpl) owner.getEntity().getRevisionKey().getVersioningSession())
                        .getDirectActionQueue().hasUpdate(owner.getEntity().getRevisionKey(), hashProperty);
        if (updateToHash != null) {
            previousRelationHash = (Long) updateToHash.getNewValue();
        }
        if (previousRelationHash == null) {
            previousRelationHash = owner.getEntity().getHashForRelation(relationName);
        }
        LOGGER.debug("Adjusting Relation Hash for Collection Property '{}': previous Relation Hash value = {}", relationName, previousRelationHash);    
        
        Long adjustedHash = previousRelationHash;
        Set<Long> adjustedHashCache = new HashSet<Long>();
        
        Map<RevisionKey, List<Long>> processedDelayedBackRefs = ((VersioningSessionImpl) owner.getEntity().getRevisionKey().getVersioningSession())
                            .getProcessedDelayedBackRefs();

        List<Long> processedDelayedBackRefIds = processedDelayedBackRefs.get(owner.getEntity().getRevisionKey());
        
        if (processedDelayedBackRefIds == null) {
            // first time this hash is calculated for this entity, create a place for it
            processedDelayedBackRefIds = new ArrayList<Long>();
        }

        // adjust hash based on delayed back references to remove/add
        Set<? extends InventoryEntity> delayedBackRefsToRemove = owner.getEntity().getDelayedBackReferencesToRemove(relationName);
        if (delayedBackRefsToRemove != null) {
            for (InventoryEntity toRemove : delayedBackRefsToRemove) {
                // Ids already applied to this revision key in this session are skipped. Toggling
                // the same id a second time would undo the earlier adjustment.
                if (processedDelayedBackRefIds.contains(toRemove.getObjectId())) {
                    continue;
                }
                adjustedHash = xorWithHash(adjustedHash, hashCollectionId(toRemove.getObjectId()));
                LOGGER.debug("Adjusting Relation Hash '{}': removing value = {} produces Relation Hash = {}", relationName, toRemove.getObjectId(), adjustedHash);
                adjustedHashCache.add(toRemove.getObjectId());
                processedDelayedBackRefIds.add(toRemove.getObjectId());
            }
        }
        
        Set<Long> deletedObjectsQueuedToBeAddedButNowDeleted = new HashSet<Long>();
        Set<? extends InventoryEntity> delayedBackRefsToAdd = owner.getEntity().getDelayedBackReferencesToAdd(relationName);
        if (delayedBackRefsToAdd != null) {
            for (InventoryEntity toAdd : delayedBackRefsToAdd) {
                if (!((VersionedHibernateEntity)toAdd).isDeleted()) {
                    if (processedDelayedBackRefIds.contains(toAdd.getObjectId())) {
                        continue;
                    }
                    adjustedHash = xorWithHash(adjustedHash, hashCollectionId(toAdd.getObjectId()));
                    LOGGER.debug("Adjusting Relation Hash '{}': adding value = {} produces Relation Hash = {}", relationName, toAdd.getObjectId(), adjustedHash);
                    processedDelayedBackRefIds.add(toAdd.getObjectId());
                } else {
                    deletedObjectsQueuedToBeAddedButNowDeleted.add(toAdd.getObjectId());
                }
            }
        }
        
        Set<Long> deletedBackReferenceIds = owner.getEntity().getRevisionKey().getDeletedBackReferencedObjects().get(relationName);
        if (deletedBackReferenceIds != null) {
            for (Long objectId : deletedBackReferenceIds) {
                // check if the object being used is not already in the hash
                // and the object is not in the set of deleted objects that have
                // been queued to be added/removed
                if (!adjustedHashCache.contains(objectId) && !deletedObjectsQueuedToBeAddedButNowDeleted.contains(objectId)) {
                    if (processedDelayedBackRefIds.contains(objectId)) {
                        continue;
                    }
                    adjustedHash = xorWithHash(adjustedHash, hashCollectionId(objectId));
                    LOGGER.debug("Adjusting Relation Hash '{}': removing value = {} (due to deletion) produces Relation Hash = {}", relationName, objectId, adjustedHash);
                    processedDelayedBackRefIds.add(objectId);
                }
            }
        }

        // update the map of processed delayed back refs so that we don't add
        // the delayed back references again
        processedDelayedBackRefs.put(owner.getEntity().getRevisionKey(), processedDelayedBackRefIds);
        return adjustedHash;
    }

    /**
     * Return the set of Ids of this collection set. Will omit ids if the objects are marked deleted.
     *
     * @param targetCollection
     * @return
     */
    private Set<Long> getIdsFromInitialisedSet(Collection targetCollection, boolean keepDeleted) {

		Set<Long> linkedSet = new LinkedHashSet<Long>();
		// Maintain order of collection
		for (Object element : targetCollection) {
			// Elements must be VersionedHibernateEntity when deleted ones are skipped. Iterating a
			// PersistentSet initialises it.
			if (!keepDeleted && ((VersionedHibernateEntity)element).isDeleted()) {
				continue;
			}
			Long objectId = getObjectId(element);
			if (objectId != null) {
				linkedSet.add(objectId);
			}
		}
		return linkedSet;
	}

	/**
	 * Get the deep hash of the embedded type
	 *
	 * @param state
	 * @param embeddedTypeName
	 * @param embeddedType
	 * @param type
	 * @param reversingHash
	 * @return
	 */
	private Long hashEmbeddedType(DiscrepancyVersionHashEvent event, EntityState state, String embeddedTypeName, Object embeddedType, ComponentType type, boolean reversingHash) {

		// 0 is the XOR identity, so a null embedded object leaves the hash unchanged. This differs
		// from a null attribute, which contributes getHashForNull.
		if (embeddedType == null) {
		    // a null embedded object adds nothing to the hash
			return 0L;
		}

		// Embedded values are seeded with 5 and combined by XOR, like a full entity calculation.
		Long embeddedTypeHash = 5L;
        EntityMode entityMode = session.getEntityMode();
        Object[] subjectValues = type.getPropertyValues(embeddedType, entityMode);
		String[] properties = type.getPropertyNames();
		Type[] propertyTypes = type.getSubtypes();

		for (int i = 0; i < subjectValues.length; i++) {

		    if (propertyTypes[i].isEntityType()) {
				embeddedTypeHash = xorWithHash(embeddedTypeHash, hashEntityRelationship(event, state, properties[i], subjectValues[i], reversingHash));
			} else {
				embeddedTypeHash = xorWithHash(embeddedTypeHash, hashAttribute(state, properties[i], subjectValues[i], propertyTypes[i]));
			}
		}

		return embeddedTypeHash;
	}

    private boolean deletedEntity(Object entity) {

        if (entity instanceof VersionedHibernateEntity) {
            return ((VersionedHibernateEntity) entity).isDeleted();
        } else {
            return false;
        }
    }

	/**
	 * Get null hash
	 *
	 * @param optionalPrefix
	 *            optional string to add to "null" that will be hashcoded
	 * @return
	 */
	private Long getHashForNull(String optionalPrefix) {

		String prefix = (optionalPrefix == null) ? "" : optionalPrefix;
		prefix += "N0u0l0l";

		// The arithmetic is in int before widening. A null prefix hashes the suffix alone.
		return (long) (prefix.hashCode() * 31 + 5);
	}

}
