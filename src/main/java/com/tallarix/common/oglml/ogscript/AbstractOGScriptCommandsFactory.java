package com.tallarix.common.oglml.ogscript;

public abstract class AbstractOGScriptCommandsFactory<T> {
	
}
