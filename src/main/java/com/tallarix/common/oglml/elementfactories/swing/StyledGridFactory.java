/*
 * Builds a grid container from a "simplegrid" element. populateContainer clears the panel,
 * installs a GridLayout or StrictGridLayout from the element's attributes through refreshLayout,
 * adds each built child, and pads a fixed rows-by-columns grid with empty panels. When popupready
 * resolves to "true" and the superclass returns exactly one component, getStyledElement wraps that
 * component in a PopupPanel that watches its own size. If the size falls below a minimum,
 * PopupPanel moves the grid into a balloon opened from a combo control and lays it out with the
 * popup row and column counts. When the size recovers, it puts the grid back and restores the
 * normal layout.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue.OGLMLWork;
import com.tallarix.common.oglml.widgets.ComboBalloonTipControl;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.SimpleScrollablePanel;
import com.tallarix.swingbean.ui.StrictGridLayout;
import com.tallarix.swingbean.ui.StrictGridLayout.Alignment;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * This element factory generates a grid (JPanel with GridLayout). 
 * Customized to hide components when the space is not big enough and place them
 * in a popup panel.
 * @see com.tallarix.common.oglml.widgets.StyledTablePanel
 */
public class StyledGridFactory extends AbstractReloadableContainerFactory<JPanel> {

	// XML tag name
	public static final String TAG_NAME = "simplegrid";
	
	/**
	 * Shows either the grid itself or, in popup mode, the combo trigger of a balloon that holds
	 * the grid; popupMode records which one, and checkSize switches between them.
	 */
	public class PopupPanel extends JPanel {
		
		private static final long serialVersionUID = -8055778617346549930L;

		private Component panel;
				
		private ComboBalloonTipControl popup;
		
		/**
		 * Size below which popup mode starts; a shortfall in either width or height is enough.
		 */
		private Dimension minBeforePopup;
		
		private boolean popupMode = false;
		private Element e;
		private IStyledElementContext<Component> context;
		/**
		 * Created on the first switch into popup mode and reused afterward, so the popupstyle
		 * formatting is applied to it only once.
		 */
		private JPanel popupContent;
		
