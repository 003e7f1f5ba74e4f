package com.tallarix.swingbean;

import javax.swing.JToggleButton;

/** The toggle button of OGLML "button" elements with buttontype="toggle". */
public class RossToggleButton extends JToggleButton {
	private static final long serialVersionUID = 1L;
}
