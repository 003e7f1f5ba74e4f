package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.oglml.IReloadAndChangeContentContainer;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommands;
import com.tallarix.common.oglml.ogscript.ExecutorThread;
import com.tallarix.common.oglml.ogscript.IUploadHandler;
import com.tallarix.common.oglml.widgets.BalloonTipControl;
import com.tallarix.common.oglml.widgets.ImagePane;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javafx.scene.web.WebEngine;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import netscape.javascript.JSObject;

import org.w3c.dom.Element;

/** Provide OGScript functionality for the Swing implementation of OGLML */
public class OGScriptCommandsSwing extends AbstractOGScriptCommands<Component> {

	
	
	public OGScriptCommandsSwing(IStyledElementContext<Component> context) {
		super(context, Component.class);
	}

	protected ExecutorThread createExecutorThread(String name, IStyledElementContext<Component> context) {
		return new SwingContextExecutorThread(name, context);
	}
	
	
	public ImagePane getImageById(String id) {
		Collection<Object> objs = this.getContext().getElementsById(id);
		if (objs != null) {
			for (Object obj : objs) {
				// The first ImagePane among the matches is returned. Other matches are ignored.
				if (obj instanceof ImagePane) {
					return (ImagePane) obj;
				}
			}
		}
		return null;
	}

	
	public void focus(String id) {
		this.focus(id, true);
	}
	
	/** Focus a given component */
	public void focus(final String id, final boolean select) {
		if (!SwingUtilities.isEventDispatchThread()) {
			//Re-run in event dispatch thread
			SwingUtilities.invokeLater(() -> focus(id, select));
			return;
		}
		Component comps[] = this.getComponentsById(id);
		if (comps == null || comps.length <= 0) {
			return;
		}
		// Every focusable match is asked for focus in turn. Only text components have their text
		// selected.
		for (Component comp : comps) {
			if (comp.isFocusable()) {
				comp.requestFocusInWindow();
				if ((comp instanceof JTextComponent) && select) {
					((JTextComponent) comp).selectAll();
				}
			}
		}
		
	}
	
