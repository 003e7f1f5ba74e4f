/*
 * Turns an onaction script into an ActionListener on a Swing button. attachHandler compiles the
 * script through RunOGScriptTask and returns NOT_HANDLED when the component is not an
 * AbstractButton or no runnable results. Otherwise each action event queues the script on the
 * event thread, and the script is skipped once the context is closed.
 */
package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class ButtonActionHandler implements IOGScriptHandlerProcessor<Component> {
	final public static String H_ON_ACTION = "onaction";
	@Override
	public HandleInstalled attatchHandler(String handler,
			String scriptContent, Element element,
			final IStyledElementContext context, Component component) {
		
		if (!(component instanceof AbstractButton))
			return HandleInstalled.NOT_HANDLED;
		AbstractButton button = (AbstractButton) component;
		final ScriptRunnable actionRunnable = RunOGScriptTask.createRunnable(context, component, scriptContent, null, handler);
		if (actionRunnable == null)
			return HandleInstalled.NOT_HANDLED;
		
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				if (context.isClosed())
					return;
				// Deferring runs the script after the current action dispatch ends, so the closed
				// check is repeated because the context may close in between.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (context.isClosed())
							return;
						// One runnable serves every click, so its event field is overwritten with
						// the current event just before each run.
						actionRunnable.event = evt;
						actionRunnable.run();
					}
				});
			}
		};
		button.addActionListener(listener);
		
		return HandleInstalled.HANDLED;
	}

}
