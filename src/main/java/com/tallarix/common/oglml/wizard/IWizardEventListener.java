package com.tallarix.common.oglml.wizard;

/** Listens for page changes, messages, finish and cancel of a wizard. */
public interface IWizardEventListener extends java.util.EventListener {

	void wizardEvent(WizardEvent event);
}
