package com.tallarix.common.util;

public interface ISimpleContext {
	public enum AttributeScope { SCOPE_LOCAL, SCOPE_WINDOW }
	public enum FetchScope { FETCH_SCOPE_LOCAL_ONLY, FETCH_SCOPE_PARENT_ONLY, FETCH_SCOPE_LOCAL_OR_PARENT }
}
