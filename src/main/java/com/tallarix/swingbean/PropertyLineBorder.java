package com.tallarix.swingbean;

public class PropertyLineBorder extends javax.swing.border.LineBorder {
	
}
