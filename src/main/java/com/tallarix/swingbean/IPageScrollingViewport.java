package com.tallarix.swingbean;

import javax.swing.JViewport;
import javax.swing.event.ChangeListener;

/** A view that is scrolled page by page. Pages are numbered from 1 along each axis. */
public interface IPageScrollingViewport {

	/** The Swing viewport, or null when the component pages by other means. */
	JViewport getViewport();

	/** Listeners hear of any change of page, page count or size. */
	void addViewportChangeListener(ChangeListener l);

	void removeViewportChangeListener(ChangeListener l);

	/** When true, a drag turns at most one page; otherwise it pans freely. */
	void setPanByPage(boolean panByPage);

	boolean isPanByPage();

	/** Page count along x (true) or y (false). */
	int getNumPages(boolean x);

	default int getNumPagesX() {
		return getNumPages(true);
	}

	default int getNumPagesY() {
		return getNumPages(false);
	}

	int getCurrentPage(boolean x);

	default int getCurrentPageX() {
		return getCurrentPage(true);
	}

	default int getCurrentPageY() {
		return getCurrentPage(false);
	}

	void scrollToNearestPage(boolean animate);

	/** Returns false when the page does not exist. */
	boolean scrollToPage(int page, boolean horizontal, boolean animate);

	boolean canScrollToPage(int page, boolean horizontal);
}
