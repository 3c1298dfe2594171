/*
 * Captures, when constructed, a snapshot of a versioned entity's property values for comparison.
 * When the entity is managed and a second instance shares the very same retrieved revision object,
 * the snapshot is taken from the entry's loaded state instead of the instance's current values.
 * Both the chosen values and the loaded state are copied, references to unsaved entities are
 * nulled in the values, and the deleted flag is read from the snapshot. After construction the
 * object only exposes what it captured.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;

import java.util.Arrays;

import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.ForeignKeys;
import org.hibernate.event.EventSource;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;

/**
 * This class is used to store a snapshot of the state of a versioned entity.
 */
public class EntityState {

  private Object[] values;
  private Object[] loadedState;
  private boolean useLoadedState = false;
  private boolean deleted = false;
  private VersionedHibernateEntity entity;
  private EntityEntry entry;
  private EntityPersister persister;
  private String[] properties;
  private Type[] types;

  public EntityState(EventSource session, VersionedHibernateEntity entity, VersionedHibernateEntity possibleCopy) {
    // The entity name is taken from the canonical class name, so the mapping must register the
    // entity under that name.
    persister = session.getFactory().getEntityPersister(entity.getClass().getCanonicalName());
    properties = persister.getPropertyNames();
    // Get the type of each property
    types = persister.getPropertyTypes();
    // entry is null when the entity is not in the persistence context; loaded state is then never
    // used.
    entry = session.getPersistenceContext().getEntry(entity);
    if (entry != null && possibleCopy != null) {
      RevisionHibernateEntity revision = entity.getRetrievedRevision();
      RevisionHibernateEntity possibleCopyRevision = possibleCopy.getRetrievedRevision();
      // Revisions are compared by identity, so equal but distinct revision objects keep the
      // current values.
      if (revision == possibleCopyRevision) {
        useLoadedState = true;
      }
    }
    Object[] entityState;
    if (useLoadedState) {
      entityState = entry.getLoadedState();
    } else {
      entityState = persister.getPropertyValues(entity, session.getEntityMode());
    }
    // Copied so nullifying transient references below cannot change the entry's loaded-state array
    // or the instance.
    values = Arrays.copyOf(entityState, entityState.length);
    // Without an entry, loadedState is the same array as values and so also sees the nullified
    // references.
    loadedState = entry == null ? values : Arrays.copyOf(entry.getLoadedState(), entry.getLoadedState().length);
    // References to transient entities in values become null, so they match what a flush would
    // write.
    new ForeignKeys.Nullifier(entity, false, false, session).nullifyTransientReferences(values, types);
    final int deletedIndex = Arrays.asList(persister.getPropertyNames()).indexOf("deleted");
    if ((deletedIndex < 0) || (deletedIndex > values.length)) {
      throw new IllegalStateException("No DELETED property found during Discrepancy check. All VersionedHibernateEntity objects should contain a DELETED flag");
    }
    final Long deletedValue = (Long) values[deletedIndex];
    // The deleted property is a Long; 0 means not deleted and any other value, such as 1, means
    // deleted.
    deleted = deletedValue != 0L;
    this.entity = entity;
  }

  public Object[] getValues() {
    return values;
  }

  public Object[] getLoadedState() {
    return loadedState;
  }

  public boolean isUseLoadedState() {
    return useLoadedState;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public VersionedHibernateEntity getEntity() {
    return entity;
  }

  public EntityEntry getEntry() {
    return entry;
  }

  public EntityPersister getPersister() {
    return persister;
  }

  public String[] getProperties() {
    return properties;
  }

  public Type[] getTypes() {
    return types;
  }
}
