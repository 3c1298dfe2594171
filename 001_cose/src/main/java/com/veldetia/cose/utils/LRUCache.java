package com.veldetia.cose.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map in access order whose least recently used entries are dropped by
 * {@link #enforceLimit()} once it holds more than its maximum size; a negative
 * maximum size means unlimited
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxCacheSize;

	public LRUCache(int maxCacheSize) {
		super(16, 0.75f, true);
		this.maxCacheSize = maxCacheSize;
	}

	public void enforceLimit() {
		if (maxCacheSize < 0) {
			return;
		}
		Iterator<K> eldest = keySet().iterator();
		while (size() > maxCacheSize) {
			eldest.next();
			eldest.remove();
		}
	}
}
