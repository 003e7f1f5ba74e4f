package com.tallarix.swingbean;

public class PageScrollingViewer extends javax.swing.JScrollPane implements com.tallarix.common.oglml.ISelfScrollHandler {
	
}
