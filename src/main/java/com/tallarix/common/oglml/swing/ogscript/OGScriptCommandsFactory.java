/*
 * Supplies the Swing script command set: each request builds a new OGScriptCommandsSwing bound to
 * the given context.
 */
package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommands;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommandsFactory;

import java.awt.Component;

public class OGScriptCommandsFactory extends AbstractOGScriptCommandsFactory<Component> {

	@Override
	protected AbstractOGScriptCommands<Component> getOgScriptCommands(
			IStyledElementContext<Component> context) {
		return new OGScriptCommandsSwing(context);
	}

}
