/*
 * Groups versioned entities into per-object lists keyed by object id, so a batch can be looked up
 * by any one of its versions. addVersion starts a group the first time an id is seen and appends
 * after that, while getVersions returns a copy of the group, or an empty list for an unknown id.
 */
package com.veldetia.cose.versions;

import com.veldetia.cose.entity.VersionedInventoryEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenVersionsBatchResults<T extends VersionedInventoryEntity> {

	private final Map<Long, Versions> batchedVersions = new HashMap<Long, Versions>();

	public void addVersions(Collection<? extends T> versions) {
		for (final T version : versions) {
			addVersion(version);
		}
	}

	public void addVersion(T version) {
		// Adding A(id 5), B(id 5) and C(id 7) gives two groups: [A, B] under 5 and [C] under 7.
		Versions currentVersionsForObjectId = batchedVersions.get(version.getObjectId());
		if (currentVersionsForObjectId == null) {
			currentVersionsForObjectId = new Versions(version);
			batchedVersions.put(version.getObjectId(), currentVersionsForObjectId);
		} else {
			currentVersionsForObjectId.add(version);
		}
	}

	public boolean hasVersions(T version) {
		return batchedVersions.containsKey(version.getObjectId());
	}

	/**
	 * Only the argument's object id is used, so any version of an object returns its whole group
	 * in insertion order.
	 */
	public List<T> getVersions(T version) {
		final Versions versions = batchedVersions.get(version.getObjectId());
		if (versions != null) {
			return versions.get();
		}
		return new ArrayList<T>();
	}

	public void clear() {
		batchedVersions.clear();

	}

	private class Versions {
		private final Long id;
		private final List<T> versions = new ArrayList<T>();

		public Versions(T firstVersion) {
			versions.add(firstVersion);
			id = firstVersion.getObjectId();
		}

		public void add(T version) {
			validate(version);
			versions.add(version);
		}

		public List<T> get() {
			// The copy lets callers change the returned list without altering the batched group.
			return new ArrayList<T>(versions);
		}

		private void validate(T version) {
			if (version.getObjectId() != id) {
				throw new IllegalArgumentException("Cannot group versions with different object ids");
			}
		}

	}

}
