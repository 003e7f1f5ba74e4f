package com.tallarix.swingbean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.tallarix.common.oglml.ISelfScrollHandler;

/**
 * Shows an IPageScrollingViewport with a page bar for each paging axis (east for vertical, south
 * for horizontal): one bar step is one page. With hideUnlessNeeded a bar shows only while its axis
 * has more than one page.
 */
public class PageScrollingViewer extends JPanel implements ISelfScrollHandler {
	private static final long serialVersionUID = 1L;

	private final IPageScrollingViewport viewport;
	private final JScrollBar vBar, hBar;
	private final boolean hideUnlessNeeded;
	private boolean updating;

	/** Pages through comp in a PageScrollingViewport that scrolls on the given axes. */
	public PageScrollingViewer(Component comp, boolean vertical, boolean horizontal, boolean hideUnlessNeeded) {
		this(createViewport(comp, vertical, horizontal), vertical, horizontal, hideUnlessNeeded);
	}

	public PageScrollingViewer(IPageScrollingViewport viewport, boolean vertical, boolean horizontal, boolean hideUnlessNeeded) {
		super(new BorderLayout());
		setOpaque(false);
		this.viewport = viewport;
		this.hideUnlessNeeded = hideUnlessNeeded;
		add((Component) viewport, BorderLayout.CENTER);
		vBar = vertical ? addBar(JScrollBar.VERTICAL, BorderLayout.EAST) : null;
		hBar = horizontal ? addBar(JScrollBar.HORIZONTAL, BorderLayout.SOUTH) : null;
		viewport.addViewportChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateBars();
			}
		});
		PanningEventQueueHelper.install();
		updateBars();
	}

	private static IPageScrollingViewport createViewport(Component comp, boolean vertical, boolean horizontal) {
		PageScrollingViewport vp = new PageScrollingViewport();
		vp.setOpaque(false);
		vp.setScrollEnabled(vertical, horizontal);
		vp.setView(comp);
		return vp;
	}

	private JScrollBar addBar(final int orientation, String where) {
		final JScrollBar bar = new JScrollBar(orientation);
		bar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (!updating)
					viewport.scrollToPage(bar.getValue() + 1, orientation == JScrollBar.HORIZONTAL, true);
			}
		});
		add(bar, where);
		return bar;
	}

	/** Sets each bar to the viewport's page count and current page. */
	private void updateBars() {
		updating = true;
		for (JScrollBar bar : new JScrollBar[] {vBar, hBar}) {
			if (bar != null) {
				boolean x = bar == hBar;
				int pages = viewport.getNumPages(x);
				bar.setValues(viewport.getCurrentPage(x) - 1, 1, 0, pages);
				bar.setVisible(!hideUnlessNeeded || pages > 1);
			}
		}
		updating = false;
	}
}
