package com.tallarix.swingbean;

public class LineSegments extends javax.swing.JComponent {
	
}
