package com.tallarix.common.oglml.context;

public class ContextFactoryRegistry {
	
}
