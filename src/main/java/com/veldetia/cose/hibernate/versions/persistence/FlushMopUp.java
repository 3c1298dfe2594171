/*
 * Holds the bookkeeping for one versioning session's flush, keyed by RevisionKey. Update actions
 * deferred to after the flush are queued with addToMopUp and run by executeMopUp; cancelMopUp
 * removes a key's queued action and diverts later additions for that key into late amendments,
 * which makeLateAmendment reapplies to a state array. createMopUpQueue adds a dummy revision
 * update so the action queue has work on flush. Separately, dependencies of a parent entity are
 * recorded and persisted by persistTransientDependencies once that parent is managed.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.CoseEntity;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;
import com.veldetia.cose.hibernate.versions.VersioningSessionImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.action.EntityUpdateAction;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.event.EventSource;

// Pretty much a struct for storing data needed for the mop up
public class FlushMopUp {

  /**
   * A struct storing the key data used in the mop up action method
   */
  private static class MopUpAction {

    private EntityUpdateAction updateAction;
    /**
     * When null, executeMopUp leaves the instance's lock version unchanged.
     */
    private Integer nextVersion;

    public MopUpAction(EntityUpdateAction updateAction, Integer nextVersion) {
      this.updateAction = updateAction;
      this.nextVersion = nextVersion;
    }

    public String toString() {
      return updateAction.toString();
    }

  }

  /**
   * A struct storing the key data used in the late amendment action method
   */
  private static class LateAmendmentAction {

    /**
     * amendedValues is a full state array; only the positions listed in dirtyProperties are copied
     * from it.
     */
    private Object[] amendedValues;
    private int[] dirtyProperties;

    public LateAmendmentAction(Object[] values, int[] dirtyProperties) {
      if (values == null) {
        throw new IllegalArgumentException("Missing object values in MopUpAction");
      }
      if (dirtyProperties == null) {
        throw new IllegalArgumentException("Missing dirty properties in MopUpAction");
      }
      this.amendedValues = values;
      this.dirtyProperties = dirtyProperties;
    }

    public String toString() {
      String str = "Dirty Properties: " + java.util.Arrays.toString(dirtyProperties);
      str += ", Amended Values: " + java.util.Arrays.toString(amendedValues);
      return str;
    }
  }

  /**
   * One pending action per key; adding again for the same key replaces the earlier one.
   */
  private Map<RevisionKey, MopUpAction> flushMopUp;
  /**
   * Keys cancelled since the last executeMopUp; their later additions become late amendments.
   */
  private Set<RevisionKey> cancelMopUp;
  private Map<RevisionKey, LateAmendmentAction> lateAmendments;
  private Map<CoseEntity, Set<CoseEntity>> transientDependencies;
  static final String DUMMY_QUEUE_NAME = "Flush Mop Up Queue";

  public FlushMopUp() {
    flushMopUp = new HashMap<RevisionKey, MopUpAction>();
    cancelMopUp = new HashSet<RevisionKey>();
    lateAmendments = new HashMap<RevisionKey, LateAmendmentAction>();
    transientDependencies = new HashMap<CoseEntity, Set<CoseEntity>>();
  }

  public void createMopUpQueue(EventSource session, VersioningSessionImpl versioningSession) {
    RevisionHibernateEntity revisionEntity = versioningSession.getRevisionEntity();
    // The current revision entity must already be managed, otherwise no update action can be built
    // for it.
    EntityEntry entry = session.getPersistenceContext().getEntry(revisionEntity);
    if (entry == null) {
      throw new IllegalStateException("Current revision not found in Session persistence context");
    }
    Object[] values = entry.getPersister().getPropertyValues(revisionEntity, session.getEntityMode());
    Object version = entry.getVersion();

    // Copy the values with the name replaced by the dummy queue name
    Object[] dummyValues = Arrays.copyOf(values, values.length);
    // setProperty writes the dummy name into the copy and returns the index of the name property,
    // which becomes the only dirty index.
    int nameProperty = COSEHibernateUtils.setProperty(dummyValues, "name", entry.getPersister().getPropertyNames(), DUMMY_QUEUE_NAME);
    int[] dirtyProperties = new int[]{nameProperty};

    // Create a dummy action to queue so that the action queue won't be empty on flush
    EntityUpdateAction dummyUpdate = new EntityUpdateAction(revisionEntity.getObjectId(), values, dirtyProperties, false, dummyValues, version, version, revisionEntity, entry.getRowId(), entry.getPersister(), session);
    // The action's new state is the real values and its previous state is the copy with the dummy
    // name, with the same version before and after, so the revision row is updated without a
    // version change.
    session.getActionQueue().addAction(dummyUpdate);
  }

  void addToMopUp(RevisionKey key, EntityUpdateAction action, Integer nextVersion, Object[] values, int[] dirtyProperties) {
    // Example: after cancelMopUp(k), addToMopUp(k, ...) queues nothing and stores the values and
    // dirty indices for makeLateAmendment(k, ...).
    if (!cancelMopUp.contains(key)) {
      flushMopUp.put(key, new MopUpAction(action, nextVersion));
    } else {
      lateAmendments.put(key, new LateAmendmentAction(values, dirtyProperties));
    }
  }

  /**
   * Overwrites the caller's array in place, only at the recorded dirty indices; with dirty indices
   * {2, 5}, values[2] and values[5] are replaced; with no amendment for the key it does nothing.
   */
  void makeLateAmendment(RevisionKey key, Object[] values) {
    LateAmendmentAction action = lateAmendments.get(key);
    if (action != null) {
      for (int i : action.dirtyProperties) {
        values[i] = action.amendedValues[i];
      }
    }
  }

  /**
   * Drops any queued action and blocks new ones for the key until executeMopUp resets the
   * cancellations.
   */
  void cancelMopUp(RevisionKey key) {
    flushMopUp.remove(key);
    cancelMopUp.add(key);
  }

  public void clearLateAmendments() {
    lateAmendments.clear();
  }

  /**
   * Executes the queued mop up update actions and resets the queue.
   */
  public void executeMopUp() {
    // The map is swapped before running so that addToMopUp calls made while actions execute land
    // in the fresh map instead of the one being iterated.
    Map<RevisionKey, MopUpAction> copyOfMopUp = flushMopUp;
    flushMopUp = new HashMap<RevisionKey, MopUpAction>();

    // HashMap iteration gives no fixed order between actions.
    for (MopUpAction mopUpAction : copyOfMopUp.values()) {
      // Execute the update action
      mopUpAction.updateAction.execute();
      // If there is a next version provided then update the lock version of the object in the session
      if (mopUpAction.nextVersion != null) {
        ((VersionedHibernateEntity) mopUpAction.updateAction.getInstance()).setLockVersion(mopUpAction.nextVersion);
      }
    }
    // Cancellations reset here, but late amendments remain until clearLateAmendments is called.
    cancelMopUp = new HashSet<RevisionKey>();
  }

  /**
   * Gets or creates the parent's set; a dependency already present is not added twice.
   */
  public void addTransientDependency(CoseEntity parent, CoseEntity dependency) {
    Set<CoseEntity> dependencies = transientDependencies.get(parent);
    if (dependencies == null) {
      dependencies = new HashSet<CoseEntity>();
      transientDependencies.put(parent, dependencies);
    }
    dependencies.add(dependency);
  }

  public void removeTransientDependency(CoseEntity parent, CoseEntity dependency) {
    Set<CoseEntity> dependencies = transientDependencies.get(parent);
    if (dependencies != null) {
      dependencies.remove(dependency);
    }
  }

  /**
   * Parents not yet in the persistence context are skipped and kept for a later call.
   */
  public void persistTransientDependencies(EventSource session) {
    PersistenceContext persistenceContext = session.getPersistenceContext();
    Iterator<Map.Entry<CoseEntity, Set<CoseEntity>>> owningEntityItr = transientDependencies.entrySet().iterator();
    while (owningEntityItr.hasNext()) {
      Map.Entry<CoseEntity, Set<CoseEntity>> owningEntity = owningEntityItr.next();
      if (persistenceContext.getEntry(owningEntity.getKey()) != null) {
        Iterator<CoseEntity> dependenciesItr = owningEntity.getValue().iterator();
        while (dependenciesItr.hasNext()) {
          CoseEntity entity = dependenciesItr.next();
          // A dependency is persisted when it is unmanaged or its objectId is 0L; managed
          // dependencies with another id are only dropped.
          if (persistenceContext.getEntry(entity) == null || entity.getObjectId() == 0L) {
            session.persist(entity);
          }
          // Every dependency visited is removed, whether or not it was persisted, so each is
          // handled at most once per recording.
          dependenciesItr.remove();
        }
        // The parent's entry is dropped once its set is empty after the loop.
        if (owningEntity.getValue().isEmpty()) {
          owningEntityItr.remove();
        }
      }
    }
  }
}
