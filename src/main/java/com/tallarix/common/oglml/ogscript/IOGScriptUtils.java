package com.tallarix.common.oglml.ogscript;

public interface IOGScriptUtils {
	
}
