package com.tallarix.common.oglml.wizard;

/** An event of a wizard controller, with a type and an optional payload (message, page index, title). */
public class WizardEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	public enum EventTypes { FINISH, STATE_UPDATE, PAGE_UPDATE, MESSAGE_UPDATE, WIZARD_TITLE, CANCEL }

	private final EventTypes eventType;
	private final Object payload;

	public WizardEvent(EventTypes eventType, Object source, Object payload) {
		super(source);
		this.eventType = eventType;
		this.payload = payload;
	}

	public EventTypes getEventType() {
		return eventType;
	}

	public Object getPayload() {
		return payload;
	}
}
