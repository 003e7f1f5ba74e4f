package com.tallarix.common.oglml.context;

public interface IProductRootContext<T> {
	
}
