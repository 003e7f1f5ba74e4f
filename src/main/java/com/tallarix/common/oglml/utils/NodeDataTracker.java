package com.tallarix.common.oglml.utils;

import org.w3c.dom.Node;

/** Data kept on DOM nodes (as node user data under {@link #KEY}) for the parts built from them. */
public class NodeDataTracker {
	private static final String KEY = "NodeDataTracker";

	/** Drops the data of node and, when deep, of all nodes below it. */
	public static void clear(Node node, boolean deep) {
		node.setUserData(KEY, null, null);
		if (deep) {
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
				clear(n, true);
			}
		}
	}
}
