package com.tallarix.common.oglml.ogscript;

public abstract class AbstractOGScriptCommands<T> {
	
}
