/*
 * Lets a script supply the value dragged out of a Swing component. attachHandler installs one
 * shared static transfer handler and two MouseScriptListener instances. On the first drag after a
 * press, the listener waits two event-queue turns, runs the script, stores its result in the
 * "dragObject" client property and starts a copy export, building 32x32 cursors from the
 * component's picture when it can. The mouseDragHandled flag is shared by all listeners of one
 * handler instance, while the static cursors and motion listener are shared by every component,
 * and exportDone tears them down when a drag ends.
 */
package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.oglml.utils.ClientPropertyTransferHandler;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.EventObject;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.w3c.dom.Element;

public class MouseDragValueHandler implements IOGScriptHandlerProcessor<Component> {
	final public static String H_DRAG_VALUE = "dragvalue";
	
	/**
	 * Starts true so drags are ignored until a press clears it. It is set again once a synthetic
	 * release has been posted, which blocks further drags until the next press. When no release is
	 * posted it stays false, and later drags can export again.
	 */
	private boolean mouseDragHandled = true;
	/**
	 * One instance serves every component; it is built with the same "dragObject" key that the
	 * drag listener fills in. exportDone drops the okay cursor and, for drags started by a mouse
	 * event, detaches the motion listener that mouseDragged added.
	 */
	private static ClientPropertyTransferHandler transferHandler = new ClientPropertyTransferHandler("dragObject") {
		private static final long serialVersionUID = -2485371261191973372L;

		@Override
		protected void exportDone(JComponent source, Transferable data,	int action) {
			super.exportDone(source, data, action);
			dragOverCursor = null;
			Object evt = source.getClientProperty("sourceEvent");
			if (evt instanceof MouseEvent) {
				DragSource.getDefaultDragSource().removeDragSourceMotionListener(dragSourceListener);
			}
		}
	};
	
	
	/**
	 * Event given to drop scripts by MouseDropHandler: x/y are the drop location, dropData the
	 * received value, parentEvent the AWT drop event, and the two flags mark file lists and
	 * ConnectionSettings values.
	 */
	public static class DDEvent extends EventObject {
		private static final long serialVersionUID = 982646564927623907L;
		public int x;
		public int y;
		public Object dropData;
		public EventObject parentEvent;
		public boolean isFileList = false;
		public boolean isConnectionSettings = false;
		public DDEvent(Object source) {
			super(source);
		}
	}
	
	protected class MouseScriptListener extends MouseAdapter {
		/**
		 * True while a drag is scheduled but not yet exported, so repeated mouseDragged calls
		 * schedule nothing; it is reset inside the inner runnable.
		 */
		private boolean dragStarted = false;
		private ScriptRunnable dragValueRunnable;
		public MouseScriptListener(ScriptRunnable dragValueRunnable) {
			this.dragValueRunnable = dragValueRunnable;
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			mouseDragHandled = false;
		}
		
		@Override
		public void mouseDragged(final MouseEvent e) {
			if (mouseDragHandled)
				return;
			final ScriptRunnable dragValueRunnable = this.dragValueRunnable;
			if (!dragStarted && dragValueRunnable != null) {
				dragStarted = true;
				((JComponent)e.getComponent()).putClientProperty("dragStart", Boolean.TRUE);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// The Boolean "ClickOnDrag" property decides first. Otherwise a toggle
						// button gets a release only when unselected, and any other component gets
						// one by default.
						boolean postClick = true;
						if (e.getComponent() instanceof JComponent) {
							JComponent jComp = (JComponent) e.getComponent();
							Object postClickObj = jComp.getClientProperty("ClickOnDrag");
							if (postClickObj instanceof Boolean) {
								postClick = (Boolean) postClickObj;
							} else {
								if (jComp instanceof JToggleButton) {
									postClick = !((JToggleButton)jComp).isSelected();
								}
							}
						}
						if (postClick) {
							// A MOUSE_RELEASED at the drag's coordinates lets the component finish
							// its press handling before the drag begins.
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(e.getComponent(), MouseEvent.MOUSE_RELEASED, 
									System.currentTimeMillis(), e.getModifiers(), e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), 
									e.getButton()));
							mouseDragHandled = true;
						}
						