	public void setEnabled(final String id, final boolean enabled) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> setEnabled(id, enabled));
			return;
		}
		Component comps[] = this.getComponentsById(id);
		if (comps == null || comps.length <= 0) {
			return;
		}
		
		for (Component comp : comps) {
			comp.setEnabled(enabled);
		}
	}
	
	
	public void reveal(String id) {
		reveal(id, true);
	}
	
	public void reveal(final String id, final boolean passFocus) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> reveal(id, passFocus));
			return;
		}
		//Reveal controls
		this.getContext().getRootRevealListener().revealStateChange(this.getContext(), id, 0, passFocus);
	}
	
	public void hide(String id) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> hide(id));
			return;
		}
		//Hide controls
		this.getContext().getRootRevealListener().revealStateChange(this.getContext(), id, 1, true);
	}
	
	/** Scroll the given component into view */
	public void scrollTo(String id) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> scrollTo(id));
			return;
		}
		Component comps[] = this.getComponentsById(id);
		// Only null is checked; an empty array just skips the loop.
		if (comps == null) {
			return;
		}
		Component parent;
		for (Component comp : comps) {
			parent = comp.getParent();
			while (parent != null && ! (parent instanceof JViewport)) {
				parent = parent.getParent();
			}
			if (parent != null) {
				// The location is relative to the component's parent, so it is converted from the
				// parent into the viewport view's coordinates before the view is scrolled.
				Point pt = SwingUtilities.convertPoint(comp.getParent(), comp.getLocation(), ((JViewport)parent).getView());
				((JViewport)parent).setViewPosition(new Point(pt.x, pt.y));
			}
		}

	}
	
	/** Copy text to the clipboard */
	public void copyText(String text) {
		if (text == null) {
			return;
		}
		//Copy the text to the system clipboard
		StringSelection stringSelection = new StringSelection (text);
		Clipboard clipboard = Toolkit.getDefaultToolkit ().getSystemClipboard ();
		// With a null owner, nothing is notified when another program replaces the clipboard
		// contents.
		clipboard.setContents (stringSelection, null);
	}
	
	
	/** Get text from the clipboard or null if not available */
	public String pasteText() {
		// Returns null when the clipboard holds no text or reading it fails. Read errors are
		// swallowed.
		String result = null;
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		//Try to get clipboard text
		final Transferable contents = clipboard.getContents(null);
		final boolean hasTransferableText = (contents != null) && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
		if (hasTransferableText) {
			try {
				result = (String)contents.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException | IOException e) {
			}
		}
		return result;
	}
	
	/** Change the style of a given element */
	public void setStyle(final String id, final String newStyle) {
		// Null arguments are rejected before the thread hop, so no task is queued for them.
		if (newStyle == null || id == null) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> setStyle(id, newStyle));
			return;
		}

		//Add < and > if not already there
		String styleToUse = newStyle;
		if (!styleToUse.startsWith("<")) {
			styleToUse = "<" + styleToUse;
		}
		if (!styleToUse.endsWith(">")) {
			styleToUse += ">";
		}

		Component comps[] = this.getComponentsById(id);
		if (comps != null && comps.length > 0) {
			for (Component comp : comps) {
				//<default style_name=\"xx\">
				getContextForComponent(comp).getControlFormatter().formatControl(styleToUse, comp);
				comp.repaint();
			}
		} 
	}
	/** Get the context that populated the given component, or the default context */
	private IStyledElementContext<Component> getContextForComponent(Component comp) {
		// Walks up the ancestors, so the nearest populated parent's "populatedContext" wins.
		while (comp != null) {
			if (comp instanceof JComponent) {
				Object ctx = ((JComponent)comp).getClientProperty("populatedContext");
				if (ctx instanceof IStyledElementContext<?>) {
					return (IStyledElementContext<Component>)ctx;
				}
			}
			comp = comp.getParent();
		}
		return this.getContext();
	}
	
	
		
	public void rename(final String id, final String newName) {
		if (!SwingUtilities.isEventDispatchThread()) {
			//Re-run in event thread
			SwingUtilities.invokeLater(() -> rename(id, newName));
			return;
		}
		
		Component comps[] = this.getComponentsById(id);
		if (comps != null && comps.length > 0) {
			String namePart = null;
			String stylePart = null;
			
			//Check if it contains a style
			if (newName != null && this.getContext().getControlFormatter().containsFormatting(newName)) {
				stylePart = newName;
			}
			namePart = getContext().getControlFormatter().removeFormatInfo(newName);
			
			//Rename all the components
			for (Component comp : comps) {
				
				//Rename using setText or setTitle for direct text control types
				if (comp instanceof AbstractButton) {
					((AbstractButton)comp).setText(namePart);
				} else if (comp instanceof JLabel) {
					((JLabel)comp).setText(namePart);
				} else if (comp instanceof JEditorPane) {
					((JEditorPane)comp).setText(namePart);
					
				} 
				
				//Update balloon tip control: don't change if locked
				if (comp instanceof JComponent) {
					Object obj = ((JComponent)comp).getClientProperty(BalloonTipControl.PROP_BALLOON_TIP_CONTROL);
					// A locked balloon tip title keeps its text across renames.
					if (obj instanceof BalloonTipControl && !((BalloonTipControl)obj).isTitleLocked()) {
						((BalloonTipControl)obj).setTitle(namePart);
					}
				}
				
				//Check if part of a tabbed pane -> rename tabbed pane as well
				Component tabComp = null;
				JTabbedPane tabbedPane = null;
				if (comp.getParent() instanceof JTabbedPane) {
					tabComp = comp;
					tabbedPane = (JTabbedPane) comp.getParent();
					
				} else if (comp.getParent() instanceof JViewport
						   && comp.getParent().getParent().getParent() instanceof JTabbedPane) {
					tabComp = comp.getParent().getParent();
					tabbedPane = (JTabbedPane) comp.getParent().getParent().getParent();
				}
				if (tabbedPane != null) {
					tabbedPane.setTitleAt(tabbedPane.indexOfComponent(tabComp), namePart);
				}
				
				//Apply style if specified
				if (stylePart != null) {
					getContext().getControlFormatter().formatControl(stylePart, comp);
				}
			}
		}
		
	}
	
	
	public void repositionByPercent(String id, int x, int y) {
		reposition(id, x, y, true, false, false);
	}
	
	public void repositionByPercent(String id, int x, int y, boolean xMiddle, boolean yMiddle) {
		reposition(id, x, y, true, xMiddle, yMiddle);
	}
	
	/** Change the x,y location of an absolute layout component */
	public void reposition(String id, Point p) {
		reposition(id, p.x, p.y);
	}
	
	public void reposition(String id, int x, int y) {
		reposition(id, x, y, false, false, false);
	}
	
	/** Move the given component to the top of a z-order stack */
	public void toTop(String id) {
		moveToTopOrBottom(id, true);
	}
	
	/** Move the given component to the bottom of a z-order stack */
	public void toBottom(String id) {
		moveToTopOrBottom(id, false);
	}
	
	/** Move an absolute layout component to the top or bottom of a stack */
	private void moveToTopOrBottom(final String id, final boolean top) {
		if (id == null) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> moveToTopOrBottom(id, top));
			return;
		}
		Component comps[] = this.getComponentsById(id);
		if (comps == null) {
			return;
		}
		for (Component comp : comps) {
			if (comp == null || comp.getParent() == null) {
				continue;
			}
			LayoutManager layout = comp.getParent().getLayout();
			if (layout instanceof AbsoluteLayoutManager) {
				AbsoluteLayoutManager absLayout = (AbsoluteLayoutManager)layout;
				if (top) {
					absLayout.toTop(comp); 
				} else {
					absLayout.toBottom(comp);
				}
			} 
			// Runs for every match with a parent, even when the layout is not an
			// AbsoluteLayoutManager and nothing changed.
			comp.invalidate();
			comp.getParent().validate();
		}
	}
	
	/** Set the anchor points for a given comonent */
	public void setAnchorPoints(String id, boolean top, boolean left, boolean bottom, boolean right) {
		if (id == null) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> setAnchorPoints(id, top, left, bottom, right));
			return;
		}
		Component comps[] = this.getComponentsById(id);
		if (comps == null) {
			return;
		}
		for (Component comp : comps) {
			if (comp == null || comp.getParent() == null) {
				continue;
			}
			LayoutManager layout = comp.getParent().getLayout();
			if (layout instanceof AbsoluteLayoutManager) {
				AbsoluteLayoutManager absLayout = (AbsoluteLayoutManager)layout;
				AbsoluteLayoutManager.AbsoluteConstraints constraints = 
						absLayout.getConstraints(comp);
				if (constraints != null) {

					//Get a correctly scaled version of the real size
					Dimension dim = absLayout.getVirtualContainerSize();
					int usableWidth = dim.width;
					int usableHeight = dim.height;
					Rectangle adjustedBounds = absLayout.realToVirtualBounds(comp.getBounds());

					// Right and bottom are measured in virtual units from the container's far
					// edges. For example, virtual width 1000 with x 100 and width 200 gives right
					// = 700.
					int compRight = usableWidth - adjustedBounds.width - adjustedBounds.x;
					int compBottom = usableHeight - adjustedBounds.height - adjustedBounds.y;

					// A side that is not anchored is set to UNSET. reposition skips a side
					// holding UNSET, so these flags also decide which edge later moves adjust.
					if (top) {
						constraints.top = adjustedBounds.y;
					} else {
						constraints.top = AbsoluteLayoutManager.UNSET;
					}

					if (bottom) {
						constraints.bottom = compBottom;
					} else {
						constraints.bottom = AbsoluteLayoutManager.UNSET;
					}

					if (left) {
						constraints.left = adjustedBounds.x;
					} else {
						constraints.left = AbsoluteLayoutManager.UNSET;
					}

					if (right) {
						constraints.right = compRight;
					} else {
						constraints.right = AbsoluteLayoutManager.UNSET;
					}
					
					// When both opposite edges are anchored, the height is set to UNSET.
					// Otherwise the current virtual height is kept so the single anchored edge has
					// a size to place from.
					if (top && bottom) {
						constraints.height = AbsoluteLayoutManager.UNSET;
					} else {
						constraints.height = adjustedBounds.height;
					}
					
					if (left && right) {
						constraints.width = AbsoluteLayoutManager.UNSET;
					} else {
						constraints.width = adjustedBounds.width;
					}
				}


			} 
			comp.invalidate();
			comp.getParent().validate();
		}
	}
	
	public Point getPosition(String id) {
		Component comps[] = this.getComponentsById(id);
		if (comps == null) {
			return null;
		}
		Component comp = null;
		for (Component candidate : comps) {
			if (candidate != null && candidate.getParent() != null) {
				comp = candidate;
				break;
			}
		}
		if (comp == null) {
			return null;
		}
		// The first match that has a parent is used. This reads component state off the event
		// thread. The point is converted to virtual units only when the layout holds constraints
		// for it; otherwise it stays in real pixels.
		Point p = new Point(comp.getLocation());

		LayoutManager layout = comp.getParent().getLayout();
		if (layout instanceof AbsoluteLayoutManager) {
			AbsoluteLayoutManager.AbsoluteConstraints constraints = 
					((AbsoluteLayoutManager)layout).getConstraints(comp);
			if (constraints != null) {
				p = ((AbsoluteLayoutManager)layout).realToVirtualLocation(p);
			}
		}
		

		return p;
	}
	
	public Dimension getSize(String id) {
		Component comps[] = this.getComponentsById(id);
		if (comps == null) {
			return null;
		}
		Component comp = null;
		for (Component candidate : comps) {
			if (candidate != null && candidate.getParent() != null) {
				comp = candidate;
				break;
			}
		}
		if (comp == null) {
			return null;
		}
		// Same rules as getPosition: the first parented match is used, and the size is virtual
		// only when constraints exist.
		Dimension d = new Dimension(comp.getSize());
		
		LayoutManager layout = comp.getParent().getLayout();
		if (layout instanceof AbsoluteLayoutManager) {
			AbsoluteLayoutManager.AbsoluteConstraints constraints = 
					((AbsoluteLayoutManager)layout).getConstraints(comp);
			if (constraints != null) {
				d = ((AbsoluteLayoutManager)layout).realToVirtualSize(d);
			}
		}
		
		return d;
	}
	

	public void setSize(String id, int width, int height) {
		setSize(id, new Dimension(width, height));
	}
	
	public void setSize(final String id, final Dimension d) {
		if (id == null) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> setSize(id, d));
			return;
		}
		Component comps[] = this.getComponentsById(id);
		if (comps == null) {
			return;
		}
		for (Component comp : comps) {
			if (comp == null || comp.getParent() == null) {
				continue;
			}
			LayoutManager layout = comp.getParent().getLayout();
			if (layout instanceof AbsoluteLayoutManager) {
				AbsoluteLayoutManager.AbsoluteConstraints constraints = 
						((AbsoluteLayoutManager)layout).getConstraints(comp);
				if (constraints != null) {
					// Width and height are stored as given, in virtual units, with no percent or
					// centering.
					constraints.width = d.width;
					constraints.height = d.height;
				}
			} 
			comp.invalidate();
			comp.getParent().validate();
		}
	}
	
	/** Change the x,y location of an absolute layout component.
	 * If centerX or centerY, then the component is moved so that half the component
	 * width is subtracted from the x/y coordinate. 
	 * */
	public void reposition(final String id, int finX, int finY, final boolean percent, boolean centerX, boolean centerY) {
		if (id == null) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> reposition(id, finX, finY, percent, centerX, centerY));
			return;
		}
		//Get the control
		Component comps[] = this.getComponentsById(id);
		if (comps == null) {
			return;
		}
		for (Component comp : comps) {
			if (comp == null || comp.getParent() == null) {
				continue;
			}
			int x = finX;
			int y = finY;
			int offsetX = 0;
			int offsetY = 0;
			//Support percent base coordinates on AbsoluteLayoutManager
			LayoutManager layout = comp.getParent().getLayout();
			// Other layouts get no move, but they are still invalidated and validated below.
			if (layout instanceof AbsoluteLayoutManager) {
				AbsoluteLayoutManager absLayout = (AbsoluteLayoutManager)layout;
				if (percent) {
					Dimension dim = absLayout.getVirtualContainerSize();
					double usableWidth = dim.width;
					double usableHeight = dim.height;
					// Percent is of the virtual container size and truncates toward zero. For
					// example, 50% of width 800 gives 400, and 33% of 250 gives 82.
					x = (int) (((double)x/100.0d) * usableWidth);
					y = (int) (((double)y/100.0d) * usableHeight);
				}

				//Check here if the position is the middle of the control and adjust for this
				if (centerX || centerY) {
					Dimension size = absLayout.realToVirtualSize(comp.getSize());
					// The offset is half the virtual size, negated and truncated toward zero.
					// Width 101 gives -50.
					offsetX = centerX ? (int) (size.getWidth()/-2.0d) : 0;
					offsetY = centerY ? (int) (size.getHeight()/-2.0d) : 0;
				}

				//Get current constraints to see if it should be based on left/right/top/bottom
				AbsoluteLayoutManager.AbsoluteConstraints constraints = 
						absLayout.getConstraints(comp);
				if (constraints != null) {
					// Left takes priority over right, and top over bottom. If neither side of an
					// axis is set, that coordinate is ignored. The value goes into right or bottom
					// unchanged, so it is then measured from the far edge.
					if (constraints.left != AbsoluteLayoutManager.UNSET) {
						constraints.left = x + offsetX;
					} else if (constraints.right != AbsoluteLayoutManager.UNSET) {
						constraints.right = x + offsetX;
					}

					if (constraints.top != AbsoluteLayoutManager.UNSET) {
						constraints.top = y + offsetY;
					} else if (constraints.bottom != AbsoluteLayoutManager.UNSET) {
						constraints.bottom = y + offsetY;
					} 
				}


			} 
			// Revalidating the parent makes the layout reapply the edited constraints.
			comp.invalidate();
			comp.getParent().validate();
		}
	}
	
	/* Implement the method that is called to execute the callback */
	@Override
	protected final void executeCallback(Object callback) throws StackOverflowError {
		//javafx webengine JSobject
		if (callback instanceof JSObject) {

			IStyledElementContext<Component> context = this.getContext();
			// JSObject callbacks must run on the UI thread, so the call is re-dispatched there and
			// this invocation returns.
			if (!context.isUIThread()) {
				context.runInUIThread(() -> executeCallback(callback), true);
				return;
			}
		
			// Without a "web" engine attribute the callback is dropped with no error. Otherwise it
			// is handed to the page's window.runCallback function.
			WebEngine engine = (WebEngine)context.getAttribute("web");
			if (engine != null) {
				JSObject window = (JSObject) engine.executeScript("window");
				//functionname, content
				window.call("runCallback", callback);
			}
		} else {
			super.executeCallback(callback);
		}		
	}
	
	/** Upload a file, using the root container as the parent component when it is one.
	 *  @param uploadHandler upload handler that will upload the file
	 *  @param file file to upload
	 *  */
	@Override
	protected final void doFileUpload(IUploadHandler uploadHandler, File file) {
		IReloadableContainer rootContainer = this.getContext().getRootContainer();
		// Any other root container falls back to the superclass upload.
		if (rootContainer instanceof Component) {
			uploadHandler.doFileUpload(file, rootContainer);
		} else {
			super.doFileUpload(uploadHandler, file);
		}
		
		
	}
	

	/** Get an IReloadAndChangeContentContainer from an object, or null */
	@Override
	protected final IReloadAndChangeContentContainer asReloadAndChangeContentContainer(Object object) {
		if (object instanceof JComponent) {
			// For a JComponent only the "rebuilder" client property counts, and the superclass
			// check is not used as a fallback.
			Object toCheck = ((JComponent)object).getClientProperty("rebuilder");
			return (toCheck instanceof IReloadAndChangeContentContainer) ? (IReloadAndChangeContentContainer) toCheck : null;
		}
		return super.asReloadAndChangeContentContainer(object);
	}

	
	/** Add XML to a container tree: can add a string of XML or a parsed XML document
	 * if content implements CharSequence, the content will be converted to XML automatically
	 * otherwise it should be an element type, or else it will fail to find the XML String and will
	 * not be added
	 * @param id that should implement IReloadAndChangeContentContainer
	 * @param content either an XML String, or an Element
	 * @return true on success
	 * @throws OGLMLException if there is a parsing exception
	 */
	public boolean appendXML(String id, Object content) throws OGLMLException {
		return setOrAppendXML(id, content, false);
	}

	/** Set new XML in a container tree: can add a string of XML or a parsed XML document
	 * if content implements CharSequence, the content will be converted to XML automatically
	 * otherwise it should be an element type, or else it will fail to find the XML String and will
	 * not be added
	 * @param id that should implement IReloadAndChangeContentContainer
	 * @param content either an XML String, or an Element
	 * @return true on success
	 * @throws OGLMLException if there is a parsing exception
	 */
	public boolean setXML(String id, Object content) throws OGLMLException {
		return setOrAppendXML(id, content, true);
	}
	 
	public boolean setOrAppendXML(String id, Object content, boolean replace) throws OGLMLException {
		String string = null;
		Element element = null;
		if (content instanceof CharSequence) {
			string = content.toString();
		} else if (content instanceof Element) {
			element = (Element) content;
		} else {
			// Content that is neither text nor an Element is rejected before any lookup.
			return false;
		}
		
		Object matches[] = getAllById(id);
		if (matches == null) {
			return false;
		}
		boolean returnValue = false;
		IReloadAndChangeContentContainer reloadable;
		for (Object object : matches) {
			reloadable = asReloadAndChangeContentContainer(object);
			if (reloadable != null) {
				if (string != null) {
					if (replace) {
						// returnValue is placed after the || so every matching container is still
						// updated once one has succeeded. The result is true if any container
						// accepted the XML.
						returnValue = reloadable.setXml(string) || returnValue;
					} else {
						returnValue = reloadable.append(string) || returnValue;
					}
				} else if (element != null) {
					if (replace) {
						returnValue = reloadable.setXml(element) || returnValue;
					} else {
						returnValue = reloadable.append(element) || returnValue;
					}
				}
			}
		}
		return returnValue;
	}
}
