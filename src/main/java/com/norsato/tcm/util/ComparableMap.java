/*
 * Holds one string key and value, fixed at construction, and orders instances by key alone.
 */
package com.norsato.tcm.util;

/**
 * A key/value pair ordered by key, so the signed parameters come in key order.
 */
public class ComparableMap implements Comparable<ComparableMap> {
	private String key;
	private String value;

	public ComparableMap(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(ComparableMap another) {
		// String order compares UTF-16 code units, so "B" sorts before "a". The value is ignored,
		// and a null key throws NullPointerException.
		return key.compareTo(another.key);
	}
}
