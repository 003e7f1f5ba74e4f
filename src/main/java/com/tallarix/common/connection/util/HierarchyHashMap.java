package com.tallarix.common.connection.util;

public class HierarchyHashMap<K, V> extends java.util.HashMap<K, V> {
	public HierarchyHashMap() {}
	public HierarchyHashMap(java.util.Map<K, V> parent) {}
}
