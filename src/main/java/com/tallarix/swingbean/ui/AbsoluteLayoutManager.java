package com.tallarix.swingbean.ui;

public class AbsoluteLayoutManager implements java.awt.LayoutManager2 {
	public static class AbsoluteConstraints {}
}
