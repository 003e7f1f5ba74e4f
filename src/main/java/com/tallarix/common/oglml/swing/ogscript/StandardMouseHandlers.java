/*
 * Attaches mouse and context-menu scripts to Swing components. attatchHandler unwraps scroll panes
 * and recurses into the sub-components of an IContainerComponent. It installs one
 * MouseScriptListener per component as both mouse and motion listener, and stores each handler's
 * ScriptRunnable under "ogscript." plus the handler name. Listener callbacks look up the runnable
 * for their event type and run it, mostly with coordinates converted for absolute layouts. Press
 * and release first test for the popup trigger: an oncontextmenu script's returned object is
 * turned into a map and built into a popup menu whose items run their functions through
 * actionPerformed.
 */
package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.oglml.utils.IContainerComponent;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.w3c.dom.Element;

public class StandardMouseHandlers implements IOGScriptHandlerProcessor<Component>
{

	public static final String H_CONTEXT_MENU = "oncontextmenu";
	public static final String H_MOUSE_CLICKED = "onclick";
	public static final String H_MOUSE_DOWN = "onmousedown";
	public static final String H_MOUSE_UP = "onmouseup";
	public static final String H_MOUSE_MOVE = "onmousemove";
	public static final String H_MOUSE_DRAG = "ondrag";
	public static final String H_MOUSE_ENTER = "onmouseenter";
	public static final String H_MOUSE_EXIT = "onmouseexit";
	public static final String[] HANDLERS = new String[] { H_MOUSE_CLICKED,
			H_MOUSE_DOWN, H_MOUSE_UP, H_MOUSE_MOVE, H_MOUSE_ENTER, H_MOUSE_EXIT,
			H_MOUSE_DRAG, H_CONTEXT_MENU };

