/*
 * Clears the icon of a button or label and leaves any other component unchanged; the text after
 * the prefix is ignored.
 */
package com.tallarix.common.oglml.format.swing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * "noicon:" removes the icon of a button or label.
 */
public class IconRemoveSubFormatter implements ISubFormatter {

	public String getPrefix(){
		return "noicon:";
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		if (comp instanceof AbstractButton)
			((AbstractButton)comp).setIcon(null);
		else if (comp instanceof JLabel)
			((JLabel)comp).setIcon(null);
	}
}
