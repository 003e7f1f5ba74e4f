package com.tallarix.swingbean;

import javax.swing.JButton;

/** The push button of OGLML "button" elements with buttontype="push". */
public class RossButton extends JButton {
	private static final long serialVersionUID = 1L;
}
