package com.tallarix.common.oglml.widgets;

public class HTMLSnippetPane extends javax.swing.JEditorPane {
	
}
