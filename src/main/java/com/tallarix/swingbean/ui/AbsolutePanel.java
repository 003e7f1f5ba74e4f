package com.tallarix.swingbean.ui;

public class AbsolutePanel extends javax.swing.JPanel {
	
}
