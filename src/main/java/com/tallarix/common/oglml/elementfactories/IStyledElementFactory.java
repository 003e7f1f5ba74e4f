package com.tallarix.common.oglml.elementfactories;

public interface IStyledElementFactory<T> {
	
}
