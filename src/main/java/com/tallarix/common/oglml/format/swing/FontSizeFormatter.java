package com.tallarix.common.oglml.format.swing;

import java.awt.Component;
import java.awt.Font;
import java.util.Map;

import javax.swing.UIManager;

/**
 * "size:" sets the font size by name, scaling the look and feel's label font: small, normal or
 * bigger, in any case. Other names do nothing.
 */
public class FontSizeFormatter implements ISubFormatter {
	private static final Map<String, Float> SIZES = Map.of("small", 0.9f, "normal", 1f, "bigger", 1.5f);

	public String getPrefix(){
		return "size:";
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		Float factor = SIZES.get(cmd.substring(prefix.length()).toLowerCase());
		Font font = comp.getFont();
		if (factor != null && font != null)
			comp.setFont(font.deriveFont(UIManager.getFont("Label.font").getSize2D() * factor));
	}
}
