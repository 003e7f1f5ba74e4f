package com.tallarix.common.oglml.ogscript;

public class OGScriptTaskQueue<T> {
	
}
