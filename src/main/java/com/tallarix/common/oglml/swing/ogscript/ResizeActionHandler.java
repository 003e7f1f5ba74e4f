/*
 * Installs an OGScript resize handler on Swing components: it builds one script runnable, then
 * adds a component listener that runs it on later resize events. Components that are not a
 * JComponent, or a script that yields no runnable, are reported as not handled.
 */
package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public class ResizeActionHandler implements
		IOGScriptHandlerProcessor<Component> {
	
	public static final String H_ON_RESIZE = "onresize";
	
	@Override
	public IOGScriptHandlerProcessor.HandleInstalled attatchHandler(final String handler,
			final String script, Element element, IStyledElementContext context,
			Component component) {
		if (!(component instanceof JComponent)) {
			return IOGScriptHandlerProcessor.HandleInstalled.NOT_HANDLED;
		}
		
		final JComponent comp = (JComponent) component;
		
		//Create runnable
		final ScriptRunnable actionRunnable = RunOGScriptTask.createRunnable(context, component, script, null, handler);
		if (actionRunnable == null) {
			return IOGScriptHandlerProcessor.HandleInstalled.NOT_HANDLED;
		}
	
		//Add component listener
		comp.addComponentListener(new ComponentAdapter() {
			private boolean first = true;
			@Override
			public void componentResized(ComponentEvent e) {
				// The flag belongs to this one listener instance, so each component ignores
				// exactly its own first resize event.
				if (first) {
					first = false;
					// skip the first resize event
					return;
				}
				// One runnable object is shared by every event, so event and component are
				// overwritten before each run.
				actionRunnable.event = e;
				actionRunnable.component = comp;
				actionRunnable.run();
			}
		});
		
		return IOGScriptHandlerProcessor.HandleInstalled.HANDLED;
	}
}
