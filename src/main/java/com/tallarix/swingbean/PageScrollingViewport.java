package com.tallarix.swingbean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JViewport;
import javax.swing.ViewportLayout;
import javax.swing.event.ChangeListener;

/**
 * A viewport whose pages are its visible size. The view follows the viewport's size on axes that
 * do not scroll. Dragging pans the view; on release it settles on the nearest page, or with pan by
 * page on the next or previous page once the drag passes a fifth of a page.
 */
public class PageScrollingViewport extends JViewport implements IPageScrollingViewport,
		PanningEventQueueHelper.IPanDelegate, PanningEventQueueHelper.IPannable {
	private static final long serialVersionUID = 1L;

	private boolean vertical, horizontal, panByPage;
	private Point dragStart, viewStart;
	private boolean dragging;

	/** Which axes scroll; the view is fitted to the viewport on the others. */
	public void setScrollEnabled(boolean vertical, boolean horizontal) {
		this.vertical = vertical;
		this.horizontal = horizontal;
		revalidate();
	}

	@Override
	protected LayoutManager createLayoutManager() {
		return new ViewportLayout() {
			private static final long serialVersionUID = 1L;

			@Override
			public void layoutContainer(Container parent) {
				Component view = getView();
				if (view == null)
					return;
				Dimension e = getExtentSize(), p = view.getPreferredSize();
				view.setSize(horizontal ? Math.max(p.width, e.width) : e.width, vertical ? Math.max(p.height, e.height) : e.height);
				setViewPosition(clamp(getViewPosition()));
			}
		};
	}

	private Point clamp(Point p) {
		Dimension v = getViewSize(), e = getExtentSize();
		return new Point(Math.max(0, Math.min(p.x, v.width - e.width)), Math.max(0, Math.min(p.y, v.height - e.height)));
	}

	@Override
	public JViewport getViewport() {
		return this;
	}

	@Override
	public void addViewportChangeListener(ChangeListener l) {
		addChangeListener(l);
	}

	@Override
	public void removeViewportChangeListener(ChangeListener l) {
		removeChangeListener(l);
	}

	@Override
	public void setPanByPage(boolean panByPage) {
		this.panByPage = panByPage;
	}

	@Override
	public boolean isPanByPage() {
		return panByPage;
	}

	private int extent(boolean x) {
		return Math.max(1, x ? getExtentSize().width : getExtentSize().height);
	}

	@Override
	public int getNumPages(boolean x) {
		int size = x ? getViewSize().width : getViewSize().height;
		return Math.max(1, (size + extent(x) - 1) / extent(x));
	}

	/** The page nearest the view position; a last, partial page counts when scrolled to the end. */
	@Override
	public int getCurrentPage(boolean x) {
		Point p = getViewPosition(), end = clamp(new Point(Integer.MAX_VALUE, Integer.MAX_VALUE));
		if ((x ? p.x : p.y) > 0 && (x ? p.x == end.x : p.y == end.y))
			return getNumPages(x);
		return Math.round((x ? p.x : p.y) / (float) extent(x)) + 1;
	}

	@Override
	public void scrollToNearestPage(boolean animate) {
		setViewPosition(clamp(new Point((getCurrentPageX() - 1) * extent(true), (getCurrentPageY() - 1) * extent(false))));
	}

	@Override
	public boolean scrollToPage(int page, boolean horizontal, boolean animate) {
		if (!canScrollToPage(page, horizontal))
			return false;
		Point p = getViewPosition();
		if (horizontal)
			p.x = (page - 1) * extent(true);
		else
			p.y = (page - 1) * extent(false);
		setViewPosition(clamp(p));
		return true;
	}

	@Override
	public boolean canScrollToPage(int page, boolean horizontal) {
		return page >= 1 && page <= getNumPages(horizontal);
	}

	@Override
	public PanningEventQueueHelper.IPanDelegate getPanDelegate() {
		return this;
	}

	@Override
	public boolean checkDragStart(MouseEvent e, Component c) {
		dragStart = e.getPoint();
		viewStart = getViewPosition();
		dragging = false;
		return false;
	}

	/** Pans along the scrolling axes once the drag has moved more than 5 pixels. */
	@Override
	public boolean checkDrag(MouseEvent e) {
		if (dragStart == null)
			return false;
		int dx = horizontal ? dragStart.x - e.getX() : 0, dy = vertical ? dragStart.y - e.getY() : 0;
		dragging |= Math.abs(dx) > 5 || Math.abs(dy) > 5;
		if (dragging)
			setViewPosition(clamp(new Point(viewStart.x + dx, viewStart.y + dy)));
		return dragging;
	}

	@Override
	public boolean dragComplete(MouseEvent e) {
		boolean was = dragging;
		if (was && panByPage) {
			setViewPosition(viewStart);
			for (boolean x : new boolean[] {true, false}) {
				int d = x ? (horizontal ? dragStart.x - e.getX() : 0) : (vertical ? dragStart.y - e.getY() : 0);
				if (Math.abs(d) > extent(x) / 5)
					scrollToPage(getCurrentPage(x) + (d > 0 ? 1 : -1), x, true);
			}
		} else if (was) {
			scrollToNearestPage(true);
		}
		dragStart = null;
		dragging = false;
		return was;
	}
}
