package com.tallarix.common.oglml.widgets;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** A see-through panel outlined with a dashed line, marking where things can be dropped. */
public class DropSpotPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public DropSpotPanel() {
		setOpaque(false);
		setBorder(BorderFactory.createDashedBorder(Color.GRAY, 2, 4, 4, true));
	}
}
