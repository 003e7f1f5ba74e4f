package com.tallarix.common.oglml.format;

public abstract class GenericControlFormatter<T> {
	
}
