/*
 * Attaches key-press and key-release scripts to Swing components. attatchHandler unwraps a scroll
 * pane to its view and installs one KeyScriptListener per component, remembered under the
 * "ogscript.keylistener" client property. It then stores the handler's ScriptRunnable under
 * "ogscript." plus the handler name. On each key event the listener reads the runnable for that
 * event type from the source component, sets its event and runs it. Targets that are not
 * JComponents get NOT_HANDLED.
 */
package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class StandardKeyHandlers implements IOGScriptHandlerProcessor<Component>
{
	public static final String H_KEY_PRESS = "onkeypress";
	public static final String H_KEY_RELEASE = "onkeyrelease";
	public static final String[] HANDLERS = new String[] { H_KEY_PRESS, H_KEY_RELEASE};

	private static Logger cat = LoggerFactory
			.getLogger(StandardKeyHandlers.class);

	
	protected class KeyScriptListener extends KeyAdapter
	{
		/**
		 * Sets the event on the runnable before running it, so the script sees the current key
		 * event. A null runnable means no script is attached for this event type, and null is
		 * returned.
		 */
		protected Object runEvent(ScriptRunnable runnable, AWTEvent e)
		{
			if (runnable != null)
			{
				runnable.event = e;
				return runnable.run();
			}

			return null;
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			// The cast holds for registrations made by attatchHandler, which adds this listener
			// only to JComponents. The property key equals "ogscript." + H_KEY_PRESS, as stored by
			// attatchHandler.
			ScriptRunnable runnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript.onkeypress");

			runEvent(runnable, e);
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			ScriptRunnable runnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript.onkeyrelease");
			
			runEvent(runnable, e);
		}

		
	}

	protected static interface IScriptFixer
	{
		public String fixScript(String script);
	}

	@Override
	public HandleInstalled attatchHandler(String handler, String script, org.w3c.dom.Element element,
			IStyledElementContext context, Component component)
	{
		if (component instanceof JScrollPane)
		{
			// A scroll pane with no view yields null here, which the checks below turn into
			// NOT_HANDLED.
			component = ((JScrollPane)component).getViewport().getView();
		}
		
		Component rootComponent = null;
		
		// component is already typed Component, so this test only rules out null.
		if (component instanceof Component)
		{
			rootComponent = component;
		}

		if (rootComponent == null || !(rootComponent instanceof JComponent))
		{
			return HandleInstalled.NOT_HANDLED;
		}

		Object listener = ((JComponent) rootComponent).getClientProperty("ogscript.keylistener");

		// Reusing the stored listener keeps repeated attachments from adding a second KeyListener,
		// which would run each script twice per event.
		if (!(listener instanceof KeyScriptListener))
		{
			listener = new KeyScriptListener();
			((JComponent) rootComponent).putClientProperty("ogscript.keylistener", listener);

			((JComponent) rootComponent).addKeyListener((KeyScriptListener) listener);
		}
		
		// Attaching the same handler again replaces the earlier runnable under the same property
		// key.
		ScriptRunnable runnable = RunOGScriptTask.createRunnable(context, component, script, null, handler);

		((JComponent) rootComponent).putClientProperty("ogscript." + handler, runnable);

		return HandleInstalled.HANDLED;
	}
}
