package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.entity.BranchEntity;
import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.entity.LockEntity;
import com.veldetia.cose.entity.RevisionEntity;
import com.veldetia.cose.exceptions.PermissionDeniedException;
import com.veldetia.cose.hibernate.HibernateEntity;
import com.veldetia.cose.hibernate.UnversionedHibernateEntity;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.security.PermissionUtilities;
import com.veldetia.cose.session.DeleteMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.engine.CascadeStyle;
import org.hibernate.engine.CascadingAction;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.event.DeleteEvent;
import org.hibernate.event.DeleteEventListener;
import org.hibernate.event.EventSource;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.type.Type;
import org.hibernate.util.IdentitySet;

public class HibernateDeleteEventListener implements DeleteEventListener {
  private static final long serialVersionUID = 1L;

  /**
   * Checks the delete permission, cascades the delete mode to the composition children, unlinks relations and marks
   * unversioned entities as deleted.
   * 
   * @param event The delete event.
   */
  public void onDelete(DeleteEvent event) throws HibernateException {
    onDelete(event, new IdentitySet());
  }

  /**
   * Checks the delete permission, cascades the delete mode to the composition children, unlinks relations and marks
   * unversioned entities as deleted.
   * 
   * @param event The delete event.
   */
  public void onDelete(DeleteEvent event, Set transientEntities) throws HibernateException {
    EventSource session = event.getSession();
    PersistenceContext persistenceContext = session.getPersistenceContext();
    // Unproxying lets the instanceof checks below see the real entity class rather than a lazy
    // proxy.
    Object entity = persistenceContext.unproxyAndReassociate(event.getObject());

    if (entity instanceof HibernateEntity) {
      HibernateEntity hibernateEntity = (HibernateEntity) entity;

      EntityEntry entry = event.getSession().getPersistenceContext().getEntry(entity);
      if (entry != null) {
        // Every persister for a HibernateEntity must be a DomainObjectTablePerClassPersister; any
        // other persister type fails this cast with ClassCastException.
        DomainObjectTablePerClassPersister persister = (DomainObjectTablePerClassPersister) entry.getPersister();

        if (persister.isUsingDataLevelSecurity()) {
          // This runs before any delete mode or relation is touched, so a refusal thrown here
          // leaves the entity and its related objects unchanged.
          PermissionUtilities.checkDeletePermitted(hibernateEntity.getDomainObject());
        }
      }

      // The mode is pushed to all composition children before relations are unlinked, so each
      // child carries the parent's mode from this point on.
      inheritDeleteMode(hibernateEntity, hibernateEntity.getDeleteMode(), new HashSet<HibernateEntity>());
      // Relations without own columns are unlinked only in SAFE mode; composite parent relations
      // are unlinked in every mode.
      clearForeignKeysAndCompositeParentsAndCheckSecurity(event, hibernateEntity, hibernateEntity.getDeleteMode()
          .equals(DeleteMode.SAFE));

      if (hibernateEntity instanceof UnversionedHibernateEntity) {
        UnversionedHibernateEntity unversionedHibernateEntity = (UnversionedHibernateEntity) hibernateEntity;
        // Only unversioned entities are flagged here; versioned ones keep their deleted flag as it
        // was.
        unversionedHibernateEntity.setDeleted(true);
      }
    }
  }

  /**
   * Any HibernateEntity that is neither unversioned nor versioned reports not deleted, so it is
   * always considered for unlinking.
   */
  private boolean getDeleted(HibernateEntity e) {
    if (e instanceof UnversionedHibernateEntity) {
      return ((UnversionedHibernateEntity) e).isDeleted();
    }
    else if (e instanceof VersionedHibernateEntity) {
      return ((VersionedHibernateEntity) e).isDeleted();
    }

    return false;
  }

  /**
   * Cascades the specified delete mode down the composition hierachy.
   * 
   * Stops descending into objects that have already been processed.
   * 
   * @param entity the entity to consider
   * @param deleteMode the delete mode to inherit
   * @param processedEntities Set of previously processed entities.
   */
  private void inheritDeleteMode(HibernateEntity entity, DeleteMode deleteMode, Set<HibernateEntity> processedEntities) {
    // Set.add returns false for an entity already seen, so shared children and cycles in the
    // composition graph are visited once and the recursion ends. Each child must be a
    // HibernateEntity or the cast fails.
    if (processedEntities.add(entity)) {
      entity.setDeleteMode(deleteMode);

      for (InventoryEntity child : entity.getCompositionChildren()) {
        inheritDeleteMode((HibernateEntity) child, deleteMode, processedEntities);
      }
    }
  }

