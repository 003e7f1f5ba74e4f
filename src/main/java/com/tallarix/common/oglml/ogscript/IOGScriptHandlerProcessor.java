package com.tallarix.common.oglml.ogscript;

public interface IOGScriptHandlerProcessor<T> {
	public enum HandleInstalled { HANDLED, NOT_HANDLED, RUN_ON_LOAD }
}
