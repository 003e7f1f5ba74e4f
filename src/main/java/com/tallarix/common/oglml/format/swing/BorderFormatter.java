package com.tallarix.common.oglml.format.swing;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * "bdr:" sets a border by name: none, etched, raised or lowered. Other names do nothing.
 */
public class BorderFormatter implements ISubFormatter {

	public String[] getPrefixes(){
		return new String[]{"bdr:"};
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		if (!(comp instanceof JComponent))
			return;
		JComponent jc = (JComponent)comp;
		switch (cmd.substring(prefix.length()).toLowerCase()) {
			case "none": jc.setBorder(BorderFactory.createEmptyBorder()); break;
			case "etched": jc.setBorder(BorderFactory.createEtchedBorder()); break;
			case "raised": jc.setBorder(BorderFactory.createRaisedBevelBorder()); break;
			case "lowered": jc.setBorder(BorderFactory.createLoweredBevelBorder()); break;
		}
	}
}