	protected class MouseScriptListener extends MouseAdapter implements ActionListener
	{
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
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() instanceof JMenuItem)
			{
				// The runnable was stored on the item by createPopupMenu. It runs without setting
				// an event, so the script keeps whatever event the runnable last held.
				ScriptRunnable r = (ScriptRunnable) ((JMenuItem)e.getSource()).getClientProperty("runnable");
				
				r.run();
			}
		}
		
		/**
		 * Builds a JPopupMenu when topLevel, otherwise a JMenu. Exactly one of jpop and jmen is
		 * non-null, and that picks the target in each branch. Function values become items, "---"
		 * strings become separators, nested maps become submenus titled by their key, and other
		 * values are ignored. Because a Map needs unique keys, each separator needs its own key.
		 * Example: {"Copy": fn, "s1": "---", "More": {"Paste": fn}} gives Copy, a separator, and a
		 * More submenu holding Paste. A null or empty map returns null.
		 */
		protected Object createPopupMenu(Map<String, Object> contextMenu, IStyledElementContext ctx, JComponent comp, boolean topLevel)
		{
			if (contextMenu != null && !contextMenu.isEmpty())
			{
				JPopupMenu jpop = topLevel ? new JPopupMenu() : null;
				JMenu jmen = topLevel ? null : new JMenu();
				
				for (Map.Entry<String, Object> entry : contextMenu.entrySet())
				{
					if (entry.getValue() instanceof Function)
					{
						JMenuItem jmi = new JMenuItem(entry
								.getKey());
						jmi.addActionListener(this);
						jmi.putClientProperty("runnable", RunOGScriptTask.createRunnable(ctx, comp, entry.getValue(), null, entry.getKey()));
						
						if (jpop != null)
						{
							jpop.add(jmi);
						}
						else
						{
							jmen.add(jmi);
						}
					}
					else if (entry.getValue() instanceof CharSequence && entry.getValue().equals("---"))
					{
						if (jpop != null)
						{
							jpop.addSeparator();
						}
						else
						{
							jmen.addSeparator();
						}
					}
					else if (entry.getValue() instanceof Map)
					{
						JMenu sub = (JMenu) createPopupMenu((Map<String, Object>)entry.getValue(), ctx, comp, false);
						
						// An empty nested map returns null, so no empty submenu is added.
						if (sub != null)
						{
							sub.setText(entry.getKey());
							
							if (jpop != null)
							{
								jpop.add(sub);
							}
							else
							{
								jmen.add(sub);
							}
						}
					}
				}
				
				if (jpop != null)
				{
					return jpop;
				}
				else
				{
					return jmen;
				}
			}
			
			return null;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			ScriptRunnable runnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript."
					+ H_MOUSE_CLICKED);

			// Unlike the other callbacks, clicks pass the raw event without converting its
			// coordinates.
			runEvent(runnable,  e);
		}
		
		public boolean popupCheck(MouseEvent e)
		{
			// Which of press or release is the popup trigger depends on the platform, so both
			// mousePressed and mouseReleased call this check.
			if (e.isPopupTrigger())
			{
				ScriptRunnable menuRunnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript."
						+ H_CONTEXT_MENU);
				
				if (menuRunnable != null)
				{
					Object menu = runEvent(menuRunnable, e);
					
					if (menu instanceof NativeObject)
					{
						Map<String, Object> contextMenu = JsonParserUtils.getDefault().mapFromNative((NativeObject)menu);
						// The menu is built for the component and context the oncontextmenu script
						// was attached with, not necessarily the event source.
						JPopupMenu jpop = (JPopupMenu) createPopupMenu(contextMenu, menuRunnable.oglmlContext, (JComponent)menuRunnable.component, true);
						
						if (jpop != null)
						{
							// The menu is shown at the event's own component coordinates, which
							// are not converted.
							jpop.show(e.getComponent() , e.getX(), e.getY());
						}
					}
					
					// Returns true whenever a context-menu script exists, even if it returned no
					// usable menu. The caller then skips onmousedown or onmouseup for that event.
					return true;
				}
			}
			
			return false;
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (popupCheck(e))
				return;
			
			ScriptRunnable runnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript."
					+ H_MOUSE_DOWN);

			// StandardMouseHandlers.this reaches the enclosing instance's conversion method from
			// this inner listener.
			runEvent(runnable, StandardMouseHandlers.this.getConvertedMouseEvent(e, MouseEvent.MOUSE_PRESSED));
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (popupCheck(e))
				return;

			ScriptRunnable runnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript."
					+ H_MOUSE_UP);
			
			runEvent(runnable, StandardMouseHandlers.this.getConvertedMouseEvent(e, MouseEvent.MOUSE_RELEASED));
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			ScriptRunnable runnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript."
					+ H_MOUSE_ENTER);

			runEvent(runnable, StandardMouseHandlers.this.getConvertedMouseEvent(e, MouseEvent.MOUSE_ENTERED));
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			ScriptRunnable runnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript."
					+ H_MOUSE_EXIT);

			runEvent(runnable, StandardMouseHandlers.this.getConvertedMouseEvent(e, MouseEvent.MOUSE_EXITED));
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			ScriptRunnable runnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript."
					+ H_MOUSE_DRAG);

			runEvent(runnable, StandardMouseHandlers.this.getConvertedMouseEvent(e, MouseEvent.MOUSE_DRAGGED));
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			ScriptRunnable runnable = (ScriptRunnable) ((JComponent) e.getComponent()).getClientProperty("ogscript."
					+ H_MOUSE_MOVE);

			runEvent(runnable, StandardMouseHandlers.this.getConvertedMouseEvent(e, MouseEvent.MOUSE_MOVED));
		}
	}

	@Override
	public HandleInstalled attatchHandler(String handler, String script, Element element, IStyledElementContext context, Component component)
	{
		if (component instanceof JScrollPane)
		{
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
		
		if (rootComponent instanceof IContainerComponent)
		{
			// Each sub-component gets its own listener and runnable through the recursive call.
			// Sub-components that are not JComponents return NOT_HANDLED, and that result is
			// ignored here.
			Component[] subComponents = ((IContainerComponent)rootComponent).getSubComponents();

			if (subComponents != null)
			{
				for (Component c : subComponents)
				{
					attatchHandler(handler, script, element, context, c);
				}
			}
		}

		Object listener = ((JComponent) rootComponent).getClientProperty("ogscript.mouselistener");

		// Reusing the stored listener stops repeated attachments from registering duplicate mouse
		// and motion listeners.
		if (!(listener instanceof MouseScriptListener))
		{
			listener = new MouseScriptListener();
			((JComponent) rootComponent).putClientProperty("ogscript.mouselistener", listener);

			((JComponent) rootComponent).addMouseListener((MouseScriptListener) listener);
			((JComponent) rootComponent).addMouseMotionListener((MouseScriptListener) listener);
		}
		
		// The runnable is created with component, which after unwrapping is the same object as
		// rootComponent.
		ScriptRunnable runnable = RunOGScriptTask.createRunnable(context, component, script, null, handler);

		((JComponent) rootComponent).putClientProperty("ogscript." + handler, runnable);

		return HandleInstalled.HANDLED;
	}

	// Maps the event location into virtual coordinates when the component sits in an absolute layout.
	private MouseEvent getConvertedMouseEvent(MouseEvent e, int eventType)
	{
		Component comp = e.getComponent();
		
		// A component without a parent has no layout to consult, so its event is returned
		// unchanged.
		if (comp.getParent() != null)
		{
			LayoutManager layout = comp.getParent().getLayout();
			
			if (layout instanceof AbsoluteLayoutManager)
			{
				AbsoluteLayoutManager.AbsoluteConstraints constraints = ((AbsoluteLayoutManager)layout).getConstraints(comp);
				
				// Only components that have constraints in the absolute layout are converted; the
				// rest keep their real coordinates.
				if (constraints != null)
				{
					Point p = new Point(e.getX(), e.getY());
					p = ((AbsoluteLayoutManager)layout).realToVirtualLocation(p);

					// The copy keeps the source, timestamp, modifiers, click count and button, but
					// marks the event as not a popup trigger.
					return new MouseEvent(e.getComponent(), eventType, e.getWhen(), e.getModifiers(), p.x, p.y, e.getClickCount(), false, e.getButton());
				}
			}
		}
		
		return e;
	}
}
