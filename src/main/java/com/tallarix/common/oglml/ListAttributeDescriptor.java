package com.tallarix.common.oglml;

/**
 * An attribute whose value is picked from a list: fixed choices, or choices an IListProvider gives.
 * Nothing in this project lists the choices or reads the two flags, so only the plain descriptor
 * parts are kept.
 */
public class ListAttributeDescriptor extends SimpleAttributeDescriptor {

	public ListAttributeDescriptor(String id, String name, String description, String valueClass, String[] choices, boolean ignoreCase, boolean lowerCase, String group) {
		super(id, name, description, valueClass, group);
	}

	public ListAttributeDescriptor(String id, String name, String description, String valueClass, IListProvider provider, boolean ignoreCase, boolean lowerCase, String group) {
		super(id, name, description, valueClass, group);
	}
}
