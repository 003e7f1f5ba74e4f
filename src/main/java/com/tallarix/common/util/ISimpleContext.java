package com.tallarix.common.util;

/**
 * A named attribute store layered over a parent store. Local values hide the parent's, window
 * values live in the top-most context of the window.
 */
public interface ISimpleContext {
	public enum AttributeScope { SCOPE_LOCAL, SCOPE_WINDOW }
	public enum FetchScope { FETCH_SCOPE_LOCAL_ONLY, FETCH_SCOPE_PARENT_ONLY, FETCH_SCOPE_LOCAL_OR_PARENT }

	/** Reads the attribute locally, then from the parents. */
	public Object getAttribute(String name);

	public Object getAttribute(FetchScope scope, String name);

	/** Stores the value at the given scope; a null value removes the attribute there. */
	public void putAttribute(AttributeScope scope, String name, Object value);
}
