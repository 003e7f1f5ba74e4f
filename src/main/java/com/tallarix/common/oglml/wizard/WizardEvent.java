package com.tallarix.common.oglml.wizard;

public class WizardEvent extends java.util.EventObject {
	public enum EventTypes { FINISH, STATE_UPDATE, PAGE_UPDATE, MESSAGE_UPDATE, WIZARD_TITLE, CANCEL }
}
