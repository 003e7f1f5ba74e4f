package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

/** Makes the ogscript commands object of a context. */
public abstract class AbstractOGScriptCommandsFactory<T> {

	protected abstract AbstractOGScriptCommands<T> getOgScriptCommands(IStyledElementContext<T> context);

	/** Make the context's commands and keep them as its local attribute "ogscript", where scripts find them. */
	public AbstractOGScriptCommands<T> initOGScript(IStyledElementContext<T> context) {
		AbstractOGScriptCommands<T> commands = getOgScriptCommands(context);
		context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ogscript", commands);
		return commands;
	}
}
