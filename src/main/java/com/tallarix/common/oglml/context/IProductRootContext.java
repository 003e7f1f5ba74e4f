package com.tallarix.common.oglml.context;

/** The context that serves a product (a data source) of one context type. */
public interface IProductRootContext<T> {
	public String getContextType();

	public String getPrimaryIdentifier();

	public String getRootObjectType();

	/** Rebuilds the given part once the product is available; null rebuilds the whole root. */
	public void doRebuild(Object rebuildComponent);
}
