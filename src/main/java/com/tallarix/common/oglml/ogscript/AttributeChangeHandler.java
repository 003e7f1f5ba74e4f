/*
 * Lets OGLML scripts react to a context's attribute changes. attatchHandler compiles the script
 * through RunOGScriptTask and appends it to a list kept as a local attribute of the context;
 * attributeChanged reads that same list and runs each script synchronously on the calling thread,
 * in the order attached.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * The "attributechange" handler: its script runs, with a PropertyChangeEvent as event, each time an
 * attribute of the context changes. The context reports changes through {@link #attributeChanged}.
 */
public class AttributeChangeHandler implements IOGScriptHandlerProcessor<Component> {

	private static final String SCRIPTS = "ogscript.attributechange";

	@SuppressWarnings("unchecked")
	@Override
	public HandleInstalled attatchHandler(String handler, String script, Element element,
			IStyledElementContext<Component> context, Component component) {
		// A blank or non-compiling script gives null, reported as NOT_HANDLED, so no list is made
		// for it.
		ScriptRunnable runnable = RunOGScriptTask.createRunnable(context, component, script, null, handler);
		if (runnable == null) {
			return HandleInstalled.NOT_HANDLED;
		}
		// Reading and creating the list under one class-wide lock keeps two concurrent attaches
		// from each storing a new list and losing the other's script.
		synchronized (AttributeChangeHandler.class) {
			Object scripts = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, SCRIPTS);
			if (!(scripts instanceof List)) {
				// Copy-on-write, so attributeChanged can iterate without the lock while scripts
				// are still being added.
				scripts = new CopyOnWriteArrayList<ScriptRunnable>();
				context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, SCRIPTS, scripts);
			}
			((List<ScriptRunnable>) scripts).add(runnable);
		}
		return HandleInstalled.HANDLED;
	}

	/** Run the context's attributechange scripts for a changed attribute. */
	public static void attributeChanged(IStyledElementContext<?> context, String name, Object oldValue, Object newValue) {
		// Changes to the list's own key are ignored, so storing the list never runs the scripts.
		if (SCRIPTS.equals(name)) {
			return;
		}
		Object scripts = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, SCRIPTS);
		if (scripts instanceof List) {
			for (Object runnable : (List<?>) scripts) {
				((ScriptRunnable) runnable).event = new PropertyChangeEvent(context, name, oldValue, newValue);
				((ScriptRunnable) runnable).run();
			}
		}
	}
}
