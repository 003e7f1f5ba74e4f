package com.tallarix.common.oglml.elementfactories;

public interface IIncludeReloadable {
	
}
