/*
 * Loads a versioned entity by its revision key and, when batching is allowed, also loads
 * neighbouring keys from the session's batch fetch queue. Batching runs only when the batch size
 * learner permits it and the key carries a versioning session and a querying branch or revision.
 * Queued keys are grouped by querying branch or revision, and each group is cut into chunks
 * matching one of the batch loaders. Every loaded entity receives the requesting key's session
 * state and a read check. When no chunk contains the requested key, a single-key load with no lock
 * returns the result.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.HibernateSecurityUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.LockOptions;
import org.hibernate.engine.BatchFetchQueue;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.loader.Loader;
import org.hibernate.loader.entity.BatchingEntityLoader;
import org.hibernate.loader.entity.UniqueEntityLoader;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialized batching loader for VersionedHibernateEntity.
 */
public class VersionedBatchingEntityLoader extends BatchingEntityLoader
{
	private static final Logger LOGGER = LoggerFactory.getLogger(VersionedBatchingEntityLoader.class);

	/**
	 * Upper bound on how many queued keys are taken from the batch fetch queue for one load.
	 */
	private final int batchFetchSizeLookAhead;
	/**
	 * Gates batching through shouldBatch and, after each group, records whether the largest group
	 * seen so far held more than one key.
	 */
	private final BatchSizeLearner batchSizeLearner;

	// private in stock BatchingEntityLoader (protected in the fork)
	protected final EntityPersister persister;
	/**
	 * Parallel to loaders: loaders[i] loads exactly batchSizes[i] keys, and the last loader is
	 * used on its own as a single-key UniqueEntityLoader.
	 */
	protected final int[] batchSizes;
	protected final Loader[] loaders;
	protected final Type idType;

	public VersionedBatchingEntityLoader(EntityPersister persister, int[] batchSizes, Loader[] loaders, int batchFetchSizeLookAhead)
	{
		super(persister, batchSizes, loaders);
		this.persister = persister;
		this.batchSizes = batchSizes;
		this.loaders = loaders;
		this.idType = persister.getIdentifierType();

		this.batchFetchSizeLookAhead = batchFetchSizeLookAhead;
		batchSizeLearner = new BatchSizeLearner(persister.toString());
	}

	@Override
	public Object load(Serializable id, Object optionalObject, SessionImplementor session, LockOptions lockOptions)
	{
		boolean loaded = false;

		// Every id is expected to be a RevisionKey; any other id type throws ClassCastException
		// here.
		RevisionKey revisionKey = (RevisionKey) id;

		if (batchSizeLearner.shouldBatch() && revisionKey.getVersioningSession() != null && revisionKey.getQueryingBranchOrRevision() != null)
		{
			BatchFetchQueue batchFetchQueue = session.getPersistenceContext().getBatchFetchQueue();
			List<Serializable> batchList = new ArrayList<Serializable>(Arrays.asList(batchFetchQueue.getEntityBatch(persister, id,
					batchFetchSizeLookAhead, session.getEntityMode())));

			// split into branches and revisions
			Map<Object, List<RevisionKey>> byBranchOrRevision = VersionedBatchingCollectionInitializer.groupByQueryingBranchOrRevision(batchList,
					false);

			// Largest group size seen so far; it is not reset between groups, so after one group
			// of more than one key every later group also reports a successful batch.
			int maxBatch = 1;
			boolean foundResult = false;
			Object result = null;

			for (List<RevisionKey> batch : byBranchOrRevision.values())
			{

				int offset = 0;
				maxBatch = Math.max(maxBatch, batch.size());
				while (offset < batch.size())
				{
					loaded = false;
					// Tries the batch sizes in array order, skipping the last single-key loader,
					// and takes the first size whose chunk fits in the keys left from offset.
					// Example: with sizes {10, 5, 1} and a group of 5 keys, 10 does not fit but 5
					// does, so one query loads all five and offset becomes 5.
					for (int i = 0; i < batchSizes.length - 1; i++)
					{
						final int smallBatchSize = batchSizes[i];
						if (offset + smallBatchSize <= batch.size())
						{
							List<RevisionKey> subList = batch.subList(offset, offset + smallBatchSize);
							Serializable[] smallBatch = subList.toArray(new Serializable[smallBatchSize]);

							LOGGER.debug("Batch size {}: {}", smallBatchSize, persister);

							List<?> results = loaders[i].loadEntityBatch(session, smallBatch, idType, optionalObject, persister.getEntityName(), id,
									persister, lockOptions);

							/*
							 * now that we have an instance we want to check if it should be included and then set the appropriate actions.
							 */
							for (Object object : results)
							{
								if (object instanceof VersionedHibernateEntity)
								{
									VersionedHibernateEntity entity = (VersionedHibernateEntity) object;
									// The undeleting flag and the session state are set on the
									// requested key and copied to every returned entity's key, not
									// only the requested entity's.
									if (entity.isDeleted() && revisionKey.includeDeleted())
										revisionKey.setUndeleting(true);

									revisionKey.copySessionTo(entity.getRevisionKey());

									if (((DomainObjectTablePerClassPersister) persister).isUsingDataLevelSecurity())
									{
										HibernateSecurityUtils.blockReadIfNecessary(entity);
									}
								}
							}

							// Only the chunk holding the requested id supplies the result; other
							// chunks still load their entities into the session.
							if (subList.contains(id))
							{
								foundResult = true;
								result = getObjectFromList(results, id, session);
							}

							offset += smallBatchSize;
							loaded = true;
							break;
						}
					}
					if (loaded)
					{
						continue;
					}

					// No batch size fits the remaining keys, for example 3 left with sizes {10, 5,
					// 1}: only the key at offset is loaded singly, and the break ends this group,
					// leaving its other keys unloaded.
					RevisionKey idToLoad = batch.get(offset);

					Object loadedObject = ((UniqueEntityLoader) loaders[batchSizes.length - 1]).load(idToLoad, optionalObject, session, LockOptions.NONE);

					if (idToLoad.equals(id))
					{
						foundResult = true;
						result = loadedObject;
					}
					break;
				}
				if (maxBatch > 1) {
					batchSizeLearner.addSuccessfulBatch();
				}
				else {
					batchSizeLearner.addUnsuccessfulBatch();
				}
			}

			// Returns only when the requested id was in some chunk; otherwise the single load
			// below runs, even after batching.
			if (foundResult)
			{
				return result;
			}
		}

		// fall back to single
		return ((UniqueEntityLoader) loaders[batchSizes.length - 1]).load(id, optionalObject, session, LockOptions.NONE);
	}

	/**
	 * Returns the first entity whose object id equals the requested key's object id, or null when
	 * none matches or the id is not a RevisionKey.
	 */
	protected Object getObjectFromList(List results, Serializable id, SessionImplementor session)
	{
		Iterator iter = results.iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();

			if (id instanceof RevisionKey && obj instanceof VersionedHibernateEntity && ((RevisionKey) id).getObjectId() == ((VersionedHibernateEntity) obj).getObjectId()) { return obj; }
		}
		return null;
	}

}
