package com.tallarix.swingbean;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Routes left-button drags that start inside an IPannable component to its pan delegate before
 * normal dispatch. Events a delegate reports as handled are not passed on to the components.
 */
public class PanningEventQueueHelper {

	/** Receives the drag, with points in the pannable component's coordinates. Each returns true to swallow the event. */
	public interface IPanDelegate {
		/** c is the component that was pressed. */
		boolean checkDragStart(MouseEvent e, Component c);

		boolean checkDrag(MouseEvent e);

		boolean dragComplete(MouseEvent e);
	}

	/** A component whose contents can be panned by dragging. */
	public interface IPannable {
		IPanDelegate getPanDelegate();
	}

	private static boolean installed;
	private static Component panned;
	private static IPanDelegate delegate;

	/** Puts the routing queue in place once per application. */
	public static synchronized void install() {
		if (installed)
			return;
		installed = true;
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
			@Override
			protected void dispatchEvent(AWTEvent event) {
				if (!(event instanceof MouseEvent && route((MouseEvent) event)))
					super.dispatchEvent(event);
			}
		});
	}

	/** Returns true when the event was taken by a pan delegate. */
	static boolean route(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)) {
			// Window events name the window; the pressed component is the deepest one under the point.
			Component hit = SwingUtilities.getDeepestComponentAt(e.getComponent(), e.getX(), e.getY());
			for (Component c = hit; c != null; c = c.getParent()) {
				if (c instanceof IPannable && ((IPannable) c).getPanDelegate() != null) {
					panned = c;
					delegate = ((IPannable) c).getPanDelegate();
					return delegate.checkDragStart(SwingUtilities.convertMouseEvent(e.getComponent(), e, c), hit);
				}
			}
		} else if (e.getID() == MouseEvent.MOUSE_DRAGGED && delegate != null) {
			return delegate.checkDrag(SwingUtilities.convertMouseEvent(e.getComponent(), e, panned));
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && delegate != null) {
			IPanDelegate d = delegate;
			delegate = null;
			return d.dragComplete(SwingUtilities.convertMouseEvent(e.getComponent(), e, panned));
		}
		return false;
	}
}
