/*
 * Wraps several strings as one map key, equal and hashing alike when the same strings appear in
 * the same order.
 */
package com.zalvebex.as.utils;

import java.util.Arrays;

/** A key formed for combining multiple String keys into one */
public class MultiKey {
	private String[] keys;
	public MultiKey(String... keys) {
		// Copying keeps later changes to a caller-passed array from altering a stored key's hash.
		this.keys = new String[keys.length];
		for (int i=0; i<keys.length; i++) {
			this.keys[i] = keys[i];
		}
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (!(other instanceof MultiKey)) {
			return false;
		}
		return Arrays.equals(keys, ((MultiKey)other).keys);
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(keys);
	}
}
