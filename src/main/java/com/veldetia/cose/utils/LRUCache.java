package com.veldetia.cose.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map in access order whose least recently used entries are dropped by
 * {@link #enforceLimit()} once it holds more than its maximum size; a negative
 * maximum size means unlimited
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxCacheSize;

	public LRUCache(int maxCacheSize) {
		// With access order set to true, get and put move an entry to the end, so iteration starts
		// at the least recently used entry.
		super(16, 0.75f, true);
		this.maxCacheSize = maxCacheSize;
	}

	/**
	 * Drops the least recently used entries down to the maximum size
	 * @return the values dropped
	 */
	public List<V> enforceLimit() {
		List<V> dropped = new ArrayList<V>();
		Iterator<V> eldest = values().iterator();
		// Size is not enforced on put; callers must call this method. A maximum of 0 empties the
		// map.
		while (maxCacheSize >= 0 && size() > maxCacheSize) {
			dropped.add(eldest.next());
			eldest.remove();
		}
		return dropped;
	}
}
