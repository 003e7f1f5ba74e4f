package com.tallarix.common.oglml.wizard;

import java.util.List;

/** The state of a wizard as the wizard view reads it. */
public interface IWizardModel {

	String getWizardTitle();

	List<BasicWizardPage> getPages();

	/** The index of the page shown, 0 is the first page. */
	int getCurrentPageIndex();

	boolean hasNextPage();

	boolean hasPreviousPage();

	/** True when Finish may be pressed (on the last page). */
	boolean canFinish();

	/** True once the wizard was finished or cancelled. */
	boolean isDone();

	boolean isTabsVisible();

	boolean isProgressBarVisible();
}
