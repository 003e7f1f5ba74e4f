package com.tallarix.swingbean;

public class RossButton extends javax.swing.JButton {
	
}
