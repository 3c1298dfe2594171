/*
 * Loads collections of versioned entities in batches, grouping the queued collection keys by
 * querying branch or revision so each batch load shares one such value. A BatchSizeLearner decides
 * whether batching is tried and records whether any group held more than one key. Queued keys
 * whose owner's revision does not match are dropped first; when the requested key itself is
 * dropped or batching is skipped, it is loaded alone with the last loader.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.HibernateMergeUtilities;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.CollectionKey;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.loader.Loader;
import org.hibernate.loader.collection.BatchingCollectionInitializer;
import org.hibernate.persister.collection.CollectionPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension to the batching collection loader that is aware of the marvels of versioned hibernate.
 */
public class VersionedBatchingCollectionInitializer extends
		BatchingCollectionInitializer {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(VersionedBatchingCollectionInitializer.class);
	/**
	 * How many queued keys are requested from the batch fetch queue.
	 */
	private final int batchFetchSizeLookAhead;
	/**
	 * When true, the grouping key also includes each key's revision.
	 */
	private final boolean includeRevisionId;
	private final BatchSizeLearner batchSizeLearner;

	public VersionedBatchingCollectionInitializer(
			final CollectionPersister collPersister, int[] batchSizes,
			int batchFetchSizeLookAhead, final Loader[] loaders, boolean includeRevisionId) {
		super(collPersister, batchSizes, loaders);
		this.batchFetchSizeLookAhead = batchFetchSizeLookAhead;
		this.includeRevisionId = includeRevisionId;
		this.batchSizeLearner = new BatchSizeLearner(collPersister.toString());
	}

	@Override
	public void initialize(final Serializable id,
			final SessionImplementor session) throws HibernateException {
		boolean loaded = false;
		// load by id
		RevisionKey revisionKey = (RevisionKey) id;
		boolean loadedByBatching = false;

		// Batching is tried only when the learner allows it and the requested key has a querying
		// branch or revision.
		if (batchSizeLearner.shouldBatch() && revisionKey.getQueryingBranchOrRevision() != null) {
			loadedByBatching = true;

			// Copied into an ArrayList because the iterator below removes entries, which the
			// fixed-size list from Arrays.asList does not allow.
			List<Serializable> batchList = new ArrayList<Serializable>(Arrays
					.asList(session
							.getPersistenceContext()
							.getBatchFetchQueue()
							.getCollectionBatch(getCollectionPersister(), id,
									batchFetchSizeLookAhead, session.getEntityMode())));
			Iterator<Serializable> itr = batchList.iterator();
			while (itr.hasNext()) {

				// revision key marks the KEY of the collection elements in
				// batch. This collection is loaded to determine whether batch
				// is alright.
				RevisionKey key = (RevisionKey) itr.next();
				// Null entries are left in place here; the grouping step stops at the first one.
				if (key != null) {

					boolean collectionEntryMatches = false;
					// A key is kept only when its collection is in the persistence context, the
					// key has a revision, it is the requested id or not excluded by
					// HibernateMergeUtilities, and the owner's revision object id matches the
					// key's.
					PersistentCollection collection = session.getPersistenceContext()
									.getCollection(new CollectionKey(getCollectionPersister(),key, session.getEntityMode()));

					// the fork left the collections HibernateMergeUtilities excluded out of getCollectionBatch; stock does not
					if (collection != null && key.getRevision() != null
							&& (key == id || !HibernateMergeUtilities.isExcludedFromBatch(session, collection))) {
						VersionedHibernateEntity owner = (VersionedHibernateEntity) collection.getOwner();
						if (owner != null && owner.getRevisionKey() != null
								&& owner.getRevisionKey().getRevision() != null) {
							if (owner.getRevisionKey().getRevision().getObjectId() == key
									.getRevision().getObjectId()) {
								collectionEntryMatches = true;
							}
						}
					}
					if (!collectionEntryMatches) {
						// Dropping the requested id means it is not loaded by any batch, so the
						// single load at the end must run.
						if (key == id) {
							loadedByBatching = false; // invoking id in next section
						}
						itr.remove();
					}
				}
			}

			// load by querying branch id.
			Map<Object, List<RevisionKey>> byBranchOrRevision = groupByQueryingBranchOrRevision(batchList, includeRevisionId);
			// Tracks the largest group; batching counts as successful only if some group had more
			// than one key.
			int maxBatch = 1;
			for (List<RevisionKey> batch : byBranchOrRevision.values()) {
				maxBatch = Math.max(maxBatch, batch.size());
				int offset = 0;
				while (offset < batch.size()) {
					int i;
					loaded = false;
					// Takes the first batch size, in array order and excluding the last, that fits
					// the remaining keys; with sizes [10,5,1] and 7 keys, 10 fails, 5 loads keys 0
					// to 4, then 2 remain and neither fits.
					for (i = 0; i < getBatchSizes().length - 1; i++) {
						final int smallBatchSize = getBatchSizes()[i];
						if (offset + smallBatchSize <= batch.size()) {

							Serializable[] smallBatch = batch.subList(offset,
									offset + smallBatchSize).toArray(
									new Serializable[smallBatchSize]);
							LOGGER.debug("Batch size {}: {}", smallBatchSize,
									getCollectionPersister());
							getLoaders()[i].loadCollectionBatch(session,
									smallBatch,
									getCollectionPersister().getKeyType());
							offset += smallBatchSize;

							loaded = true;
							break;
						}
					}
					// No size fits, so only the key at offset is loaded with the last loader and
					// the break leaves the rest of this group to later loads.
					if (!loaded) {
						getLoaders()[getBatchSizes().length - 1]
								.loadCollection(session, batch.get(offset),
										getCollectionPersister().getKeyType());
						break;
					}
				}
			}

			if (maxBatch > 1) {
				batchSizeLearner.addSuccessfulBatch();
			} else {
				batchSizeLearner.addUnsuccessfulBatch();
			}

		}
		// Loads just the requested collection with the last loader.
		if (!loadedByBatching) {
			getLoaders()[getBatchSizes().length - 1]
					.loadCollection(session, id, getCollectionPersister()
							.getKeyType());
		}
	}

	@Override
	public String toString() {
		return "VersionedBatchingCollectionInitializer [collectionPersister="
				+ getCollectionPersister() + "]";
	}

	/**
	 * Stops at the first null key and skips keys with no versioning session or no querying branch
	 * or revision; with includeRevisionId the map key is the list [branchOrRevision, revision],
	 * grouped by list equality.
	 */
	static Map<Object, List<RevisionKey>> groupByQueryingBranchOrRevision(
			List<Serializable> batchList, boolean includeRevisionId) {
		Map<Object, List<RevisionKey>> byBranchOrRevision = new HashMap<Object, List<RevisionKey>>();
		for (Iterator<Serializable> iterator = batchList.iterator(); iterator
				.hasNext();) {
			RevisionKey revisionKey = (RevisionKey) iterator.next();
			if (revisionKey == null) {
				break;
			}
			if (revisionKey.getVersioningSession() == null) {
				continue;
			}
			Object branchOrRevision = revisionKey.getQueryingBranchOrRevision();
			if (branchOrRevision == null) {
				continue;
			}
			if (includeRevisionId) {
				branchOrRevision = Arrays.asList(branchOrRevision,
						revisionKey.getRevision());
			}

			List<RevisionKey> matchingKeys = byBranchOrRevision
					.get(branchOrRevision);
			if (matchingKeys == null) {
				matchingKeys = new ArrayList<RevisionKey>(batchList.size() / 2);
				byBranchOrRevision.put(branchOrRevision, matchingKeys);
			}
			matchingKeys.add(revisionKey);
		}
		return byBranchOrRevision;
	}

}
