package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/** Installs the script of one named handler (onclick, ondrop, ...) on a component. */
public interface IOGScriptHandlerProcessor<T> {
	public enum HandleInstalled { HANDLED, NOT_HANDLED, RUN_ON_LOAD }

	/**
	 * Attach the script as the given handler. The component is null when the handler is declared
	 * without a target; RUN_ON_LOAD asks to be attached again to the targets at load time.
	 */
	public HandleInstalled attatchHandler(String handler, String script, Element element,
			IStyledElementContext<T> context, T component);
}
