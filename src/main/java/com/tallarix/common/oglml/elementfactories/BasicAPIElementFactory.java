package com.tallarix.common.oglml.elementfactories;

public abstract class BasicAPIElementFactory<T> implements IStyledElementFactory<T> {
	
}
