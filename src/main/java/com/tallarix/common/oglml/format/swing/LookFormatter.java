package com.tallarix.common.oglml.format.swing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * "look:name" stores the look in the "look" client property, as HelpControl does with "round". A
 * button with "look:label" is drawn flat, without its content area and border; any other look
 * draws them again.
 */
public class LookFormatter implements ISubFormatter {

	public String getPrefix(){
		return "look:";
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		if (!(comp instanceof JComponent))
			return;
		String look = cmd.substring(prefix.length());
		((JComponent)comp).putClientProperty("look", look);
		if (comp instanceof AbstractButton) {
			boolean flat = "label".equals(look);
			((AbstractButton)comp).setContentAreaFilled(!flat);
			((AbstractButton)comp).setBorderPainted(!flat);
		}
	}
}
