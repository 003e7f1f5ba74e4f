package com.tallarix.swingbean.drawer;

public class DrawerControl extends javax.swing.JPanel {
	public enum TabFill {}
}
