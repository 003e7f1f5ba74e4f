package com.tallarix.common.oglml.ogscript;

/** Utilities a context may offer under the attribute "OGScriptUtils". */
public interface IOGScriptUtils {
	/** Report a debug message to the user's script console. */
	public void debug(String message);
}
