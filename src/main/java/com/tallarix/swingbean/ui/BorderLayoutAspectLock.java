package com.tallarix.swingbean.ui;

public class BorderLayoutAspectLock extends java.awt.BorderLayout {
	
}
