package com.tallarix.swingbean;

public class PageScrollingViewport extends javax.swing.JViewport implements IPageScrollingViewport {
	
}
