package com.tallarix.common.oglml.format.swing;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * "nudge:top,left,bottom,right" stores the offsets the painted content is shifted by, as Insets in
 * the "nudge" client property, for a look and feel that reads it (the stock Swing one does not).
 */
public class NudgeFormatter implements ISubFormatter {

	public String getPrefix(){
		return "nudge:";
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		Insets in = InsetsFormatter.parseInsets(cmd.substring(prefix.length()));
		if (in != null && comp instanceof JComponent)
			((JComponent)comp).putClientProperty("nudge", in);
	}
}
