package com.cysato.android;

/**
 * android.util.LruCache with a containsKey lookup.
 */
class LruCache<K, V> extends android.util.LruCache<K, V> {
	LruCache(int maxSize) {
		super(maxSize);
	}
	boolean containsKey(K key) {
		return key != null && get(key) != null;
	}
}
