package com.tallarix.common.oglml.widgets;

public class MemoryControl extends javax.swing.JComponent {
	
}
