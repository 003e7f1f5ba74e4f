package com.tallarix.common.oglml.wizard;

public class RossWizard extends javax.swing.JComponent {
	
}
