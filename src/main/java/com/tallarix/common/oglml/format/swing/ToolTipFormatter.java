package com.tallarix.common.oglml.format.swing;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * "tooltip:text" sets the tool tip; an empty text removes it.
 */
public class ToolTipFormatter implements ISubFormatter {

	public String getPrefix(){
		return "tooltip:";
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		String tip = cmd.substring(prefix.length());
		if (comp instanceof JComponent)
			((JComponent)comp).setToolTipText(tip.isEmpty() ? null : tip);
	}
}
