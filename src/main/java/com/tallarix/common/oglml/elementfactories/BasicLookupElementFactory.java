package com.tallarix.common.oglml.elementfactories;

public abstract class BasicLookupElementFactory<T> implements IStyledElementFactory<T> {
	
}
