package com.tallarix.common.oglml.format.swing;

import java.awt.Component;
import java.awt.Font;

/**
 * "font:family" sets the font family, keeping the style and size; "font:mono" is the monospaced
 * family.
 */
public class FontFormatter implements ISubFormatter {

	public String getPrefix(){
		return "font:";
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		Font font = comp.getFont();
		if (font == null)
			return;
		String family = cmd.substring(prefix.length());
		comp.setFont(new Font("mono".equals(family) ? Font.MONOSPACED : family, font.getStyle(), 1).deriveFont(font.getSize2D()));
	}
}
