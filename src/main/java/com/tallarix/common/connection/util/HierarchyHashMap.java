package com.tallarix.common.connection.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map layered over a parent map: reads fall through to the parent, writes stay here, so the
 * parent is never changed.
 */
public class HierarchyHashMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final Map<K, V> parent;

	public HierarchyHashMap(Map<K, V> parent) {
		this.parent = parent;
	}

	@Override
	public V get(Object key) {
		return super.containsKey(key) ? super.get(key) : parent.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key) || parent.containsKey(key);
	}

	/** Empty only when the parents are empty too, so a layered map counts as given. */
	@Override
	public boolean isEmpty() {
		return super.isEmpty() && parent.isEmpty();
	}

	/** The keys of this map and of all parents. */
	public Set<K> getCombinedKeySet() {
		Set<K> keys = new LinkedHashSet<K>();
		if (parent instanceof HierarchyHashMap) {
			keys.addAll(((HierarchyHashMap<K, V>) parent).getCombinedKeySet());
		} else {
			keys.addAll(parent.keySet());
		}
		keys.addAll(keySet());
		return keys;
	}
}
