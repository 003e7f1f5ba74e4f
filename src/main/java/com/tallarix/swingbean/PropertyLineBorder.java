package com.tallarix.swingbean;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.border.LineBorder;

/**
 * A line border whose colour can be changed in place once installed.
 */
public class PropertyLineBorder extends LineBorder {
	private static final long serialVersionUID = 1L;

	public PropertyLineBorder(Color color, int thickness) {
		super(color, thickness);
	}

	/**
	 * Gives a JComponent a line border of the colour: an installed PropertyLineBorder is recoloured,
	 * any other border replaced. A null thickness means 1 (it is ignored when recolouring).
	 */
	public static void install(Component comp, Color color, Integer thickness) {
		if (!(comp instanceof JComponent))
			return;
		JComponent jc = (JComponent)comp;
		if (jc.getBorder() instanceof PropertyLineBorder)
			((PropertyLineBorder)jc.getBorder()).lineColor = color;
		else
			jc.setBorder(new PropertyLineBorder(color, thickness == null ? 1 : thickness));
		jc.repaint();
	}
}
