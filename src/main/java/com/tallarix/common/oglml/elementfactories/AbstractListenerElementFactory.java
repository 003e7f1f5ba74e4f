package com.tallarix.common.oglml.elementfactories;

public abstract class AbstractListenerElementFactory<T> implements IStyledElementFactory<T> {
	
}
