package com.tallarix.common.oglml.format.swing;

import java.awt.Component;

/**
 * Handles the style commands of one prefix for an ExtensibleControlFormatter.
 */
public interface ISubFormatter {
	/** The command prefix handled, ending in its ':', such as "size:". */
	public String getPrefix();

	/** Applies cmd (which starts with prefix) to comp. */
	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp);
}
