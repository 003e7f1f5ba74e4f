/*
 * Builds a pager that wraps the first component produced by its child elements in a
 * PageScrollingViewer. The viewer scrolls only along the configured orientation. Without a w.model
 * option, a standard PageScrollingViewport does the paging. With w.model, a ScriptPagingViewport
 * asks a script object for the page count and current page, and has it scroll.
 * ScriptPagingViewport also supports drag panning: checkDragStart snapshots the parent, and
 * checkDrag shows a blurred copy shifted by the drag. dragComplete restores the content and, past
 * a threshold, moves one page in the drag direction. These three calls rely on state set by the
 * previous one.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ScriptableHelper;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.IPageScrollingViewport;
import com.tallarix.swingbean.PageScrollingViewer;
import com.tallarix.swingbean.PageScrollingViewport;
import com.tallarix.swingbean.PanningEventQueueHelper;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.image.StackBlurFilter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PagingElementFactory extends AbstractElementFactory {

	public static final String TAG_NAME = "pager";
	
	public static final class ScriptPagingViewport extends JPanel implements IPageScrollingViewport,
			PanningEventQueueHelper.IPanDelegate, PanningEventQueueHelper.IPannable {
		private static final long serialVersionUID = -401619947663797273L;
		
		/**
		 * Pan progress is scaled so that dragging half the viewport's length along the paging axis
		 * reads as 100.
		 */
		private static final int MAX_PAN_PERCENTAGE = 100;
		/**
		 * A drag must exceed this percentage on release to trigger a page change.
		 */
		private static final int PAN_PERCENT_UPDATE = 40;
		/**
		 * The blur radius is the pan percentage divided by this, so a full pan blurs with radius
		 * 10.
		 */
		private static final int PAN_BLUR_RATIO = 10;
		
		public static enum PanTo {
			NONE,
			NEXT,
			LAST
		}
				
		/**
		 * A copy-on-write list lets listeners add or remove themselves while notifyUpdated is
		 * iterating.
		 */
		private Collection<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
		
		private ScriptableObject scriptable;
		private boolean vertical;
		private BufferedImage panImage;
		private boolean panning;
		private int panPercentage = 0;
		private PanTo panTo = PanTo.NONE;
		private ImageHolder imageHolder;
		private float panOffset;
		private float panRatio;
		private Point startPoint;
		private Point dragPoint;
		private CardLayout layout;
		
		private static final String LAYOUT_CONTENT = "content";
		private static final String LAYOUT_BLUR = "blur";
		
		private Component panComponent;
		
		public ScriptPagingViewport(Component c, ScriptableObject scriptable, boolean vertical) {
			setOpaque(false);
			this.vertical = vertical;
			layout = new CardLayout();
			setLayout(layout);
			add(c, LAYOUT_CONTENT);
			this.scriptable = scriptable;
			// Exposes this viewport to the script under the name model.
			scriptable.put("model", scriptable, this);
		}
		
		@Override
		public JViewport getViewport() {
			// There is no JViewport; the page state lives in the script object.
			return null;
		}

		@Override
		public void addViewportChangeListener(ChangeListener l) {
			if(!changeListeners.contains(l)) {
				changeListeners.add(l);
			}
		}

		@Override
		public void removeViewportChangeListener(ChangeListener l) {
			changeListeners.remove(l);
		}

		/**
		 * Scripts holding the model reference can call this to tell viewers that the page count or
		 * position changed.
		 */
		public void notifyUpdated() {
			ChangeEvent e = new ChangeEvent(this);
			for(ChangeListener c : changeListeners) {
				c.stateChanged(e);
			}
		}
		
		@Override
		public void setPanByPage(boolean panByPage) {
			// Pan by page is assumed for script controlled pages
		}

		@Override
		public boolean isPanByPage() {
			return true;
		}

		@Override
		public int getNumPages(boolean x) {
			// A vertical pager always has a single page along x.
			if(vertical && x) {
				return 1;
			}
			return callFunction("getNumPages", 1);
		}
		
		@Override
		public int getNumPagesX() {
			return getNumPages(true);
		}

		@Override
		public int getNumPagesY() {
			return getNumPages(false);
		}

		@Override
		public int getCurrentPageX() {
			return getCurrentPage(true);
		}

		@Override
		public int getCurrentPageY() {
			return getCurrentPage(false);
		}

		@Override
		public int getCurrentPage(boolean x) {
			if(vertical && x) {
				return 1;
			}
			return callFunction("getCurrentPage", 1);
		}

		@Override
		public void scrollToNearestPage(boolean animate) {
		}

		@Override
		public boolean scrollToPage(int page, boolean horizontal, boolean animate) {
			// Pages are 1-based and bounded by the script's count, so this returns true without
			// the script being called only when the page is out of range.
			if(!canScrollToPage(page, horizontal)) {
				return false;
			}

			boolean exitContext = false;
			// Enters a Rhino context only if this thread has none, and exits only the one it
			// entered itself.
			Context ctx = Context.getCurrentContext();
			if(ctx == null) {
				ctx = Context.enter();
				ctx.getWrapFactory().setJavaPrimitiveWrap(false);
				exitContext = true;
			}
			
			try {
				Object func = scriptable.get("scrollToPage");
				if(func instanceof Function) {
					Object result = ((Function) func).call(ctx, scriptable, scriptable, new Object[] {page});
					
					if(result instanceof NativeJavaObject) {
						result = ((NativeJavaObject) result).unwrap();
					}
				}
			} finally {
				if(exitContext) {
					Context.exit();
				}
			}
			return true;
		}

		@Override
		public boolean canScrollToPage(int page, boolean horizontal) { 
			// For example, with getNumPages returning 3, pages 1 to 3 pass, while 0 and 4 fail.
			return page <= getNumPages(horizontal) && page >= 1;
		}

		/**
		 * Calls the named no-argument script function and returns defaultVal if it is missing or
		 * returns a non-number. A number is truncated, so 2.7 becomes 2.
		 */
		protected int callFunction(String functionName, int defaultVal) {
			
			boolean exitContext = false;
			Context ctx = Context.getCurrentContext();
			if(ctx == null) {
				ctx = Context.enter();
				ctx.getWrapFactory().setJavaPrimitiveWrap(false);
				exitContext = true;
			}
			
			try {
				Object func = scriptable.get(functionName);
				if(!(func instanceof Function)) {
					return defaultVal;
				}
				
				Object result = ((Function)func).call(ctx, scriptable, scriptable, new Object[]{});
				
				if(result instanceof NativeJavaObject) {
					result = ((NativeJavaObject) result).unwrap();
				}
				if(!(result instanceof Number)) {
					return defaultVal;
				}
				
				return ((Number) result).intValue();
			} finally {
				if(exitContext) {
					Context.exit();
				}
			}
		}
		
		@Override
		public PanningEventQueueHelper.IPanDelegate getPanDelegate() {
			return this;
		}

		@Override
		public boolean checkDragStart(MouseEvent e, Component c) {
			// Starts a drag only once per gesture. The pan state and snapshot are reset because
			// they may still hold values from the previous drag.
			if(!panning && c != null) {
				panPercentage = 0;
				startPoint = e.getPoint();
				panComponent = getParent();
				panTo = PanTo.NONE;
				panning = true;
				int dimension = vertical ? getHeight() : getWidth();
				// For example, a viewport 400 wide gives an offset of 200 and a ratio of 0.5, so a
				// 100-pixel drag reads as 50 percent. The halving is integer division, so a width
				// of 401 also gives 200.
				panOffset = dimension / 2;
				panRatio = MAX_PAN_PERCENTAGE / panOffset;
				updateImageBlur(0);
			}
			return false;
		}

		private void updateImageBlur(int blurRadius) {
			
			try {
				if(imageHolder == null) {
					imageHolder = new ImageHolder();
					add(imageHolder, LAYOUT_BLUR);
				}
				// The blurred card replaces the live content only after the drag passes 5 percent.
				if(startPoint != null && dragPoint != null && panPercentage > 5 ) {
					layout.show(this, LAYOUT_BLUR);
				}
				Rectangle captureRect = new Rectangle(panComponent.getBounds());				
	
				// The parent is painted once per drag and then cropped by the viewport's x and y
				// margins on each side. For example, a 500 by 300 parent with the viewport at
				// (10,5) gives a 480 by 290 snapshot.
				if(panImage == null) {
					BufferedImage image = new BufferedImage((int) captureRect.getWidth(), (int) captureRect.getHeight(), BufferedImage.TYPE_INT_ARGB);
	
					panComponent.paint(image.getGraphics());
	
					int x = getBounds().x;
					int y = getBounds().y;
					int w = image.getWidth() - (x * 2);
					int h = image.getHeight() - (y * 2);
					panImage = image.getSubimage(x, y, w, h);
				}
	
				BufferedImage imageBlur = new BufferedImage((int) captureRect.getWidth(), (int) captureRect.getHeight(), BufferedImage.TYPE_INT_ARGB);
	
				// Only the paging axis moves, so the sharp snapshot follows the finger while the
				// blurred copy stays fixed.
				Point offset = new Point();
				if(vertical) {
					offset.y = dragPoint.y - startPoint.y;
				} else {
					offset.x = dragPoint.x - startPoint.x;
				}
				imageHolder.setImage(panImage, new StackBlurFilter(blurRadius, 1).filter(panImage, imageBlur), offset);
			} catch(Exception ex) {}
		}

		@Override
		public boolean dragComplete(MouseEvent e) {
			// Returns to the live content first; the snapshot and points are cleared so the next
			// drag captures fresh ones.
			layout.show(this, LAYOUT_CONTENT);
			validate();
			repaint();
			panning = false;
			
			panImage = null;
			startPoint = null;
			dragPoint = null;
			panComponent = null;
			// The page change is queued on the event thread. panTo keeps the direction of the last
			// drag, and the current page is read on the paging axis.
			if(panPercentage > PAN_PERCENT_UPDATE) {
				SwingUtilities.invokeLater(() -> {
					int direction = panTo == PanTo.NEXT ? 1 : -1;
					if(scrollToPage(getCurrentPage(!vertical) + direction, !vertical, true)) {
						repaint();
					}
				});
			}
			
			return false;
		}

		@Override
		public boolean checkDrag(MouseEvent e) {
			if(panning && startPoint != null) {
				Point localPoint = new Point(e.getPoint());
				dragPoint = e.getPoint();

				double movement;
				if(vertical) {
					// The sign is start minus current, so dragging left or up is positive and
					// means the next page.
					movement = (startPoint.getY() - localPoint.getY()); 
				} else {
					movement = (startPoint.getX() - localPoint.getX()); 
				}

				// For example, with a ratio of 0.5, moving from x=300 to 180 gives 120 times 0.5,
				// which is 60 percent toward NEXT. Values above 100 are clamped.
				double percent = Math.round(movement * panRatio);
				panTo = PanTo.NEXT;
				if(percent < 0) {
					percent *= -1;
					panTo = PanTo.LAST; 
				}
				
				panPercentage = percent > MAX_PAN_PERCENTAGE ? MAX_PAN_PERCENTAGE : (int) percent;
				
				int direction = panTo == PanTo.NEXT ? 1 : -1;
				// No blur is shown when there is no page in the drag direction, as at the first or
				// last page.
				if(canScrollToPage(getCurrentPage(!vertical) + direction, !vertical)) {
					updateImageBlur(panPercentage / PAN_BLUR_RATIO);
				}
				return true;
			} 
			
			return false;
		}
		
		public static final class ImageHolder extends JPanel {
			private static final long serialVersionUID = 1L;
			private BufferedImage nonBlur = null;
			private BufferedImage blur;
			private Point offset;
			
			public ImageHolder() {
				setOpaque(false);
			}
			
			public void setImage(BufferedImage nonBlur, BufferedImage blur, Point offset) {
				this.nonBlur = nonBlur;
				this.offset = offset;
				this.blur = blur;
				invalidate();
				repaint();
			}
			
			/**
			 * Draws the blurred full image at the origin, then the sharp snapshot shifted by the
			 * drag offset. Nothing is drawn until all three values are set.
			 */
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				
				if(blur != null && nonBlur != null && offset != null) {
					g.drawImage(blur, 0, 0, this);
					g.drawImage(nonBlur, offset.x, offset.y, this);
				}
			}
		}
	}

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		Component ret = null;
		
		NodeList childNodes = element.getChildNodes();
		int childLen = childNodes.getLength();
		
		Map<String,String> configOptions = getConfigMap(element, context);
		if(configOptions == null) {
			configOptions = new HashMap<String,String>();
		}
		
		// Every child element is built, but only the first non-empty result is paged.
		for(int ii = 0; ii < childLen; ii++) {
			Node child = childNodes.item(ii);
			if(child instanceof Element) {
				Component[] comps = context.getOglmlElementFactory().getStyledElement((Element) child, context);
				if(ret == null && comps != null && comps.length > 0) {
					ret = comps[0];
				}
			}
		}
		
		if(ret != null) {
			boolean vertical = !"horizontal".equals(configOptions.get("w.orientation"));
			// This flag is passed as false only when w.autohide is exactly "true".
			boolean hideUnlessNeeded = !"true".equals(configOptions.get("w.autohide"));
			
			Component[] comps = new Component[] {
					new PageScrollingViewer(createViewport(ret, vertical, configOptions, context), vertical, !vertical, hideUnlessNeeded)
			};
			
			fixComponentStyle(element, context, comps);
			
			return applyContainerAttributes(element, context, comps);
		}
		
		// Returns null when no child produced a component.
		return null;
	}
	
	protected IPageScrollingViewport createViewport(Component c, boolean vertical, Map<String,String> config, IStyledElementContext<Component> oglmlContext) {
		// The model id is passed through the ID fixer before being checked, so an empty or absent
		// id selects the standard viewport.
		String model = StringFixerRegistry.getSingleton().fixID(config.get("w.model"), oglmlContext);
		
		if(model == null || model.isEmpty()) {
			PageScrollingViewport jvp = new PageScrollingViewport();
			// Scrolling is enabled only along the pager's axis: y for vertical, x for horizontal.
			jvp.setScrollEnabled(vertical, !vertical);
			jvp.setView(c);
			jvp.setPanByPage("true".equals(config.get("w.panbypage")));
			return jvp;
		}
		else {
			ScriptableObject so = ScriptableHelper.createScriptableObject(model, oglmlContext);
			if(so != null) {
				return new ScriptPagingViewport(c, so, !"horizontal".equals(config.get("w.orientation"))); 
			} else {
				// If no script object can be created for the model, the viewer is given a null
				// viewport.
				return null;
			}
		}
	}
}
