package com.tallarix.swingbean;

public class SimpleScrollablePanel extends javax.swing.JPanel implements javax.swing.Scrollable {
	
}
