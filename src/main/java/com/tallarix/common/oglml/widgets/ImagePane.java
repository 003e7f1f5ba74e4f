package com.tallarix.common.oglml.widgets;

public class ImagePane extends javax.swing.JComponent {
	
}
