/*
 * Registers lasso scripts (start, stop, over, out) on a Swing component without adding any
 * listener. The compiled runnable is stored as a client property keyed by the handler name, so
 * code that reads that property later can run it. Non-JComponents and scripts that yield no
 * runnable are reported as NOT_HANDLED.
 */
package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;

import java.awt.Component;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public class LassoActionHandler implements IOGScriptHandlerProcessor<Component> {
	final public static String H_ON_LASSO_START = "onlassostart";
	final public static String H_ON_LASSO_STOP = "onlassostop";
	final public static String H_ON_LASSO_OVER = "onlassoover";
	final public static String H_ON_LASSO_OUT = "onlassoout";
	@Override
	public HandleInstalled attatchHandler(String handler,
			String scriptContent, Element element,
			IStyledElementContext context, Component component) {
		if (!(component instanceof JComponent))
			return HandleInstalled.NOT_HANDLED;
		JComponent comp = (JComponent) component;
		final ScriptRunnable actionRunnable = RunOGScriptTask.createRunnable(context, component, scriptContent, null, handler);
		if (actionRunnable == null)
			return HandleInstalled.NOT_HANDLED;
		
		// The key is the handler string, e.g. "onlassostop", and attaching the same handler again
		// replaces the earlier runnable.
		comp.putClientProperty(handler, actionRunnable);
		
		return HandleInstalled.HANDLED;
	}


}