  /**
   * Loops over all mapped relation properties of a domain object and unlinks the related domain objects, recording
   * related objects that may not be updated.
   * 
   * @param event the delete event
   * @param entity the entity being deleted
   * @param checkForPermission whether relations without own columns need to be unlinked
   */
  private void clearForeignKeysAndCompositeParentsAndCheckSecurity(DeleteEvent event, HibernateEntity entity,
      boolean checkForPermission) {
    EntityEntry entry = event.getSession().getPersistenceContext().getEntry(entity);

    // Branch, revision and lock entities are deleted without unlinking or permission checks. An
    // entity missing from the persistence context is also left untouched.
    if (!isAVersioningEntity(entity)) { // branch, revision and lock entities are skipped
      if (entry != null) {
        AbstractEntityPersister persister = (AbstractEntityPersister) entry.getPersister();
        Object[] propertyValues = persister.getPropertyValues(entity, event.getSession().getEntityMode());
        String[] propertyNames = persister.getPropertyNames();
        Type[] propertyTypes = persister.getPropertyTypes();
        CascadeStyle[] cascadeStyles = persister.getPropertyCascadeStyles();

        Set<String> compositeParentRelations = entity.getCompositeParentRelations();

        for (int i = 0; i < propertyValues.length; i++) {
          String[] propertyColumns = persister.getPropertyColumnNames(i);
          Type propertyType = propertyTypes[i];
          Object valueToDelete = propertyValues[i];

          // Only interested in to-one or to-many relations
          if (valueToDelete != null && (propertyType.isEntityType() || propertyType.isCollectionType())) {
            DomainObjectTablePerClassPersister domainObjectPersister = (DomainObjectTablePerClassPersister) persister;
            // mappedBy names the relation on the other side; it is used when this side has no
            // metadata for the relation.
            String mappedBy = domainObjectPersister.getPropertyMappedByValue(i);

            // If cascade style == delete, this relation will be deleted anyway
            if (!cascadeStyles[i].doCascade(CascadingAction.DELETE)) {
              // Relations without own columns are unlinked when required, composite parent relations always
              boolean unlinkRelation = (checkForPermission && (propertyColumns == null || propertyColumns.length == 0))
                  || compositeParentRelations.contains(propertyNames[i]);

              // Relation is known on this side: unlink it from the deleted entity
              if (hasKnowledgeOfRelationship(propertyNames[i], entity)) {
                if (valueToDelete instanceof Set) {
                  // This iterates over a copy, because unlinking through removeRelatedObject can
                  // change the mapped set while the loop is still walking it.
                  Set<?> relatedObjects = new HashSet<Object>((Set<?>) valueToDelete);

                  for (Object relatedObject : relatedObjects) {
                    // Elements that are not HibernateEntity, or are already flagged deleted, are
                    // left alone. For the rest, a unidirectional relation short-circuits the
                    // permission check, so no security issue is ever recorded for it. Otherwise
                    // the check runs and records an issue even when unlinkRelation is false and
                    // nothing gets unlinked.
                    if ((relatedObject instanceof HibernateEntity) && !getDeleted((HibernateEntity) relatedObject)) {
                      // unidirectional relations need no permission check
                      if ((isUnidirectional(propertyNames[i], entity) || locateUpdatePermissionIssues(
                          (HibernateEntity) relatedObject, entity, propertyNames[i], domainObjectPersister))) {
                        // relation needs unlinking
                        if (unlinkRelation) {
                          // is not a composite relation
                          if (!isCompositeChild(propertyNames[i], entity, mappedBy, (HibernateEntity) relatedObject)) {
                            entity.getDomainObject().removeRelatedObject(propertyNames[i],
                                ((HibernateEntity) relatedObject).getDomainObject());
                          }
                        }
                      }
                    }
                  }
                }
                else {
                  if (valueToDelete instanceof HibernateEntity) {
                    HibernateEntity relatedObject = (HibernateEntity) valueToDelete;
                    if (!getDeleted(relatedObject)) {
                      if ((isUnidirectional(propertyNames[i], entity) || locateUpdatePermissionIssues(relatedObject,
                          entity, propertyNames[i], domainObjectPersister))) {
                        if (unlinkRelation) {
                          if (!isCompositeChild(propertyNames[i], entity, mappedBy, relatedObject)) {
                            entity.getDomainObject().removeRelatedObject(propertyNames[i],
                                relatedObject.getDomainObject());
                          }
                        }
                      }
                    }
                  }
                }
              }
              else {
                // Relation is unknown on this side: unlink it from the other end
                if (valueToDelete instanceof Set) {
                  // This side has no metadata for the relation, so it is removed from the related
                  // object under its mappedBy name. Unidirectionality is not consulted here, and
                  // every related object is permission-checked.
                  Set<?> relatedObjects = new HashSet<Object>((Set<?>) valueToDelete);

                  for (Object relatedObject : relatedObjects) {
                    if ((relatedObject instanceof HibernateEntity) && !getDeleted((HibernateEntity) relatedObject)
                        && locateUpdatePermissionIssues((HibernateEntity) relatedObject, entity, mappedBy,
                            domainObjectPersister)) {
                      if (unlinkRelation) {
                        if (!isCompositeChild(propertyNames[i], entity, mappedBy, (HibernateEntity) relatedObject)) {
                          ((HibernateEntity) relatedObject).getDomainObject().removeRelatedObject(mappedBy,
                              entity.getDomainObject());
                        }
                      }
                    }
                  }
                }
                else {
                  if (valueToDelete instanceof HibernateEntity) {
                    HibernateEntity relatedObject = (HibernateEntity) valueToDelete;
                    if (!getDeleted(relatedObject)
                        && locateUpdatePermissionIssues(relatedObject, entity, mappedBy, domainObjectPersister)) {
                      if (unlinkRelation) {
                        if (!isCompositeChild(propertyNames[i], entity, mappedBy, relatedObject)) {
                          relatedObject.getDomainObject().removeRelatedObject(mappedBy, entity.getDomainObject());
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Checks if the relatedObject is updatable when data level security is used; if it is not, the relation is recorded
   * in the deletedObject's security delete issues.
   * 
   * @param relatedObject Object whose update permission is checked.
   * @param deletedObject Object from which the relation needs to be unlinked
   * @param relationAlias name of the relation under which an issue is recorded
   * @return false if the related object may not be updated
   */
  protected boolean locateUpdatePermissionIssues(HibernateEntity relatedObject, HibernateEntity deletedObject,
      String relationAlias, DomainObjectTablePerClassPersister domainObjectPersister) {
    // Without data level security, every update counts as permitted and nothing is recorded.
    if(domainObjectPersister.isUsingDataLevelSecurity()){
      try {
        PermissionUtilities.checkUpdatePermitted(relatedObject.getDomainObject());
      }
      catch (PermissionDeniedException e) {
        // The denied relation is recorded against the deleted object instead of being thrown, and
        // false tells the caller not to unlink it.
        deletedObject.getSecurityDeleteIssues().put(relationAlias, relatedObject);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true if the entity has knowledge (MetaData) about the specified relation.
   * 
   * @param relationName the relation name
   * @param entity the entity
   * @return true if the relation metadata exists
   */
  protected boolean hasKnowledgeOfRelationship(String relationName, HibernateEntity entity) {
    RelationMetaData relationMetaData = entity.getDomainObject().getClassMetaData()
        .getRelationMetaData().get(relationName);

    return relationMetaData != null;
  }

  /**
   * Returns true if the relation set up for the entity is unidirectional.
   */
  protected boolean isUnidirectional(String relationName, HibernateEntity entity) {
    RelationMetaData relationMetaData = entity.getDomainObject().getClassMetaData()
        .getRelationMetaData().get(relationName);

    // This dereferences the metadata without a null check, so callers must first confirm the
    // relation is known with hasKnowledgeOfRelationship, as the only caller here does.
    return relationMetaData.isUniDirectional();
  }

  /**
   * The relation is a composite relation if either the entity lists it as a composite child relation or the possible
   * child lists the other end as a composite parent relation.
   */
  protected boolean isCompositeChild(String relationName, HibernateEntity entity, String mappedBy,
      HibernateEntity possibleChild) {
    return entity.getCompositeChildRelations().contains(relationName)
        || possibleChild.getCompositeParentRelations().contains(mappedBy);
  }

  /**
   * Return true if the specified entity is a branch, revision or lock entity.
   */
  protected boolean isAVersioningEntity(HibernateEntity entity) {
    // isAssignableFrom also matches subclasses of the three versioning entity types.
    return BranchEntity.class.isAssignableFrom(entity.getClass())
        || RevisionEntity.class.isAssignableFrom(entity.getClass())
        || LockEntity.class.isAssignableFrom(entity.getClass());
  }

  /**
   * Utility method to return a set of related objects based on the relation name.
   * 
   * Returns an empty set if there is no driving object or if the driving object contains a null relation.
   * 
   * @param drivingObject Driving object which contains the relation.
   * @param relationName Name of the relation for which all associated objects need to be returned.
   * @return Set containing all the related objects for the given relation name.
   */
  public static Set<DomainObject> getRelatedObjects(DomainObject drivingObject, String relationName) {
    if (drivingObject == null) {
      return Collections.emptySet();
    }

    Object relation = drivingObject.getRelation(relationName);

    if (relation == null) {
      return Collections.emptySet();
    }

    if (relation instanceof Set<?>) {
      // This returns a new HashSet, so callers can change the result without altering the
      // relation. An empty result is the immutable Collections.emptySet and rejects changes.
      return new HashSet<DomainObject>((Set<DomainObject>) relation);
    }

    // A to-one relation is wrapped in a one-element set.
    Set<DomainObject> relationSet = new HashSet<DomainObject>();
    relationSet.add((DomainObject) relation);

    return relationSet;
  }
}