		/**
		 * Calls checkSize on every resize, so the mode follows the panel's current bounds.
		 */
		private ComponentListener resizeListener = new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				checkSize();	
			}			
		};
		
		public PopupPanel(Component panel, Dimension minBeforePopup, Element e,
				IStyledElementContext<Component> context) {
			
			this.e = e;
			this.context = context;
			
			this.minBeforePopup = minBeforePopup;
			
			this.panel = panel;
			
			this.addComponentListener(resizeListener);
			
			popupMode = false;
			// A single-cell GridLayout makes whichever child is present, the grid or the combo
			// trigger, fill the whole panel.
			this.setLayout(new GridLayout(1, 1, 0, 0));
			add(panel);
		}
		
		public void checkSize() {
			Dimension size = this.getSize();
			// Example: with a minimum of 300x200, a size of 400x150 enters popup mode because the
			// height is short.
			if (size.getWidth() < minBeforePopup.getWidth() || size.getHeight() < minBeforePopup.getHeight()) {
				// Already in popup mode, so repeated resize events do not rebuild the balloon.
				if (popupMode){
					return;
				} else { 
					popupMode = true;
					if (popupContent == null) {
						popupContent = new JPanel(new GridLayout(1, 1, 0, 0));
						context.getControlFormatter().formatControl("<" + StringFixerRegistry.getSingleton().fixID(e.getAttribute("popupstyle"), context) + ">", popupContent);
					}
					// The grid is moved from this panel into the balloon content while holding the
					// AWT tree lock that guards the component hierarchy.
					synchronized (this.getTreeLock()) {
						remove(panel);
						popupContent.add(panel);
						// A new combo balloon is created on each entry into popup mode, titled
						// from the title attribute; its createBalloonContents returns the shared
						// popupContent.
						popup = new ComboBalloonTipControl(new JLabel(
								StringFixerRegistry.getSingleton().fixID(e.getAttribute("title"), context)
						)) {
							@Override
							protected Component createBalloonContents() {
								return popupContent;
							}
						};
						add(popup.getComboControl());
						// Relaid out with popupMode true, so popuprows and popupcols apply while
						// the grid sits in the balloon.
						refreshLayout((JComponent) panel, e, context, popupMode);
						invalidate();
						revalidate();
					}
				}
			} else {
				if (!popupMode) {					
					return;
				} else {
					// Leaving popup mode reverses the swap: the trigger is removed, the grid is
					// re-added, the normal rows and cols are restored, and then the balloon is
					// closed and dropped.
					popupMode = false;
					remove(popup.getComboControl());
					add(panel);
					refreshLayout((JComponent) panel, e, context, popupMode);
					invalidate();
					revalidate();
					popup.close();
					popup = null;
				}
			}
		}
	}
	
	/**
	 * Wraps the result only when exactly one component was built. The minimum size defaults to
	 * that component's preferred size at build time and is replaced only when both pwidth and
	 * pheight are present; if just one of them is given, the preferred size is kept.
	 */
	@Override
	public Component[] getStyledElement(Element e,
			IStyledElementContext<Component> context) throws OGLMLException {
		Component[] comps = super.getStyledElement(e, context);
		if (comps != null && comps.length == 1) {
			if ("true".equals(StringFixerRegistry.getSingleton().fixID(e.getAttribute("popupready"), context))) {
				Dimension d = comps[0].getPreferredSize();
				if (e.hasAttribute("pwidth") && e.hasAttribute("pheight")) {					
					int w = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute("pwidth"), context));
					int h = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute("pheight"), context));
					d = new Dimension(w, h);
				}
				return new Component[]{new PopupPanel(comps[0], d, e, context)};
			}
		}
		return comps;
	}

	@Override
	protected JPanel createContainer() {
		return new SimpleScrollablePanel();
	}
	
	/**
	 * Reads rows, cols, hspace, vspace, lockchildaspects and align, each resolved through the
	 * string fixer, installs a layout and returns the rows and cols it used. In popup mode, the
	 * presence of either popuprows or popupcols discards both normal counts. For example, rows=2
	 * cols=3 with only popupcols=1 gives rows 0 and cols 1, which is one column with as many rows
	 * as needed.
	 */
	private int[] refreshLayout(JComponent container, Element e, IStyledElementContext<Component> context, boolean popupMode) {
		//default to West (leftmost) justification
		int rows= 0;
		int cols= 0;
		int hGap= 0;
		int vGap= 0;
		Alignment anchor= Alignment.West;
		boolean preserveAspect = false;
		
		if (e.hasAttribute("rows")) {
			rows= StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute("rows"), context));
		}
		if (e.hasAttribute("cols")) {
			cols= StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute("cols"), context));
		}
		if (popupMode) {
			if (e.hasAttribute("popuprows") || e.hasAttribute("popupcols")) {
				rows = 0;
				cols = 0;
			}
			if (e.hasAttribute("popuprows")) {
				rows= StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute("popuprows"), context));
			}
			if (e.hasAttribute("popupcols")) {
				cols= StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute("popupcols"), context));
			}
		}
		
		if (e.hasAttribute("hspace")) {
			hGap= StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute("hspace"), context));
		}
		if (e.hasAttribute("vspace")) {
			vGap= StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute("vspace"), context));
		}
		if (e.hasAttribute("lockchildaspects")) {
			preserveAspect = "true".equals(StringFixerRegistry.getSingleton().fixID(e.getAttribute("lockchildaspects"), context));
		}
		// An align value outside this list leaves the West default in place.
		if (e.hasAttribute("align")) {
			String alignStr= StringFixerRegistry.getSingleton().fixID(e.getAttribute("align"), context);
			switch (alignStr) {
			case "north":
				anchor= Alignment.North;
				break;
			case "northeast":
				anchor = Alignment.Northeast;
				break;
			case "east":
				anchor = Alignment.East;
				break;
			case "southeast":
				anchor = Alignment.Southeast;
				break;
			case "south":
				anchor = Alignment.South;
				break;
			case "southwest":
				anchor = Alignment.Southwest;
				break;
			case "west":
				anchor = Alignment.West;
				break;
			case "northwest":
				anchor = Alignment.Northwest;
				break;
			case "center":
				anchor = Alignment.Center;
				break;
			}
		}
		// GridLayout needs at least one nonzero count; when neither is given, all children go into
		// a single row.
		if (rows==0 && cols==0) {
			//must have one row or one column (or both). 
			rows = 1;
		}
		// InstantInsert is true exactly when the plain GridLayout is installed.
		container.putClientProperty("InstantInsert", !preserveAspect);
		// StrictGridLayout is used only when aspect locking is requested, and the align anchor is
		// passed only to that layout.
		container.setLayout(preserveAspect ? new StrictGridLayout(rows, cols, hGap, vGap, preserveAspect, anchor) : new GridLayout(rows, cols, hGap, vGap));	
		
		return new int[]{rows, cols};
	}

	@Override
	public boolean populateContainer(JPanel container, Element e,
			IStyledElementContext<Component> context) throws OGLMLException {
		
		// Clearing first means a repopulated container keeps none of its earlier children.
		clearContainer(container);
		
		// Built with popupMode false; rowsAndCols is kept so tagProcessingComplete can pad the
		// grid.
		final int[] rowsAndCols = refreshLayout(container, e, context, false);
		
		
		//this next section parses the children.		 
		OGLMLWork work = new ContainerProcessorWork(e, context) {

			// Each non-null component built for a child has its dimension attributes applied
			// through StyledTablePanel.updateDimensions and is then appended, so cells fill in the
			// order the children are processed.
			@Override
			protected void processChildComponents(Component[] comps,
					Element child,
					IStyledElementContext<Component> context) {
				if (comps != null) {
					for (Component comp : comps) {
						if (comp != null) {
							StyledTablePanel.updateDimensions(child, comp, context);
							container.add(comp);
						}
					}
				}
			}

			protected void tagProcessingComplete() {
				int compCount = container.getComponentCount();
				// Example: rows=2 cols=3 with four children adds two empty JPanels to reach six
				// cells. Nothing is added when there are no children or when either count is zero.
				if (compCount > 0 && rowsAndCols[0] > 0 && rowsAndCols[1] > 0) {
					while (container.getComponentCount() < rowsAndCols[0] * rowsAndCols[1]) {
						//we are in rows and columns mode.
						//ensure we fill up the table.
						//(not necessary in rows-only mode, which will wrap automatically, 
						//or columns only mode, which will make more columns automatically).
						container.add(new JPanel());
					}
				}
			}
		};
		// The work is deferred through OGLMLContainerWorkQueue.invokeFirst when the build cannot
		// continue yet; otherwise it runs immediately. True is returned in both cases.
		if (!ContainerProcessorWork.buildCanContinue(context)) {
			OGLMLContainerWorkQueue.invokeFirst(context, work);
		} else {
			work.run();
		}
		return true;
	}

}
