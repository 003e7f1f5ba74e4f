package com.tallarix.common.oglml.wizard;

/** Drives a wizard: the buttons of the wizard view call these, and listeners follow its events. */
public interface IWizardController {

	void performNext();

	void performPrevious();

	void performFinish();

	void performCancel();

	/** Ask to show the page at the (0 based) index; returns true if the change is allowed. */
	boolean requestPageChange(int pageIndex);

	IWizardModel getModel();

	void addEventListener(IWizardEventListener listener);

	void removeEventListener(IWizardEventListener listener);
}
