package com.tallarix.swingbean.ui;

public class HiddenTabUI extends javax.swing.plaf.basic.BasicTabbedPaneUI {
	
}
