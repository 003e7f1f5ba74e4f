package com.tallarix.common.oglml.context;

public interface IStyledElementContext<T> extends com.tallarix.common.util.ISimpleContext {
	
}
