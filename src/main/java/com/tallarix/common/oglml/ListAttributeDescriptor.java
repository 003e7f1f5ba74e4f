package com.tallarix.common.oglml;

/**
 * An attribute whose value is picked from a list: fixed choices, or choices asked of an IListProvider
 * on each call.
 */
public class ListAttributeDescriptor extends SimpleAttributeDescriptor {
	private final String[] choices;
	private final IListProvider provider;
	private final boolean ignoreCase, lowerCase;

	/** ignoreCase: values match choices in any case; lowerCase: the chosen value is written in lower case. */
	public ListAttributeDescriptor(String id, String name, String description, String valueClass, String[] choices, boolean ignoreCase, boolean lowerCase, String group) {
		this(id, name, description, valueClass, choices, null, ignoreCase, lowerCase, group);
	}

	public ListAttributeDescriptor(String id, String name, String description, String valueClass, IListProvider provider, boolean ignoreCase, boolean lowerCase, String group) {
		this(id, name, description, valueClass, null, provider, ignoreCase, lowerCase, group);
	}

	private ListAttributeDescriptor(String id, String name, String description, String valueClass, String[] choices, IListProvider provider, boolean ignoreCase, boolean lowerCase, String group) {
		super(id, name, description, valueClass, group);
		this.choices = choices;
		this.provider = provider;
		this.ignoreCase = ignoreCase;
		this.lowerCase = lowerCase;
	}

	public String[] getChoices() {
		return provider != null ? provider.getChoices(this) : choices;
	}

	public boolean isIgnoreCase() { return ignoreCase; }

	public boolean isLowerCase() { return lowerCase; }
}
