/*
 * Immutable holder of one wizard page's parts, set once by the constructor and read by the wizard
 * view through the getters. No argument is checked, so any of them may be null.
 */
package com.tallarix.common.oglml.wizard;

import java.awt.Component;

/** One page of a wizard: its component with a title, a message and help. */
public class BasicWizardPage {

	private final String title;
	private final String helpTitle;
	private final String help;
	private final Component component;
	private final String message;

	/**
	 * The arguments are stored as given, in this order: title, help title, help text, component,
	 * message.
	 */
	public BasicWizardPage(String title, String helpTitle, String help, Component component, String message) {
		this.title = title;
		this.helpTitle = helpTitle;
		this.help = help;
		this.component = component;
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getHelpTitle() {
		return helpTitle;
	}

	public String getHelp() {
		return help;
	}

	public Component getComponent() {
		return component;
	}

	public String getMessage() {
		return message;
	}
}
