/*
 * Queues property-level UPDATE actions for versioned entities per Hibernate session and runs them
 * as JDBC batches, with one UPDATE statement for each distinct set of changed properties. Actions
 * pass through three stages keyed by RevisionKey: temp (tentative, accepted or cancelled one key
 * at a time), waitingToQueue (promoted on each non-commit execute) and queue (run by
 * executeActions on commit). When two actions share a key within a stage, the newer one absorbs
 * the older through mergeWith and takes its place. On commit, queued actions are grouped by entity
 * class into EntityTypeBatch instances, which group them again by property set, bind the values,
 * optionally guard each row with the OPTLOCK column and check the returned row counts.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.WeakHashMap;

import org.hibernate.HibernateException;
import org.hibernate.StaleObjectStateException;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.engine.DirectActionQueue;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.sql.Select;
import org.hibernate.sql.Update;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COSEDirectActionQueue implements DirectActionQueue
{
   /**
    * Actions ready to run at the next commit; cleared only after every entity batch in
    * executeActions finishes without throwing, or entry by entry through cancelQueue.
    */
   private Map<RevisionKey, PropertyUpdateAction> queue = new HashMap<RevisionKey, PropertyUpdateAction>();
   /**
    * Actions that pushWaitingQueue promotes to queue; clear() and clearWaitingQueue empty only
    * this map.
    */
   private Map<RevisionKey, PropertyUpdateAction> waitingToQueue = new HashMap<RevisionKey, PropertyUpdateAction>();
   /**
    * Tentative actions, held until acceptTempUpdate moves one into waitingToQueue or
    * cancelTempUpdate or cancelQueue drops it; they are never executed from here directly.
    */
   private Map<RevisionKey, PropertyUpdateAction> temp = new HashMap<RevisionKey, PropertyUpdateAction>();
   /**
    * Read by executeActions each time it builds an EntityTypeBatch, so a change affects later
    * commits; when true the UPDATE sets and checks the OPTLOCK column and stale rows raise
    * StaleObjectStateException.
    */
   public static boolean ENABLE_THREAD_SAFE = true;

   // stock Hibernate 3.6.10 has no SessionImplementor.get/setDirectActionQueue: each session's queue is kept here,
   // keyed by its persistence context; the value is weak because the queue's actions reach back to the session
   private static final Map<PersistenceContext, WeakReference<COSEDirectActionQueue>> QUEUES = Collections
         .synchronizedMap(new WeakHashMap<PersistenceContext, WeakReference<COSEDirectActionQueue>>());

   /**
    * Returns null when no queue was registered for this session's persistence context or the
    * registered queue has already been garbage collected.
    */
   public static COSEDirectActionQueue getDirectActionQueue(SessionImplementor session)
   {
      WeakReference<COSEDirectActionQueue> queue = QUEUES.get(session.getPersistenceContext());
      return queue != null ? queue.get() : null;
   }

   /**
    * The map holds only a weak reference, so the caller must keep its own strong reference to the
    * queue for as long as the session uses it.
    */
   public static void setDirectActionQueue(SessionImplementor session, COSEDirectActionQueue directActionQueue)
   {
      QUEUES.put(session.getPersistenceContext(), new WeakReference<COSEDirectActionQueue>(directActionQueue));
   }

   /**
    * Actions with an empty value map are dropped rather than queued; for the rest, an action
    * already in queue for the same key is merged into the incoming one, which is then stored under
    * the incoming key.
    */
   public void pushWaitingQueue()
   {
      for (Entry<RevisionKey, PropertyUpdateAction> entry : waitingToQueue.entrySet())
      {
         PropertyUpdateAction newAction = entry.getValue();
         if (!newAction.getValues().isEmpty())
         {
            PropertyUpdateAction existingAction = getExistingPropertyUpdateAction(queue, entry.getKey());
            if (existingAction != null)
            {
               mergeUpdateActions(existingAction, newAction);
            }
            queue.put(entry.getKey(), newAction);
         }
      }
      // Every waiting action, empty or not, is discarded here, so a second call in a row does
      // nothing.
      waitingToQueue.clear();
   }

   public void clearWaitingQueue()
   {
      waitingToQueue.clear();
   }

   /**
    * Skips the waiting stage: the action goes straight into queue and runs at the next commit even
    * if no non-commit execute comes first.
    */
   public void addStaticUpdate(PropertyUpdateAction update)
   {
      PropertyUpdateAction existing = getExistingPropertyUpdateAction(queue, update.getKeyToUpdate());
      if (existing != null)
      {
         mergeUpdateActions(existing, update);
      }
      queue.put(update.getKeyToUpdate(), update);
   }

   /**
    * Stages the action until the next execute; a second addUpdate for the same key merges the
    * earlier waiting action into the new one before replacing it.
    */
   public void addUpdate(PropertyUpdateAction update)
   {
      PropertyUpdateAction alreadyWaiting = getExistingPropertyUpdateAction(waitingToQueue, update.getKeyToUpdate());
      if (alreadyWaiting != null)
      {
         mergeUpdateActions(alreadyWaiting, update);
      }
      waitingToQueue.put(update.getKeyToUpdate(), update);
   }

   /**
    * A later temp update for an equal key simply overwrites the earlier one; unlike the other
    * stages, no merge happens here.
    */
   public void addTempUpdate(PropertyUpdateAction update)
   {
      temp.put(update.getKeyToUpdate(), update);
   }

   /**
    * Does nothing when no temp action matches the key, counting matches found by the object-id
    * fallback of getExistingPropertyUpdateAction.
    */
   public void acceptTempUpdate(RevisionKey key)
   {
      PropertyUpdateAction tempQueueForRevisionKey = getExistingPropertyUpdateAction(temp, key);
      if (tempQueueForRevisionKey != null)
      {
         PropertyUpdateAction alreadyWaiting = getExistingPropertyUpdateAction(waitingToQueue, key);
         if (alreadyWaiting != null)
         {
            mergeUpdateActions(alreadyWaiting, tempQueueForRevisionKey);
         }
         // Both put and remove use the temp action's own key, which can differ from the key
         // argument when the match came from the fallback scan.
         waitingToQueue.put(tempQueueForRevisionKey.getKeyToUpdate(), tempQueueForRevisionKey);
         temp.remove(tempQueueForRevisionKey.getKeyToUpdate());
      }
   }

   /**
    * Removes only an entry whose key equals the argument; the object-id fallback is not used here.
    */
   public void cancelTempUpdate(RevisionKey key)
   {
      temp.remove(key);
   }

   /**
    * Argument order matters: the newer action receives the existing values and callers then store
    * the newer action, so the merged result is what stays in the map.
    */
   private void mergeUpdateActions(PropertyUpdateAction existing, PropertyUpdateAction newAction)
   {
      newAction.mergeWith(existing);
   }

   /**
    * Checks temp first, then waitingToQueue, then queue, so the most tentative stage wins; e.g. a
    * property changed in both temp and queue returns the temp value. Returns null when no stage
    * holds that property for the key.
    */
   public PropertyUpdateAction.Values hasUpdate(RevisionKey key, String propertyName)
   {
      PropertyUpdateAction update = getExistingPropertyUpdateAction(temp, key);
      if (update != null)
      {
         PropertyUpdateAction.Values value = update.getValues().get(propertyName);
         if (value != null)
         {
            return value;
         }
      }
      update = getExistingPropertyUpdateAction(waitingToQueue, key);
      if (update != null)
      {
         PropertyUpdateAction.Values value = update.getValues().get(propertyName);
         if (value != null)
         {
            return value;
         }
      }
      update = getExistingPropertyUpdateAction(queue, key);
      if (update != null)
      {
         PropertyUpdateAction.Values value = update.getValues().get(propertyName);
         if (value != null)
         {
            return value;
         }
      }
      return null;
   }

   /**
    * Tries a plain map lookup first; on a miss, a linear scan returns the first entry, in HashMap
    * iteration order, whose key has the same object id and the same revision object id as compared
    * with ==.
    */
   private PropertyUpdateAction getExistingPropertyUpdateAction(Map<RevisionKey, PropertyUpdateAction> queue, RevisionKey keyToCheck)
   {
      PropertyUpdateAction existingPropertyUpdateAction = queue.get(keyToCheck);
      if (existingPropertyUpdateAction != null)
      {
         return existingPropertyUpdateAction;
      }

      // fallback -> lookup by equals failed; compare object id and revision object id instead
      Iterator<Entry<RevisionKey, PropertyUpdateAction>> iterator = queue.entrySet().iterator();
      while (iterator.hasNext())
      {
         Entry<RevisionKey, PropertyUpdateAction> existingEntry = iterator.next();
         if (existingEntry.getKey().getObjectId() == keyToCheck.getObjectId() && existingEntry.getKey().getRevision().getObjectId() == keyToCheck.getRevision().getObjectId())
         {
            return existingEntry.getValue();
         }
      }
      return null;
   }

   /**
    * Drops the key from all three stages; like cancelTempUpdate, it uses exact key equality only.
    */
   public void cancelQueue(RevisionKey key)
   {
      temp.remove(key);
      waitingToQueue.remove(key);
      queue.remove(key);
   }

   public void executeActions(SessionImplementor session)
   {
      // Waiting actions are promoted first, so one call runs everything staged so far.
      pushWaitingQueue();
      // One batch per concrete entity class, since each batch holds that class's persister and
      // builds UPDATEs against its table.
      Map<Class<? extends VersionedHibernateEntity>, EntityTypeBatch> batchByType = new HashMap<Class<? extends VersionedHibernateEntity>, EntityTypeBatch>();
      BatchType batchType = determineBatchType(session);
      for (PropertyUpdateAction updateAction : queue.values())
      {
         if (!updateAction.getValues().isEmpty())
         {
            EntityTypeBatch batch = batchByType.get(updateAction.getEntity().getClass());
            if (batch == null)
            {
               // The persister is looked up by the class's canonical name and cast; the
               // thread-safety flag is captured now, so the batch keeps the value it has at this
               // moment.
               batch = new EntityTypeBatch(session, batchType, updateAction.getEntity().getClass(),
                     (VersionedDomainObjectTablePerClassPersister) session.getEntityPersister(updateAction.getEntity().getClass().getCanonicalName(), updateAction.getEntity()),
                     ENABLE_THREAD_SAFE);
               batchByType.put(updateAction.getEntity().getClass(), batch);
            }

            batch.addToBatch(updateAction);
         }
      }

      // Batches run in HashMap order, so no order between entity classes is guaranteed.
      for (EntityTypeBatch batch : batchByType.values())
      {
         batch.execute();
      }

      // Reached only if every batch executed without throwing; after an exception the queue keeps
      // its actions.
      queue.clear();
   }

   /**
    * Oracle10gDialect and any subclass get driver-side execute batching; every other dialect uses
    * JDBC addBatch and executeBatch.
    */
   private BatchType determineBatchType(SessionImplementor session)
   {
      if (Oracle10gDialect.class.isAssignableFrom((session.getFactory().getDialect().getClass())))
      {
         return BatchType.USE_EXECUTE_BATCH;
      }
      else
      {
         return BatchType.USE_QUEUE_BATCH;
      }
   }

   /**
    * determineBatchType never picks USE_QUEUE_BATCH_NO_CHECKS; EntityTypeBatch switches to it when
    * reflective unwrapping fails, and it skips all row-count checks.
    */
   private enum BatchType
   {
      USE_EXECUTE_BATCH, USE_QUEUE_BATCH, USE_QUEUE_BATCH_NO_CHECKS
   }

   @Override
   public void execute(SessionImplementor session, boolean isCommit)
   {
      // A non-commit execute only promotes waiting actions, so nothing reaches the database until
      // a commit call.
      if (!isCommit)
      {
         pushWaitingQueue();
      }
      else
      {
         executeActions(session);
      }
   }

   /**
    * Runs all queued actions for one entity class, grouping them by the exact set of changed
    * property names so each group shares one prepared UPDATE.
    */
   static private class EntityTypeBatch
   {
      private static final Logger LOGGER = LoggerFactory.getLogger(EntityTypeBatch.class);

      private final SessionImplementor session;
      /**
       * Not final: execute may downgrade it to USE_QUEUE_BATCH_NO_CHECKS for the remaining
       * sub-batches of this instance.
       */
      private BatchType batchType;
      private final Class<? extends VersionedHibernateEntity> entityType;
      private final VersionedDomainObjectTablePerClassPersister entityPersister;

      // E.g., 
      // update DEFINITIONAL set GEOGRAPHY1_ID=?, GEOGRAPHY2_ID=?, GEOGRAPHY3_ID=? where OBJECT_ID=? and REVISION_ID=? 
      // PropertyUpdateActions containing the same attributes to be updated will enter the same subBatch and be batch executed
      private Multimap<String, PropertyUpdateAction> subBatch = LinkedHashMultimap.create();
      /**
       * Static, so once unwrapping fails in any batch, every later batch in the JVM skips the
       * reflective setExecuteBatch step.
       */
      private static boolean canUnwrapPreparedStatement = true;
      private final boolean enableThreadSafe;

      public EntityTypeBatch(SessionImplementor session, BatchType batchType, Class<? extends VersionedHibernateEntity> entityType,
            VersionedDomainObjectTablePerClassPersister entityPersister, boolean enableThreadSafe)
      {
         super();
         this.session = session;
         this.batchType = batchType;
         this.entityType = entityType;
         this.entityPersister = entityPersister;
         this.enableThreadSafe = enableThreadSafe;
      }

      public void addToBatch(PropertyUpdateAction action)
      {
         // Actions of another entity class are only logged and ignored, as are actions with no
         // values; LinkedHashMultimap keeps keys and actions in insertion order and stores an
         // equal action only once under a key.
         if (!entityType.equals(action.getEntity().getClass()))
         {
            LOGGER.error("Attempt to add entity to batch of incorrect type. Batch Type = {}, Entity Added = {}", entityType.getCanonicalName(), action.getEntity().getClass().getCanonicalName());
         }
         else
         {
            SortedMap<String, PropertyUpdateAction.Values> updateValues = action.getValues();
            if (!updateValues.isEmpty())
            {
               String subBatchKey = createSubBatchKey(updateValues);
               subBatch.put(subBatchKey, action);
            }
         }
      }

      public void execute()
      {
         // For each sub-batch, the UPDATE is built from the first action's property names, which
         // every other action under that key shares; each action is then bound as one row, and the
         // sub-batch is executed and its row counts checked.
         for (String subBatchKey : subBatch.keySet())
         {
            Collection<PropertyUpdateAction> updatesInSubBatch = subBatch.get(subBatchKey);
            if (!updatesInSubBatch.isEmpty())
            {
               PropertyUpdateAction firstUpdate = updatesInSubBatch.iterator().next();
               PreparedStatement subBatchStatement = null;
               COSERuntimeException cachedException = null;

               try
               {
                  subBatchStatement = createSubBatchStatement(firstUpdate.getValues().keySet());

                  // Attempted only while the static flag allows it; otherwise the batch type stays
                  // as given and rows run with plain executeUpdate.
                  if (batchType.equals(BatchType.USE_EXECUTE_BATCH) && canUnwrapPreparedStatement)
                  {
                     try
                     {
                        PreparedStatement unwrappedSubBatchStatement = subBatchStatement;
                        String statementClassName = subBatchStatement.getClass().getSimpleName();
                        // A wrapper whose simple name contains PreparedStatementWrapper, other
                        // than OraclePreparedStatementWrapper, is unwrapped through its
                        // preparedStatement field, searched up the class hierarchy.
                        if (statementClassName.contains("PreparedStatementWrapper") && !"OraclePreparedStatementWrapper".equals(statementClassName))
                        {
                           // unwrap the pooled statement wrapper to reach the driver statement
                           Field preparedStatementField = getDeclaredField(subBatchStatement.getClass(), "preparedStatement");
                           boolean isAccessible = preparedStatementField.isAccessible();
                           try
                           {
                              preparedStatementField.setAccessible(true);
                              unwrappedSubBatchStatement = (PreparedStatement) preparedStatementField.get(subBatchStatement);
                           }
                           finally
                           {
                              // Restoring the previous accessibility in finally leaves the field
                              // as it was found even if get throws.
                              preparedStatementField.setAccessible(isAccessible);
                           }
                        }

                        // setExecuteBatch is looked up on the driver statement and given the
                        // sub-batch size, e.g. 3 queued actions give setExecuteBatch(3).
                        Method setExecuteBatchMethod = unwrappedSubBatchStatement.getClass().getMethod("setExecuteBatch", int.class);
                        boolean isAccessible = setExecuteBatchMethod.isAccessible();
                        try
                        {
                           setExecuteBatchMethod.setAccessible(true);
                           setExecuteBatchMethod.invoke(unwrappedSubBatchStatement, updatesInSubBatch.size());
                        }
                        finally
                        {
                           setExecuteBatchMethod.setAccessible(isAccessible);
                        }
                     }
                     catch (Exception e)
                     {
                        // Any failure, such as a missing field or method, turns this path off for
                        // all future batches and switches this batch to addBatch without count
                        // checks.
                        canUnwrapPreparedStatement = false; // do not try unwrapping again

                        batchType = BatchType.USE_QUEUE_BATCH_NO_CHECKS;
                        LOGGER.debug("Failed to use BatchType.USE_EXECUTE_BATCH, falling back to USE_QUEUE_BATCH_NO_CHECKS", e);
                     }
                  }

                  // Records each key's WHERE-clause OPTLOCK value, keeping the first value seen
                  // for a key; used later to re-read and compare stored versions.
                  Map<RevisionKey, Integer> batchedRevisionKey = new LinkedHashMap<RevisionKey, Integer>();
                  int execBatchUpdateCount = 0;
                  for (PropertyUpdateAction updateAction : updatesInSubBatch)
                  {
                     SortedMap<String, PropertyUpdateAction.Values> updateValues = updateAction.getValues();
                     // Parameter order follows createSubBatchStatement: SET columns in sorted
                     // property order, new OPTLOCK, OBJECT_ID and REVISION_ID, old OPTLOCK. With
                     // two properties and thread safety on: 1 and 2 values, 3 new optlock, 4 and 5
                     // key, 6 old optlock.
                     int index = 1;
                     for (Entry<String, PropertyUpdateAction.Values> propertyEntry : updateValues.entrySet())
                     {
                        // set the update properties
                        Type propertyType = entityPersister.getPropertyType(propertyEntry.getKey());

                        try
                        {
                           propertyType.nullSafeSet(subBatchStatement, propertyEntry.getValue().getNewValue(), index++, session);
                        }
                        catch (HibernateException e)
                        {
                           cachedException = new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
                           throw cachedException;
                        }
                        catch (SQLException e)
                        {
                           cachedException = new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
                           throw cachedException;
                        }
                     }

                     // set optlock lockVersion for update
                     // with ENABLE_THREAD_SAFE, this will mark violation to avoid (Optimistic locking failed; nested exception is org.hibernate.StaleObjectStateException
                     // Note: optlock/lockVersion is a Hibernate functionality
                     if (enableThreadSafe)
                     {
                        // The value of getOptlock(session, true) is bound to the SET OPTLOCK
                        // column.
                        Type updateOptlockType = entityPersister.getPropertyType("lockVersion");
                        try
                        {
                           updateOptlockType.nullSafeSet(subBatchStatement, updateAction.getOptlock(session, true), index++, session);
                        }
                        catch (HibernateException e)
                        {
                           throw new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
                        }
                        catch (SQLException e)
                        {
                           throw new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
                        }
                     }

                     // set the key OBJECT_ID
                     RevisionKeyComponentType keyType = entityPersister.getIdentifierType();
                     try
                     {
                        // The identifier type binds both key columns starting at index, which is
                        // why index is advanced by two afterwards instead of being incremented
                        // here.
                        keyType.nullSafeSet(subBatchStatement, updateAction.getKeyToUpdate(), index, session);
                     }
                     catch (HibernateException e)
                     {
                        cachedException = new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
                        throw cachedException;
                     }
                     catch (SQLException e)
                     {
                        cachedException = new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
                        throw cachedException;
                     }

                     // increments index over key OBJECT_ID and REVISION_ID
                     index += 2;

                     // set the optlock to use
                     // with ENABLE_THREAD_SAFE, this will mark violation to avoid (Optimistic locking failed; nested exception is org.hibernate.StaleObjectStateException
                     if (enableThreadSafe)
                     {
                        // The value of getOptlock(session, false) goes into the WHERE OPTLOCK
                        // condition, so a row whose stored version differs is not updated.
                        Integer optlockKey = updateAction.getOptlock(session, false);

                        Type optlockKeyType = entityPersister.getPropertyType("lockVersion");
                        try
                        {
                           optlockKeyType.nullSafeSet(subBatchStatement, optlockKey, index, session);
                        }
                        catch (HibernateException e)
                        {
                           throw new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
                        }
                        catch (SQLException e)
                        {
                           throw new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
                        }

                        if (!batchedRevisionKey.keySet().contains(updateAction.getKeyToUpdate())) // no duplicate revision
                           batchedRevisionKey.put(updateAction.getKeyToUpdate(), optlockKey);
                     }

                     try
                     {
                        // In execute-batch mode each row is sent with executeUpdate and the driver
                        // does the grouping; only the last return value is kept.
                        if (batchType == BatchType.USE_EXECUTE_BATCH)
                        {
                           execBatchUpdateCount = subBatchStatement.executeUpdate();
                        }
                        else
                        {
                           subBatchStatement.addBatch();
                        }
                     }
                     catch (SQLException e)
                     {
                        LOGGER.debug("Failed to add to an EntityTypeBatch");
                        cachedException = new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
                        throw cachedException;
                     }
                  }

                  if (batchType == BatchType.USE_EXECUTE_BATCH)
                  {
                     // The check expects the final executeUpdate to report a count equal to the
                     // sub-batch size; e.g. 3 actions with a last count of 2 fail.
                     if (execBatchUpdateCount != updatesInSubBatch.size())
                     {
                        if (enableThreadSafe)
                           // check stale object specifically
                           for (Entry<RevisionKey, Integer> entry : batchedRevisionKey.entrySet())
                           {
                              // Any key whose stored OPTLOCK differs from the bound value raises a
                              // generic StaleObjectStateException before the count error is
                              // thrown.
                              String checkOutcomeMessage = checkOptlockValue(entry.getKey(), entry.getValue(), entityType.getCanonicalName());
                              if (!checkOutcomeMessage.isEmpty())
                              {
                                 throwStaleObjectStateError(null, null);
                              }
                           }

                        throwBatchExecutionError(entityType.getCanonicalName(), updatesInSubBatch.size(), execBatchUpdateCount, null, null);
                     }
                  }
                  else
                  {
                     try
                     {
                        int[] updateCountArray = subBatchStatement.executeBatch();
                        // In no-checks mode the returned counts are ignored entirely.
                        if (batchType != BatchType.USE_QUEUE_BATCH_NO_CHECKS)
                        {
                           if (updateCountArray.length != updatesInSubBatch.size())
                           {
                              throwBatchExecutionError(entityType.getCanonicalName(), updatesInSubBatch.size(), updateCountArray.length, null, null);
                           }

                           // Optimistic locking failed; 
                           // updated -> 1
                           // stale -> 0; must update 1 to continue
                           // failed -> -3  
                           int successful = updateCountArray.length;
                           // pos is the position in the count array, also used as the position in
                           // batchedRevisionKey's insertion order when a row updated nothing.
                           int pos = 0;
                           int failures = 0;
                           for (int count : updateCountArray)
                           {
                              if (count == Statement.EXECUTE_FAILED)
                              {
                                 failures++;
                              }
                              // A count of zero triggers a re-read of OPTLOCK; if it differs, the
                              // message from checkOptlockValue is thrown as a stale-object error,
                              // and if it matches, the zero count passes.
                              if (enableThreadSafe && (count == 0))
                              {
                                 // check stale object specifically
                                 String checkOutcomeMessage = checkOptlockValue(batchedRevisionKey.keySet().toArray(new RevisionKey[0])[pos],
                                       batchedRevisionKey.values().toArray(new Integer[0])[pos], entityType.getCanonicalName());

                                 if (!checkOutcomeMessage.isEmpty())
                                 {
                                    throwStaleObjectStateError(null, checkOutcomeMessage);
                                 }
                              }
                              pos++;
                           }

                           if (failures > 0)
                           {
                              // Actual is the count length minus failures, e.g. 5 counts with 2
                              // EXECUTE_FAILED give Actual 3 and 2 failures.
                              throwBatchExecutionError(entityType.getCanonicalName(), updatesInSubBatch.size(), successful - failures, failures, null);
                           }
                        }
                     }
                     catch (SQLException e)
                     {
                        cachedException = new COSERuntimeException(e); // could not execute batch
                        throw cachedException;
                     }
                  }
               }
               finally
               {
                  try
                  {
                     if (subBatchStatement != null)
                     {
                        subBatchStatement.close();
                     }
                  }
                  catch (SQLException e)
                  {
                     // A close failure is ignored unless an exception was already recorded, in
                     // which case that recorded exception is rethrown.
                     if (cachedException != null)
                        throw cachedException;
                  }
               }
            }
         }
      }

      /**
       * Searches the class and then each superclass in turn; going past the top of the hierarchy
       * throws NoSuchFieldException.
       */
      private Field getDeclaredField(Class<?> clazz, String fieldPointer) throws NoSuchFieldException
      {
         if (clazz != null)
         {
            try
            {
               return clazz.getDeclaredField(fieldPointer);
            }
            catch (NoSuchFieldException nsfe)
            {
               return getDeclaredField(clazz.getSuperclass(), fieldPointer);
            }
         }
         throw new NoSuchFieldException("Field not found: " + fieldPointer);
      }

      /**
       * Always throws; the message includes the failure count only when failures is non-null, and
       * the class name comes from entityType.
       */
      private void throwBatchExecutionError(String className, Integer expectedUpdateCount, Integer actualUpdateCount, Integer failures, Exception cause)
      {
         if (failures == null)
         {
            throw new COSERuntimeException(MessageFormat.format("Failed to execute batch for {0}. Update row count expectation: {1}, Actual: {2}", entityType.getCanonicalName(),
                  expectedUpdateCount, actualUpdateCount), cause);
         }
         else
         {
            throw new COSERuntimeException(MessageFormat.format(
                  "Failed to execute batch for {0}. Update row count contains {1} failures. Update row count expectation: {2}, Actual: {3}", entityType.getCanonicalName(), failures,
                  expectedUpdateCount, actualUpdateCount), cause);
         }
      }

      /**
       * Always throws; without a reason, a generic message naming the entity class is used.
       */
      private void throwStaleObjectStateError(Exception cause, String reason)
      {
         if (reason == null)
         {
            throw new StaleObjectStateException(MessageFormat.format("Failed to execute batch for {0}. Stale object state failures.", entityType.getCanonicalName()), cause);
         }
         throw new StaleObjectStateException(reason, cause);
      }

      /**
       * Joins the sorted property names with commas, e.g. {a, b} gives "a,b"; because the map is
       * sorted, the same property set always yields the same key. Null or empty input returns an
       * empty key.
       */
      private String createSubBatchKey(SortedMap<String, PropertyUpdateAction.Values> propertyMap)
      {
         if ((propertyMap == null) || propertyMap.isEmpty())
         {
            return "";
         }

         StringBuilder sb = new StringBuilder();
         for (String property : propertyMap.keySet())
         {
            sb.append(property).append(",");
         }

         // strip the trailing comma
         return sb.substring(0, sb.length() - 1);
      }

      /**
       * Each property contributes the first of its mapped columns; the caller must close the
       * returned statement.
       */
      private PreparedStatement createSubBatchStatement(Set<String> propertiesToUpdate)
      {
         Update update = new Update(entityPersister.getFactory().getDialect());
         update.setTableName(entityPersister.getDirectTableName());

         for (String propertyName : propertiesToUpdate)
         {
            String[] columns = entityPersister.getPropertyColumnNames(propertyName);
            update.addColumn(columns[0]);
         }
         // OPTLOCK comes after all property columns and last in the WHERE clause, matching the
         // binding order in execute.
         if (enableThreadSafe)
         {
            update.addColumn("OPTLOCK");
         }
         update.addWhereColumn("OBJECT_ID");
         update.addWhereColumn("REVISION_ID");
         if (enableThreadSafe)
         {
            update.addWhereColumn("OPTLOCK");
         }
         PreparedStatement st = null;
         try
         {
            // Prepared on the session's JDBC connection.
            st = session.connection().prepareStatement(update.toStatementString());
         }
         catch (SQLException e)
         {
            throw new COSERuntimeException(e);
         }
         return st;
      }

      /**
       * Reads OPTLOCK for one key and returns an empty string when every returned row matches the
       * given value or no row exists; otherwise it returns a message with both values, built from
       * the last mismatching row.
       */
      private String checkOptlockValue(RevisionKey revisionKey, Integer actualOptlock, String className)
      {
         String checkOutcomeMessage = "";
         // check optlock/lockVersion checks specifically
         Select select = new Select(entityPersister.getFactory().getDialect());
         select.setSelectClause("OPTLOCK");
         select.setFromClause(entityPersister.getDirectTableName());
         select.setWhereClause("OBJECT_ID=? AND REVISION_ID=?");
         PreparedStatement st = null;
         try
         {
            st = session.connection().prepareStatement(select.toStatementString());
         }
         catch (SQLException e)
         {
            throw new COSERuntimeException(e);
         }

         // add revisionKey for search
         int index = 1;
         RevisionKeyComponentType keyType = entityPersister.getIdentifierType();
         try
         {
            // The identifier type fills both placeholders of the WHERE clause, starting at index
            // 1.
            keyType.nullSafeSet(st, revisionKey, index, session);
         }
         catch (HibernateException e)
         {
            throw new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
         }
         catch (SQLException e)
         {
            throw new COSERuntimeException("Failed to add to an EntityTypeBatch", e);
         }

         // obtain the current optlock/lockVersion and compare to provided optlock
         try
         {
            ResultSet rs = st.executeQuery();
            while (rs.next())
            {
               int expectedOptlock = rs.getInt("OPTLOCK");
               if (expectedOptlock != actualOptlock)
               {
                  checkOutcomeMessage = MessageFormat.format("Failed to execute batch for {0} {1}. optlock expectation: {2}, Actual {3}", className, revisionKey, expectedOptlock,
                        actualOptlock);
                  LOGGER.debug(checkOutcomeMessage);
               }
            } // when optlock does not become the same after flush, optlock/lockVersion fails -> stale object
         }
         catch (SQLException e)
         {
            throw new COSERuntimeException(e);
         }
         finally
         {
            try
            {
               // Close errors are swallowed so they never hide the comparison result or an earlier
               // exception.
               st.close();
            }
            catch (SQLException e)
            {
            }
         }

         return checkOutcomeMessage;
      }
   }

   /**
    * Only the waiting stage is emptied; temp and queue keep their actions.
    */
   public void clear()
   {
      clearWaitingQueue();
   }
}
