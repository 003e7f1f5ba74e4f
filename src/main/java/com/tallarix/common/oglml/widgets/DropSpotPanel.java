package com.tallarix.common.oglml.widgets;

public class DropSpotPanel extends javax.swing.JPanel {
	
}
