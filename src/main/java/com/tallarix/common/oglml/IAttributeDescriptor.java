package com.tallarix.common.oglml;

/**
 * Describes one attribute (or style command prefix) for editors: its ID, display name, help text,
 * value class and the group it is shown in.
 */
public interface IAttributeDescriptor {
	public static final String CLASS_COLOR = "java.awt.Color";

	public String getID();

	public String getName();

	/** Help text, possibly HTML; may be null. */
	public String getDescription();

	/** A CLASS_ constant or a named value type such as "com.tallarix.misc.direction:nesw". */
	public String getValueClass();

	/** The shared property group, such as "Background"; may be null. */
	public String getGroup();
}
