/*
 * Holds an attribute description as five strings that the constructor stores and the getters
 * return unchanged; nothing checks them, so any may be null.
 */
package com.tallarix.common.oglml;

public class SimpleAttributeDescriptor implements IAttributeDescriptor {
	/**
	 * All final, so a descriptor never changes once constructed.
	 */
	private final String id, name, description, valueClass, group;

	public SimpleAttributeDescriptor(String id, String name, String description, String valueClass, String group) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.valueClass = valueClass;
		this.group = group;
	}

	public String getID() { return id; }

	public String getName() { return name; }

	public String getDescription() { return description; }

	public String getValueClass() { return valueClass; }

	public String getGroup() { return group; }
}
