package com.tallarix.common.oglml.format.swing;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * "bdr:etched" gives an etched border and "bdr:none" removes the border. Other names do nothing.
 */
public class BorderFormatter implements ISubFormatter {

	public String getPrefix(){
		return "bdr:";
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		if (!(comp instanceof JComponent))
			return;
		String name = cmd.substring(prefix.length());
		if ("etched".equals(name))
			((JComponent)comp).setBorder(BorderFactory.createEtchedBorder());
		else if ("none".equals(name))
			((JComponent)comp).setBorder(BorderFactory.createEmptyBorder());
	}
}
