package com.tallarix.swingbean.ui;

public class StrictGridLayout implements java.awt.LayoutManager2 {
	public enum Alignment { North, Northeast, East, Southeast, South, Southwest, West, Northwest, Center }
}
