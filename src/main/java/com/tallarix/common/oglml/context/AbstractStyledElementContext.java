package com.tallarix.common.oglml.context;

public abstract class AbstractStyledElementContext<T> implements IStyledElementContext<T> {
	
}
