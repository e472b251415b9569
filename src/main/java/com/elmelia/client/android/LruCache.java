package com.elmelia.client.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache backed by an access-ordered LinkedHashMap
 * that drops the eldest entry once maxSize is exceeded.
 */
final class LruCache<K,V> {

	/**
	 * The eviction bound is always 10; the capacity argument is not used.
	 */
	private int maxSize = 10;
	private LinkedHashMap<K,V> map;
	public LruCache(int capacity) {
		// Calculate the initial capacity
		// of the map to avoid resizing.
		final int initialCapacity = (int) Math.ceil(10 / 0.75f) + 1;
		// Passing true for the access-order flag orders entries by access, so get() also refreshes
		// recency. removeEldestEntry then evicts the least recently used entry after a put pushes
		// the size past maxSize.
		map = new LinkedHashMap<K, V>(initialCapacity, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
            protected final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
			
		};
		
	}
	/**
	 * Access-ordered LinkedHashMap.get changes the map's structure, so reads need the lock just as
	 * writes do.
	 */
	public final synchronized V get(K key) {
		return map.get(key);
	}

	public final synchronized void put(K key, V value) {
		map.put(key, value);
	}
	
}