						// Nested invokeLater queues the script behind the posted release.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								dragValueRunnable.event = e;
								Object dragValue = dragValueRunnable.run();
								// A null result clears "dragObject", so a value from an earlier
								// drag is not exported again.
								if (dragValue != null)
									((JComponent)e.getComponent()).putClientProperty("dragObject", dragValue);
								else
									((JComponent)e.getComponent()).putClientProperty("dragObject", null);
								TransferHandler handle = ((JComponent)e.getComponent()).getTransferHandler();
								dragStarted = false;
								((JComponent)e.getComponent()).putClientProperty("dragStart", Boolean.FALSE);
								// The export goes ahead even when no images could be made; only
								// the custom cursors and the motion listener depend on them.
								if (handle != null && dragValueRunnable != null) {
									Image[] images = getDragImages((JComponent)e.getComponent());
									if (images != null) {
										MouseDragValueHandler.dragOverCursor = Toolkit.getDefaultToolkit().createCustomCursor(images[0],
														new Point(0,0), "Drag Cursor Okay");
										MouseDragValueHandler.dragOverCursorNoAction = Toolkit.getDefaultToolkit().createCustomCursor(images[1],
												new Point(0,0), "Drag Cursor No");
										DragSource.getDefaultDragSource().addDragSourceMotionListener(dragSourceListener);
									}
									handle.exportAsDrag((JComponent)e.getComponent(), e, TransferHandler.COPY);
									((JComponent)e.getComponent()).putClientProperty("sourceEvent", e);
								}
							}
						});
					}
				});
			}
		}
	}


	public static Cursor dragOverCursor = null;
	public static Cursor dragOverCursorNoAction = null;
	public static Image noOverlay = null;
	public static Image okOverlay = null;
	/**
	 * Returns {okay, no} 32x32 ARGB images. The overlays load on the first call and are retried
	 * while they remain null. A "dragIcon" ImageIcon is stretched to 32x32; otherwise a snapshot
	 * of the component is scaled to keep its aspect ratio and centred. For a 100x50 component,
	 * newHeight = (50/100)*32 = 16, so it is drawn 32x16 at (0, 8).
	 */
	protected static Image[] getDragImages(JComponent jComp) {
		if (noOverlay == null) {
			try {
				noOverlay = ImageIO.read(MouseDragValueHandler.class.getResourceAsStream("no-overlay.png"));
				okOverlay = ImageIO.read(MouseDragValueHandler.class.getResourceAsStream("okay-overlay.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Image placeholder = null;
		int newWidth = 32;
		int newHeight = 32;
		final Object dragIcon = jComp.getClientProperty("dragIcon");
		if (dragIcon instanceof ImageIcon)
			placeholder = ((ImageIcon)dragIcon).getImage();
		if (placeholder == null) {
			placeholder = new BufferedImage(jComp.getWidth(), jComp.getHeight(), BufferedImage.TYPE_INT_RGB);
			jComp.paintAll(placeholder.getGraphics());
			if (jComp.getWidth() == 0 || jComp.getHeight() == 0)
				return null; // can't paint the image
			if (jComp.getWidth() > jComp.getHeight()) {
				newHeight = (int) (((double)jComp.getHeight()/(double)jComp.getWidth())*newHeight);
			} else if (jComp.getWidth() < jComp.getHeight()) {
				newWidth = (int) (((double)jComp.getWidth()/(double)jComp.getHeight())*newWidth);
			}
		}
		
		BufferedImage dropOkay = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		dropOkay.getGraphics().drawImage(placeholder, (32 - newWidth)/2, (32-newHeight)/2, newWidth, newHeight, null);
		BufferedImage dropNo = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		// dropNo copies dropOkay before the okay overlay is drawn, so each image carries only its
		// own overlay.
		dropNo.getGraphics().drawImage(dropOkay, 0, 0, null);
		dropNo.getGraphics().drawImage(noOverlay, 0,0,null);
		dropOkay.getGraphics().drawImage(okOverlay, 0, 0, null);
		
		return new Image[]{dropOkay, dropNo};
	}
	
	/**
	 * Shows the okay cursor while the target under the pointer accepts any action, and the no
	 * cursor otherwise.
	 */
	public static DragSourceMotionListener dragSourceListener = new DragSourceMotionListener() {
		@Override
		public void dragMouseMoved(DragSourceDragEvent dsde) {
			if (dsde.getTargetActions() != 0) { 
				dsde.getDragSourceContext().setCursor(MouseDragValueHandler.dragOverCursor);
			} else if (dragOverCursorNoAction != null) { 
				dsde.getDragSourceContext().setCursor(dragOverCursorNoAction);
			}
			
		}
	};
	
	
	@Override
	public HandleInstalled attatchHandler(String handler,
			String scriptContent, Element element,
			IStyledElementContext context, Component component) {
		if (!(component instanceof JComponent))
			return HandleInstalled.NOT_HANDLED;
		
		final ScriptRunnable dragValueRunnable = RunOGScriptTask.createRunnable(context, component, scriptContent, null,
				handler);
		if (dragValueRunnable == null)
			return HandleInstalled.NOT_HANDLED;

		// Get the view of a scrollpane

		if (component instanceof JScrollPane) {
			// For a scroll pane, the view inside its viewport gets the transfer handler and
			// listeners, not the pane itself.
			component = (((JScrollPane) component).getViewport().getView());
		}
		JComponent jComp = (JComponent) component;
		if (jComp instanceof JTable) {
			// Make sure the table is also drag enabled
			((JTable)jComp).setDragEnabled(true);
		}
		// Any transfer handler the component already had is replaced by the shared one.
		jComp.setTransferHandler(transferHandler);
		// Two separate listener objects each have their own dragStarted; the press seen by one
		// reaches the drags seen by the other only through mouseDragHandled.
		jComp.addMouseMotionListener(new MouseScriptListener(dragValueRunnable));
		jComp.addMouseListener(new MouseScriptListener(dragValueRunnable));

		return HandleInstalled.HANDLED;
	}

}
