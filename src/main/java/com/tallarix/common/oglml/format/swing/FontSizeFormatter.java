package com.tallarix.common.oglml.format.swing;

import java.awt.Component;
import java.awt.Font;
import java.util.Map;

import javax.swing.UIManager;

/**
 * "size:" sets the font size: a point size such as "size:14", or a name scaling the look and
 * feel's label font: smaller, small, normal, big, bigger, biggest.
 */
public class FontSizeFormatter implements ISubFormatter {
	private static final Map<String, Float> SIZES = Map.of("smaller", 0.8f, "small", 0.9f, "normal", 1f,
			"big", 1.2f, "bigger", 1.5f, "biggest", 2f);

	public String[] getPrefixes(){
		return new String[]{"size:"};
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		String val = cmd.substring(prefix.length()).toLowerCase();
		Font font = comp.getFont();
		if (font == null)
			return;
		Float factor = SIZES.get(val);
		float size;
		if (factor != null)
			size = UIManager.getFont("Label.font").getSize2D() * factor;
		else try {
			size = Float.parseFloat(val);
		} catch (NumberFormatException e) {
			return;
		}
		comp.setFont(font.deriveFont(size));
	}
}
