package com.tallarix.swingbean;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.border.LineBorder;

/**
 * The line border a "bdr#colour" style command gives a component.
 */
public class PropertyLineBorder extends LineBorder {
	private static final long serialVersionUID = 1L;

	public PropertyLineBorder(Color color, int thickness) {
		super(color, thickness);
	}

	/** Replaces a JComponent's border with a line of the colour; a null thickness means 1. */
	public static void install(Component comp, Color color, Integer thickness) {
		if (comp instanceof JComponent)
			((JComponent)comp).setBorder(new PropertyLineBorder(color, thickness == null ? 1 : thickness));
	}
}
