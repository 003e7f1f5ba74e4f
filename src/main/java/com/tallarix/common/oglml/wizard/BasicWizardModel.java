/*
 * Holds a wizard's pages in order and the index of the current one, from which the navigation
 * answers are derived. There is a next page while the index is below the last one, and a previous
 * page while it is above 0. Finishing is allowed on the last page of a non-empty list. The title,
 * the done flag and the tab and progress-bar switches are plain values the view reads.
 */
package com.tallarix.common.oglml.wizard;

import java.util.ArrayList;
import java.util.List;

/** A list of pages with the index of the current one. */
public class BasicWizardModel implements IWizardModel {

	private final List<BasicWizardPage> pages = new ArrayList<>();
	private int currentPageIndex = 0;
	private String title;
	private boolean done = false;
	private boolean tabsVisible = true;
	private boolean progressBarVisible = true;

	public void addPage(BasicWizardPage page) {
		pages.add(page);
	}

	@Override
	public List<BasicWizardPage> getPages() {
		// The live list is returned, so pages added through it also count for the index and
		// navigation.
		return pages;
	}

	/** The index is kept within the pages, so asking past either end stays on the first or last page. */
	public void setCurrentPageIndex(int index) {
		// With no pages, size minus 1 is -1, so the outer max makes the index 0. With 3 pages, 5
		// gives 2 and -1 gives 0.
		currentPageIndex = Math.max(0, Math.min(index, pages.size() - 1));
	}

	@Override
	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	@Override
	public boolean hasNextPage() {
		return currentPageIndex < pages.size() - 1;
	}

	@Override
	public boolean hasPreviousPage() {
		return currentPageIndex > 0;
	}

	@Override
	public boolean canFinish() {
		return !pages.isEmpty() && !hasNextPage();
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	@Override
	public boolean isDone() {
		return done;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getWizardTitle() {
		return title;
	}

	public void setTabsVisible(boolean tabsVisible) {
		this.tabsVisible = tabsVisible;
	}

	@Override
	public boolean isTabsVisible() {
		return tabsVisible;
	}

	public void setProgressBarVisible(boolean progressBarVisible) {
		this.progressBarVisible = progressBarVisible;
	}

	@Override
	public boolean isProgressBarVisible() {
		return progressBarVisible;
	}
}
