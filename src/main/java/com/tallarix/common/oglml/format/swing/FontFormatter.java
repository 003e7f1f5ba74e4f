package com.tallarix.common.oglml.format.swing;

import java.awt.Component;
import java.awt.Font;

/**
 * "font:" sets the font family and style from comma separated parts: "bold", "italic", "plain",
 * "mono" (the monospaced family) or any other font family name. Example: "font:mono,bold".
 */
public class FontFormatter implements ISubFormatter {

	public String[] getPrefixes(){
		return new String[]{"font:"};
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		Font font = comp.getFont();
		if (font == null)
			return;
		for (String part : cmd.substring(prefix.length()).split(",")) {
			part = part.trim();
			if ("bold".equalsIgnoreCase(part))
				font = font.deriveFont(font.getStyle() | Font.BOLD);
			else if ("italic".equalsIgnoreCase(part))
				font = font.deriveFont(font.getStyle() | Font.ITALIC);
			else if ("plain".equalsIgnoreCase(part))
				font = font.deriveFont(Font.PLAIN);
			else if (!part.isEmpty())
				font = new Font("mono".equalsIgnoreCase(part) ? Font.MONOSPACED : part, font.getStyle(), 1).deriveFont(font.getSize2D());
		}
		comp.setFont(font);
	}
}
