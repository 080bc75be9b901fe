package com.quararex.util;

import java.util.Map;

/**
 * Pair <br>
 * a key-value pair
 * 
 *
 * @param <K>
 * @param <V>
 */
public class Pair<K, V> implements Map.Entry<K, V> {
	private K mKey;
	private V mValue;

	/**
	 * Pair
	 */
	public Pair() {

	}

	/**
	 * Pair
	 * 
	 * @param k
	 * @param v
	 */
	public Pair(K k, V v) {
		mKey = k;
		mValue = v;
	}

	@Override
	public K getKey() {
		return mKey;
	}

	/**
	 * @Title: setKey
	 * @param key
	 * @return
	 * K
	 */
	public K setKey(K key) {
		// Both setters return the previous content, which is null on a pair built with the
		// no-argument constructor.
		K oldKey = mKey;
		mKey = key;
		return oldKey;
	}

	@Override
	public V getValue() {
		return mValue;
	}

	/**
	 * @Title: setValue
	 * @param object
	 * @return
	 * V
	 */
	@Override
	public V setValue(V object) {
		V oldValue = mValue;
		mValue = object;
		return oldValue;
	}
}
