package com.tallarix.swingbean.drawer;

public class TabPanel extends javax.swing.JPanel {
	
}
