package com.tallarix.common.oglml.format.swing;

import java.awt.Component;

/**
 * Handles the style commands of one or more prefixes for an ExtensibleControlFormatter.
 */
public interface ISubFormatter {
	/** The command prefixes handled, each ending in its ':' or '#', such as "size:". */
	public String[] getPrefixes();

	/** Applies cmd (which starts with prefix) to comp. */
	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp);
}
