package com.tallarix.swingbean;

public class RossToggleButton extends javax.swing.JToggleButton {
	
}
